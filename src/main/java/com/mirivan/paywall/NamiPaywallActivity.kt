/*
 * Shows a paywall built from the cached paywall, SKU and style data, and turns user actions on it
 * into navigation, purchases and activity results. onCreate inflates the binding. onPostCreate
 * then reads the intent extras and StateCache, and finishes early if any required data is missing.
 * Otherwise it styles the overlay, background, header, body, SKU list, the optional sign-in and
 * restore buttons and the legal terms text, then records an impression. viewListener is set as the
 * paywall view's listener, and a successful purchase through it closes the activity; onResume
 * warns whenever billing is not ready.
 */
package com.mirivan.paywall

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.ActivityUtils
import app.onThrottledClick
import app.config.NamiLogger
import app.config.PaywallRaiser
import app.metrics.store.StateCache
import analytics.AnalyticsListener
import analytics.PaywallLayoutListener
import analytics.TermsToggleAction
import analytics.UrlClickListener
import billing.BillingManager
import binding.PaywallBinding
import com.mirivan.R
import com.mirivan.api.request.RequestOrigin
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager

/**
 * <p>
 *     Activity that presents a paywall to the end user.
 * </p>
 */
class NamiPaywallActivity: AppCompatActivity() {
    companion object {
        /**
         * Intent extras are matched by exact key, so senders should use these constants rather
         * than retyping the strings.
         */
        const val intent_extra_key_dev_paywall_id = "intent_extra_key_ dev_paywall_id"
        const val intent_extra_key_initiator = "intent_extra_key_ initiator"
    }
    
    /**
     * Passed to buySKU. Only a successful result closes the paywall, so a failed or cancelled
     * purchase leaves it open for another attempt.
     */
    private val purchaseCompleteListener: ((NamiPurchaseCompleteResult) -> Unit) = {
        NamiLogger.info("Purchase flow completed, isSuccessful=${it.isSuccessful}, code=${it.billingResponseCode}, message=${it.errorMessage}")

        if (it.isSuccessful) {
            finish()
        }
    }

    private val viewListener: AnalyticsListener = object : AnalyticsListener {
        // Opens NamiWebViewActivity, passing the link and its toolbar title as extras.
        override fun logEvent(url: String, title: String) {
            val intent = Intent(this@NamiPaywallActivity, NamiWebViewActivity::class.java)
            intent.putExtra("intent_extra_key_url", url)
            intent.putExtra("intent_extra_key_toolbar_title", title)
            startActivity(intent)
        }

        // The result code -6264 is set only when isPaywallDismissed is true. Otherwise the
        // activity finishes without setting a result, so the caller gets the default canceled
        // result.
        override fun setEnabled(isPaywallDismissed: Boolean) {
            if (isPaywallDismissed) {
                setResult(-6264)
            }
            finish()
        }

        // Sends an ACTION_VIEW intent for the Play Store subscriptions page, letting the system
        // choose the handler.
        override fun flush() {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"))
            startActivity(intent)
        }

        // The parameter is a SKU id; it starts the purchase with this activity as host and
        // purchaseCompleteListener as the callback.
        override fun setUserId(skuId: String) {
            NamiPurchaseManager.buySKU(this@NamiPaywallActivity, skuId, purchaseCompleteListener)
        }
    }

    /**
     * Assigned in onCreate and read in onPostCreate, which relies on the lifecycle calling
     * onCreate first.
     */
    private lateinit var binding: PaywallBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = PaywallBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val intent = this.intent
        if (intent == null) {
            finish()
            return
        }

        // A missing id becomes an empty string; it is used only when setting up the sign-in
        // button.
        val paywallId = intent.getStringExtra(intent_extra_key_dev_paywall_id) ?: ""
        // The initiator is carried as an enum ordinal, so the sender must write a RequestOrigin
        // ordinal; when the extra is absent the origin defaults to USER.
        val paywallOrigin = RequestOrigin.values()[intent.getIntExtra(intent_extra_key_initiator, RequestOrigin.USER.ordinal)]
        val paywall = StateCache.paywall
        val skus = StateCache.skus
        var paywallStyles = paywall?.styleData

