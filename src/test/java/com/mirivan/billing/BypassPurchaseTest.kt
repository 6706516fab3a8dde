/*
 * Drives purchases through the bypass sheet, with the example app started in bypass-store mode.
 * One test buys from a paywall and checks the sheet's texts, the finished paywall, the active
 * entitlement and a proxy purchase that expires about five minutes later. It then shows a repeat
 * purchase refused until the clear box is ticked. The other test checks how long a proxy purchase
 * lasts for each subscription period.
 */
package com.mirivan.billing

import android.os.Looper
import android.view.View
import android.widget.Button
import billing.BypassPurchaseBottomSheet
import billing.ProxyPurchaseCreator
import binding.BypassFormBinding
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.SdkTestSupport
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.example.ExampleApplication
import com.mirivan.paywall.NamiPaywallActivity
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.NamiPaywallView
import com.mirivan.paywall.NamiPurchaseSource
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class BypassPurchaseTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Bypass mode is set through a system property here, before the example Application is
            // created for the first test.
            SdkTestSupport.start(bypassStore = true)
        }
    }

    /**
     * Runs the main looper while advancing its clock, so work delayed within the interval also
     * runs.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Taps the paywall's first SKU and answers the bypass sheet that opens. */
    private fun buyOnSheet(paywall: NamiPaywallActivity, clearEarlier: Boolean): BypassFormBinding {
        val skus = paywall.findViewById<NamiPaywallView>(R.id.paywall_view).binding.skuParent
        (skus.getChildAt(0) as Button).performClick()
        // One second lets the bottom sheet be added before it is looked up by its class's simple
        // name.
        idle(1)
        val sheet = paywall.supportFragmentManager.findFragmentByTag(BypassPurchaseBottomSheet::class.java.simpleName) as BypassPurchaseBottomSheet
        val form = BypassFormBinding.bind(sheet.requireView())
        form.clearBypassCheckBox.isChecked = clearEarlier
        form.subscribeButton.performClick()
        // Idling eight seconds lets the purchase's posted work run before the caller checks its
        // results.
        idle(8)
        return form
    }

    @Test
    fun aBypassPurchaseActivatesItsEntitlementsUntilItExpires() {
        val app = SdkTestSupport.launchApp().get()
        // Takes the paywall the campaign raises at start, so the next started activity is the one
        // raisePaywall opens.
        SdkTestSupport.campaignPaywall(app)
        NamiPaywallManager.raisePaywall("premium", app)
        val paywall = Robolectric.buildActivity(NamiPaywallActivity::class.java, shadowOf(app).nextStartedActivityForResult.intent).setup().get()

        val skus = paywall.findViewById<NamiPaywallView>(R.id.paywall_view).binding.skuParent
        (skus.getChildAt(0) as Button).performClick()
        idle(1)
        val sheet = paywall.supportFragmentManager.findFragmentByTag(BypassPurchaseBottomSheet::class.java.simpleName) as BypassPurchaseBottomSheet
        val form = BypassFormBinding.bind(sheet.requireView())
        assertEquals("premium_monthly", form.fakeSkuName.text.toString())
        // A monthly SKU lasts five minutes in bypass mode, which the expiry check below repeats.
        assertEquals("$4.99 every 5 minutes", form.duration.text.toString())
        assertEquals("You will be charged $4.99 automatically until you cancel.", form.chargeAuto.text.toString())
        // With no earlier bypass purchase, the clear box is hidden.
        assertEquals(View.GONE, form.clearBypassCheckBox.visibility)
        form.subscribeButton.performClick()
        idle(8)

        assertTrue(paywall.isFinishing)
        assertTrue(NamiEntitlementManager.isEntitlementActive("premium"))
        val proxy = Nami.refs.settingsStore.getProxyPurchase()!!
        val minutes = (proxy.expires - System.currentTimeMillis()) / 60_000.0
        assertTrue("expires in $minutes minutes", minutes in 4.5..5.0)

        // The same SKU again is owned already, unless the clear box clears the earlier purchase.
        val again = Robolectric.buildActivity(NamiPaywallActivity::class.java, paywall.intent).setup().get()
        val owned = buyOnSheet(again, clearEarlier = false)
        // Without clearing, the same SKU counts as owned: the error button shows and the paywall
        // stays open.
        assertEquals(View.VISIBLE, owned.errorButton.visibility)
        assertFalse(again.isFinishing)
        val third = Robolectric.buildActivity(NamiPaywallActivity::class.java, paywall.intent).setup().get()
        buyOnSheet(third, clearEarlier = true)
        assertTrue(third.isFinishing)
    }

    @Test
    fun aProxyPurchaseExpiresAfterTheBypassDurationOfItsPeriod() {
        SdkTestSupport.launchApp()
        // Bypass minutes for each period: a week, a month or four weeks give 5, three months give
        // 10, six months give 15 and a year gives 30.
        val expected = mapOf("P1W" to 5, "P1M" to 5, "P3M" to 10, "P6M" to 15, "P1Y" to 30, "P4W" to 5)
        expected.forEach { (period, minutes) ->
            val details = SdkTestSupport.sku("premium_monthly", "$1", 1_000_000, period)
            // copy swaps only the store details, so each pass varies just the period.
            ProxyPurchaseCreator.createProxyPurchase(
                NamiPurchaseManager.getNamiSKUBySkuRefId("premium_monthly").copy(skuDetails = details),
                "com.mirivan.example", "premium_monthly", NamiPurchaseSource.NAMI_PAYWALL
            )
            val left = Nami.refs.settingsStore.getProxyPurchase()!!.expires - System.currentTimeMillis()
            // The period is the failure message, and the 0.1 minute tolerance allows for elapsed
            // time.
            assertEquals(period, minutes.toDouble(), left / 60_000.0, 0.1)
        }
    }
}
