/*
 * Holds one optional listener for customer journey state changes and exposes the current state,
 * read from the repository held by Nami.refs.
 */
package com.mirivan.customer

import androidx.annotation.Keep
import com.mirivan.Nami
import kotlin.jvm.JvmStatic

/**
 * The [NamiCustomerManager] is responsible for representing and managing customer related state
 */
@Keep
object NamiCustomerManager {

    internal var onCustomerJourneyChangeListener: ((CustomerJourneyState) -> Unit)? = null

    @JvmStatic
    fun registerCustomerJourneyChangedListener(listener: ((CustomerJourneyState) -> Unit)?) {
        // Replaces any earlier listener; passing null clears it.
        onCustomerJourneyChangeListener = listener
    }

    @JvmStatic
    fun currentCustomerJourneyState(): CustomerJourneyState? =
        Nami.refs.customerJourneyRepository.getCustomerJourneyState()
}
