package app.entitlement

import com.mirivan.api.response.ActiveEntitlement
import com.mirivan.entitlement.NamiEntitlementManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Decides whether the server's active entitlements changed, and tells the app's listener.
 */
internal object EntitlementChangeCheck {
    /**
     * Hands the config's entitlements that the server reports active to the app's listener on the
     * main thread; with no listener they are kept for the next one.
     */
    val listener: (List<ActiveEntitlement>) -> Unit = { activeEntitlements ->
        val active = NamiEntitlementManager.entitlements.filter { entitlement ->
            activeEntitlements.any { it.referenceId == entitlement.referenceId }
        }
        CoroutineScope(Dispatchers.Main).launch {
            // invoke returns Unit, never null, so the run block fires only when no listener is
            // set; the kept list is not cleared here.
            NamiEntitlementManager.onEntitlementChangeListener?.invoke(active)
                ?: run { NamiEntitlementManager.lastEntitlementChangeListenerData = active }
        }
    }

    /**
     * A null old set differs from every new set, even an empty one, so a first check always counts
     * as a change.
     */
    fun hasChanged(oldActiveEntitlements: Set<String>?, newActiveEntitlements: Set<String>): Boolean =
        oldActiveEntitlements != newActiveEntitlements
}
