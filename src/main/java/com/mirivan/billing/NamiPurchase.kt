package com.mirivan.billing

import androidx.annotation.Keep
import com.mirivan.paywall.NamiPurchaseSource
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * Data class used to transport information about a Nami Purchase
 *
 * @param purchaseInitiatedTimestamp timestamp that the Nami Purchase started to be processed
 * @param expires date that the purchase expires, may be null if the purchased item is non-expiring
 * @param purchaseSource source of how the purchase was initiated
 * @param fromNami boolean denoting if the purchase was made through Nami
 * @param skuId string representation of the Nami Sku ID of the purchased item
 */
@JsonClass(generateAdapter = true)
@Keep
data class NamiPurchase(
    val purchaseInitiatedTimestamp: Long = Date().time,
    val expires: Date? = null,
    val purchaseSource: NamiPurchaseSource,
    val fromNami: Boolean = false,
    val skuId: String,
    val transactionIdentifier: String?,
    val localizedDescription: String?
) {
    /**
     * skuId is printed in quotes. The nullable strings are not, so a null shows as null.
     */
    override fun toString(): String {
        return "NamiPurchase(purchaseInitiatedTimestamp=$purchaseInitiatedTimestamp, expires=$expires, " +
            "purchaseSource=$purchaseSource, fromNami=$fromNami, skuId='$skuId', " +
            "transactionIdentifier=$transactionIdentifier, localizedDescription=$localizedDescription)"
    }
}
