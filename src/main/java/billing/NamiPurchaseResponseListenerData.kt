/*
 * Groups a list of active purchases, a purchase state and an optional error message into one
 * value.
 */
package billing

import com.mirivan.billing.NamiPurchase
import com.mirivan.billing.NamiPurchaseState

data class NamiPurchaseResponseListenerData(
    val activePurchases: List<NamiPurchase>,
    val namiPurchaseState: NamiPurchaseState,
    val errorMsg: String?
)
