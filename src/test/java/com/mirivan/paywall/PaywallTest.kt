/*
 * Drives the paywall flow end to end against the running example app. Helpers wrap
 * preparePaywallForDisplay and raisePaywall: prepare waits for the callback result, and raise
 * checks the request code of the started activity and builds NamiPaywallActivity from its intent.
 * The first test prepares in several forms, raises the premium paywall and exercises its texts,
 * sign in, restore, legal link, SKU purchase and close button. The second covers the raise
 * listener and the auto-raise blocker. Analytics are collected through
 * PaywallAnalytics.analyticsCallback.
 */
package com.mirivan.paywall

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.Button
import analytics.LinkSpan
import app.config.PaywallAnalytics
import app.config.PaywallRaiser
import app.metrics.store.StateCache
import com.mirivan.ExampleAppTestBase
import com.mirivan.SdkTestSupport
import com.mirivan.SdkTestSupport.waitFor
import com.mirivan.analytics.NamiAnalyticsActionType
import com.mirivan.example.ExampleActivity
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class PaywallTest : ExampleAppTestBase() {
    /**
     * With no id the campaign paywall is prepared, otherwise the developer paywall with that id;
     * waitFor holds until the callback has run.
     */
    private fun prepare(developerPaywallId: String? = null, image: Boolean = false): PreparePaywallResult {
        var result: PreparePaywallResult? = null
        if (developerPaywallId == null) {
            NamiPaywallManager.preparePaywallForDisplay(image, 5_000L) { result = it }
        } else {
            NamiPaywallManager.preparePaywallForDisplay(developerPaywallId, image, 5_000L) { result = it }
        }
        waitFor { result != null }
        return result!!
    }

    /** Raises the paywall from the app's screen and opens the activity it starts. */
    private fun raise(app: ExampleActivity, developerPaywallId: String? = null): ActivityController<NamiPaywallActivity> {
        if (developerPaywallId == null) NamiPaywallManager.raisePaywall(app) else NamiPaywallManager.raisePaywall(developerPaywallId, app)
        val started = shadowOf(app).nextStartedActivityForResult
        assertEquals(NamiPaywallManager.REQUEST_CODE_NAMI_PAYWALL, started.requestCode)
        // setup() runs the activity through create, start and resume so that the view is ready for
        // findViewById.
        return Robolectric.buildActivity(NamiPaywallActivity::class.java, started.intent).setup()
    }

    @Test
    fun paywallsArePreparedRaisedShownAndActedOn() {
        val actions = mutableListOf<Pair<NamiAnalyticsActionType, Map<String, Any?>>>()
        // Set before launchApp so that events fired during the start are collected as well.
        PaywallAnalytics.analyticsCallback = { type, payload -> actions.add(type to payload) }
        val app = SdkTestSupport.launchApp().get()
        // The campaign's rules raised its paywall at start.
        assertEquals(NamiPaywallActivity::class.java.name, SdkTestSupport.campaignPaywall(app).component?.className)

        // Prepare, in the callback and the deprecated forms, with the background image.
        assertEquals(PreparePaywallResult.Success, prepare(image = true))
        assertEquals(PreparePaywallResult.Success, prepare("premium"))
        // nothing is not a developer paywall id in the config.
        assertEquals(PreparePaywallResult.Failure(PreparePaywallError.DEVELOPER_PAYWALL_ID_NOT_FOUND), prepare("nothing"))
        var legacy: Pair<Boolean, PreparePaywallError?>? = null
        @Suppress("DEPRECATION")
        NamiPaywallManager.preparePaywallForDisplay(false, null) { ok: Boolean, error: PreparePaywallError? -> legacy = ok to error }
        waitFor { legacy != null }
        // The deprecated callback reports success as true with no error.
        assertEquals(true to null, legacy)
        assertTrue(NamiPaywallManager.canRaisePaywall())

        // Raise and show: the screen shows the config's texts and a button a SKU.
        val paywall = raise(app, "premium").get()
        val view = paywall.findViewById<NamiPaywallView>(com.mirivan.R.id.paywall_view).binding
        assertEquals("Go Premium", view.paywallHeader.text.toString())
        assertEquals("Every feature for $4.99 a month or $39.99 a year.", view.paywallBody.text.toString())
        val skuButtons = (0 until view.skuParent.childCount).map { view.skuParent.getChildAt(it) as Button }
        // Each SKU button shows the store price and period of its SKU.
        assertEquals(listOf("$4.99 / month", "$39.99 / year"), skuButtons.map { it.text.toString() })
        assertEquals("Close", view.closeButton.text.toString())
        assertEquals(View.VISIBLE, view.termsToggleButton.visibility)
        val device = SdkTestSupport.device()
        waitFor { device.impressions.isNotEmpty() }
        // The impression posted for this raise names paywall-1, the paywall behind the premium
        // developer id.
        assertEquals("paywall-1", device.impressions.last()["call_to_action"])
        assertTrue(actions.any { it.first == NamiAnalyticsActionType.PAYWALL_RAISE && it.second["paywall_id"] == "paywall-1" })

        // Sign in goes to the app's listener; restore opens the store's subscriptions.
        var signIn: String? = null
        NamiPaywallManager.registerSignInListener { _: Context?, _: NamiPaywall?, id: String -> signIn = id }
        view.signInButton.performClick()
        // The sign-in listener receives the developer paywall id that the raise used.
        assertEquals("premium", signIn)
        view.restoreButton.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(paywall).nextStartedActivity.action)

        // A legal link opens the web view with its page.
        view.termsToggleButton.performClick()
        val text = view.purchaseTermsPolicy.text as Spanned
        // The toggle shows the terms text; the LinkSpan for the terms URL is then clicked
        // directly.
        text.getSpans(0, text.length, LinkSpan::class.java).first { it.url.endsWith("/terms") }.onClick(view.purchaseTermsPolicy)
        val page = shadowOf(paywall).nextStartedActivity
        assertEquals(NamiWebViewActivity::class.java.name, page.component?.className)
        // The web view activity is built from the captured intent, and its shadow records the
        // loaded URL.
        Robolectric.buildActivity(NamiWebViewActivity::class.java, page).setup().get().also {
            assertEquals("https://example.test/terms", shadowOf(it.binding.webView).lastLoadedUrl)
        }

        // A SKU button starts the purchase on Play Billing; the unpaid answer keeps the paywall.
        skuButtons[0].performClick()
        // Waits for the purchase callbacks posted to the main Looper to run before checking the
        // paywall.
        waitFor { shadowOf(android.os.Looper.getMainLooper()).isIdle }
        assertTrue(!paywall.isFinishing)

        // Close on a paywall that allows closing finishes it without the blocking result.
        view.closeButton.performClick()
        assertTrue(paywall.isFinishing)
        // The result the closed activity set is not read as a blocking close.
        assertTrue(!NamiPaywallManager.didUserCloseBlockingNamiPaywall(6264, shadowOf(paywall).resultCode))
    }

    @Test
    fun linkedPaywallsGoToTheAppAndBlockedRaisesAreReported() {
        val actions = mutableListOf<NamiAnalyticsActionType>()
        PaywallAnalytics.analyticsCallback = { type, _ -> actions.add(type) }
        val app = SdkTestSupport.launchApp().get()
        SdkTestSupport.campaignPaywall(app)

        var linked: Pair<NamiPaywall?, List<NamiSKU>>? = null
        // Records the paywall and SKUs handed to the app in place of a started activity.
        NamiPaywallManager.registerPaywallRaiseListener { _: Context?, paywall: NamiPaywall?, skus: List<NamiSKU>, _: String -> linked = paywall to skus }
        NamiPaywallManager.raisePaywall("linked-offer", app)
        // The listener gets paywall-2 with premium_yearly as its only SKU, and no activity is
        // started.
        assertEquals("paywall-2", linked?.first?.id)
        assertEquals(listOf("premium_yearly"), linked?.second?.map { it.skuId })
        assertNull(shadowOf(app).nextStartedActivityForResult)

        // The app's blocker stops a raise that the rules start.
        NamiPaywallManager.registerApplicationAutoRaisePaywallBlocker { false }
        PaywallRaiser.raiseCampaignPaywall(StateCache.appConfig!!, WeakReference(app), true)
        assertNull(shadowOf(app).nextStartedActivityForResult)
        assertTrue(actions.contains(NamiAnalyticsActionType.PAYWALL_RAISE_BLOCKED))
    }
}