        // Paywall, SKUs and styles are all required; if any is null the activity closes before any
        // view is styled.
        if (paywall == null || skus == null || paywallStyles == null) {
            NamiLogger.debug("Either paywall or skus are not available. Paywall cannot be launched")
            finish()
            return
        }

        // Finds this paywall's entry in the app config by id. A null anywhere in the chain, or no
        // matching id, defaults to using the overlay.
        val useBottomOverlay = StateCache.appConfig?.paywalls?.find { p -> p.id == paywall.id }?.displayOptions?.useBottomOverlay ?: true

        val binding = binding
        val paywallView = binding.paywallView
        val listener = viewListener
        val paywallChildBinding = paywallView.binding

        // Collects the views handed to TermsToggleAction. It starts with the SKU list, and the
        // sign-in and restore buttons are added only when their controls are enabled.
        val enableViews: MutableList<View> = mutableListOf(paywallChildBinding.skuParent)
        paywallView.listener = listener

        if (useBottomOverlay) {
            val backgroundDrawable = ContextCompat.getDrawable(
                paywallView.context,
                R.drawable.nami_paywall_overlay_bg
            )
            // The configured radius is multiplied by 4, so 5 gives 20. The first four entries of
            // cornerRadii are the top-left and top-right x/y pairs, so only the top corners are
            // rounded.
            val radius = paywallStyles.bottomOverlayCornerRadius * 4
            val overlayRoot = paywallChildBinding.overlayRoot
            val gradDrawable = backgroundDrawable as GradientDrawable
            gradDrawable.cornerRadii =
                floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
            gradDrawable.setColor(Color.parseColor(paywallStyles.bottomOverlayColor))
            overlayRoot.background = gradDrawable
        } else {
            paywallChildBinding.overlayRoot.setBackgroundColor(Color.TRANSPARENT)
        }

        val rootView = paywallChildBinding.rootView
        // A background image, when present, takes precedence over the solid background color.
        rootView.background =
            paywall.backgroundImage?.let { BitmapDrawable(paywallView.resources, it) }
                ?: ColorDrawable(Color.parseColor(paywallStyles.backgroundColor))

        val closeButton = paywallChildBinding.closeButton
        val localeConfig = paywall.localeConfig

        paywallView.setupCloseButton(closeButton, paywallStyles, paywall)

        val pwHeader = paywallChildBinding.paywallHeader
        pwHeader.text = paywall.title
        pwHeader.textSize = paywallStyles.titleFontSize
        pwHeader.setTextColor(Color.parseColor(paywallStyles.titleTextColor))
        // The shadow is offset 2 pixels right and 2 down, with radius and color taken from the
        // styles.
        pwHeader.setShadowLayer(
            paywallStyles.titleShadowRadius,
            2f,
            2f,
            Color.parseColor(paywallStyles.titleShadowColor)
        )

        val pwBody = paywallChildBinding.paywallBody
        pwBody.text = paywall.body
        pwBody.textSize = paywallStyles.bodyFontSize
        pwBody.setTextColor(Color.parseColor(paywallStyles.bodyTextColor))
        pwBody.setShadowLayer(
            paywallStyles.bodyShadowRadius,
            2f,
            2f,
            Color.parseColor(paywallStyles.bodyShadowColor)
        )

        val skuParent = paywallChildBinding.skuParent
        paywallView.setupSkus(skus, skuParent, paywallStyles, paywall)

        // Sign-in appears only when the paywall's display options enable it.
        if (paywall.displayOptions.signInControl) {
            val signinButton = paywallChildBinding.signInButton
            enableViews.add(signinButton)
            paywallView.setupSignInButton(
                signinButton,
                paywallStyles,
                paywall,
                paywallId
            )
        }

