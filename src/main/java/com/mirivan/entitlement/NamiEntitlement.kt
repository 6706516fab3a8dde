package com.mirivan.entitlement

import androidx.annotation.Keep
import com.mirivan.billing.NamiPurchase
import com.mirivan.paywall.NamiSKU
import java.util.Date

/**
 * An entitlement from the app config with the SKUs that grant it and the purchases that hold it.
 */
@Keep
data class NamiEntitlement(
    val name: String?,
    val desc: String? = null,
    val namiId: String?,
    val referenceId: String,
    val relatedSKUs: List<NamiSKU> = emptyList(),
    val purchasedSKUs: List<NamiSKU> = emptyList(),
    val activePurchases: List<NamiPurchase> = emptyList()
) {
    /**
     * Active while at least one of its purchases has not expired; a purchase without an expiry
     * never expires.
     */
    fun isActive(): Boolean {
        // One clock reading serves every purchase. after is strict, so an expiry equal to now
        // counts as expired, and an empty activePurchases gives false.
        val now = Date()
        return activePurchases.any { it.expires?.after(now) ?: true }
    }
}

/**
 * An entitlement that the app grants from its own records, matched to the config by referenceId.
 */
@Keep
data class NamiEntitlementSetter @JvmOverloads constructor(
    val referenceId: String,
    val platform: NamiPlatformType = NamiPlatformType.OTHER,
    val purchasedSKUid: String? = null,
    val expires: Date? = null
)

/**
 * The platform an externally set entitlement was bought on.
 */
@Keep
enum class NamiPlatformType {
    /**
     * OTHER is the platform a setter gets when none is given.
     */
    OTHER,
    ANDROID,
    APPLE,
    ROKU,
    WEB
}
