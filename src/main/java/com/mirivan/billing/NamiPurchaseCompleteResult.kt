package com.mirivan.billing

import androidx.annotation.Keep

/**
 * Data class used to transport information about a Nami Purchase attempt
 *
 * @param isSuccessful boolean denoting if the purchase attempt was successful or not
 * @param errorMessage text description of the result of the purchase attempt
 */
@Keep
data class NamiPurchaseCompleteResult(
    val isSuccessful: Boolean = false,
    val billingResponseCode: Int? = null,
    val errorMessage: String?
) {
    /**
     * Holds the sentinel code for the case where no valid sku was found.
     */
    companion object {
        /**
         * Used to denote that no valid sku could be found
         */
        @Keep
        const val NO_VALID_SKU = -999
    }
}
