/*
 * Bundles a reference id with its active purchases and related SKUs in one value.
 */
package billing

import com.mirivan.billing.NamiPurchase
import com.mirivan.paywall.NamiSKU

internal data class ExternalEntitlementData(
    val referenceId: String,
    val activePurchases: List<NamiPurchase>,
    val relatedSKUs: List<NamiSKU>
)
