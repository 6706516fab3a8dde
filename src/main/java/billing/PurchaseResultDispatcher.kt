/*
 * Hands a completed purchase result to the callback held in StateCache on the main thread, then
 * clears it so it fires once.
 */
package billing

import app.metrics.store.StateCache
import com.mirivan.billing.NamiPurchaseCompleteResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun NamiPurchaseCompleteResult.dispatch() {
    CoroutineScope(Dispatchers.Main).launch {
        StateCache.purchaseCallback?.get()?.invoke(this@dispatch)
        StateCache.purchaseCallback = null
    }
}