        val termsToggleButton = paywallChildBinding.termsToggleButton
        termsToggleButton.setShadowLayer(
            paywallStyles.purchaseTermsShadowRadius,
            2f,
            2f,
            Color.parseColor(paywallStyles.purchaseTermsShadowColor)
        )
        termsToggleButton.setTextColor(Color.parseColor(paywallStyles.purchaseTermsTextColor))

        if (paywall.displayOptions.restoreControl) {
            val restoreButton = paywallChildBinding.restoreButton
            enableViews.add(restoreButton)
            paywallView.setupRestoreButton(
                paywallChildBinding,
                paywallStyles,
                localeConfig
            )
        }

        // Missing purchase terms become an empty string. With no legalCitations, both linkified
        // texts fall back to empty spans.
        val preTerm = paywall.purchaseTerms ?: ""
        val urlClickListener = UrlClickListener(paywallView)
        val toggledText = paywall.legalCitations?.getLinkifiedLegalCitations(
            preTerm,
            urlClickListener,
            urlClickListener
        ) ?: SpannableString("")
        val baseText = paywall.legalCitations?.getLinkifiedLegalCitations(
            paywall.legalCitations.clickWrapText,
            urlClickListener,
            urlClickListener
        ) ?: SpannableString("")
        val purchaseTermsControl = paywallChildBinding.purchaseTermsPolicy

        // With purchase terms present, the toggle button is shown and handles revealing them.
        // Without terms, the terms control is made visible directly.
        if (toggledText.isNotEmpty()) {
            termsToggleButton.visibility = View.VISIBLE
            termsToggleButton.text = localeConfig.showTermsButtonText
            termsToggleButton.onThrottledClick(TermsToggleAction(paywallChildBinding, enableViews, paywallView, paywall))
        } else {
            purchaseTermsControl.visibility = View.VISIBLE
        }

        if (toggledText.isNotEmpty() || baseText.isNotEmpty()) {
            purchaseTermsControl.setShadowLayer(
                paywallStyles.purchaseTermsShadowRadius,
                2f,
                2f,
                Color.parseColor(paywallStyles.purchaseTermsShadowColor)
            )

            // With both texts present, the result is terms, a blank line, the click-wrap text and
            // a trailing blank line; otherwise it is the click-wrap text alone.
            val cite = if (toggledText.isNotEmpty()) TextUtils.concat(toggledText, "\n\n", baseText, "\n\n") else baseText
            purchaseTermsControl.text = cite
            // Screen readers hear the localized prefix followed by the full terms text.
            purchaseTermsControl.contentDescription = TextUtils.concat(localeConfig.purchaseTermsPrefixHintTextToSpeech, " ", purchaseTermsControl.text)
            purchaseTermsControl.textSize = paywallStyles.purchaseTermsFontSize
            purchaseTermsControl.setTextColor(Color.parseColor(paywallStyles.purchaseTermsTextColor))

            purchaseTermsControl.setLinkTextColor(Color.parseColor(paywallStyles.termsLinkColor))

            // Without LinkMovementMethod the clickable spans in the citations would not respond to
            // taps.
            purchaseTermsControl.movementMethod = LinkMovementMethod.getInstance()
        }

        // Add layout listener
        val root = paywallChildBinding.overlayRoot
        // Attached to the overlay root, so the paywall view is notified whenever that root's
        // layout bounds change.
        root.addOnLayoutChangeListener(PaywallLayoutListener(paywallView))

        // Reached only after every required piece was present and the views were configured, so
        // early-exit launches record no impression.
        PaywallRaiser.recordPaywallImpression(paywall, skus, paywallOrigin)
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume, so the dialog can appear again each time the user returns while
        // billing is still unavailable.
        if (!BillingManager.isBillingReady()) {
            val launchError = R.string.nami_error_paywall_no_launch_no_google_play_billing
            NamiLogger.debug(getString(launchError))
            ActivityUtils.showMessageDialog(this, launchError)
        }
    }
}
