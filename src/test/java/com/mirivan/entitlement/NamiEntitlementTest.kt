/*
 * Checks NamiEntitlement.isActive on its own, with no SDK start: an entitlement is active only
 * when at least one of its purchases has no expiry or expires in the future.
 */
package com.mirivan.entitlement

import com.mirivan.billing.NamiPurchase
import com.mirivan.paywall.NamiPurchaseSource
import java.util.Date
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NamiEntitlementTest {
    private fun purchase(expires: Date?) = NamiPurchase(
        expires = expires,
        purchaseSource = NamiPurchaseSource.EXTERNAL,
        skuId = "premium_monthly",
        transactionIdentifier = null,
        localizedDescription = null
    )

    @Test
    fun activeOnlyWhileAPurchaseHasNotExpired() {
        val now = System.currentTimeMillis()
        fun entitlement(vararg purchases: NamiPurchase) =
            NamiEntitlement(name = "Premium", namiId = "e1", referenceId = "premium", activePurchases = purchases.toList())

        // No purchases means inactive, while one live purchase is enough even next to an expired
        // one.
        assertFalse(entitlement().isActive())
        assertFalse(entitlement(purchase(Date(now - 1_000))).isActive())
        assertTrue(entitlement(purchase(Date(now - 1_000)), purchase(Date(now + 60_000))).isActive())
        assertTrue(entitlement(purchase(null)).isActive())
    }
}
