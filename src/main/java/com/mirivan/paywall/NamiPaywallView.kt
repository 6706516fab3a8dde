/*
 * Styles the paywall's buttons inside a view that inflates its layout into itself when
 * constructed. Each setup method sets the text, size and colors of one button, or of a row of SKU
 * buttons, from PaywallStyleData and the paywall's localized texts. It then attaches a throttled
 * click handler. Colors pass through Color.parseColor, so a malformed color string in the style
 * throws IllegalArgumentException during setup. listener is lateinit and is read only inside click
 * handlers, so it must be set before the first tap, not before setup.
 */
package com.mirivan.paywall

import analytics.AnalyticsListener
import analytics.fillSkuTemplate
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.config.PaywallRaiser
import app.metrics.store.StateCache
import app.onThrottledClick
import binding.PaywallViewBinding
import com.google.android.material.button.MaterialButton

/**
 * The paywall screen's content: it inflates the paywall layout into itself and sets up its buttons
 * from the paywall's style and texts; taps reach [listener].
 */
class NamiPaywallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    val binding: PaywallViewBinding = PaywallViewBinding.inflate(LayoutInflater.from(context), this)

    lateinit var listener: AnalyticsListener

    /**
     * Closing reports a dismissal when the paywall does not allow closing.
     */
    fun setupCloseButton(closeButton: Button, styles: PaywallStyleData, paywall: NamiPaywall) {
        closeButton.text = paywall.localeConfig.closeButtonText
        closeButton.textSize = styles.closeButtonFontSize
        closeButton.setTextColor(Color.parseColor(styles.closeButtonTextColor))
        // The shadow is offset 2 pixels right and 2 down; only its radius and color come from the
        // style.
        closeButton.setShadowLayer(styles.closeButtonShadowRadius, 2f, 2f, Color.parseColor(styles.closeButtonShadowColor))
        closeButton.onThrottledClick { listener.setEnabled(!paywall.displayOptions.allowClosing) }
    }

    /**
     * One button a SKU, labelled with the SKU's smart text; a tap starts its purchase.
     */
    fun setupSkus(skus: List<NamiSKU>, skuParent: LinearLayout, styles: PaywallStyleData, paywall: NamiPaywall) {
        // Display settings come from the cached app config's paywall with the same id; with no
        // cached config or no matching paywall the list is empty and every configSku below is
        // null.
        val configSkus = StateCache.appConfig?.paywalls?.find { it.id == paywall.id }?.skus.orEmpty()
        // Clearing first makes a repeated call replace the buttons rather than add a second set.
        skuParent.removeAllViews()
        skus.forEach { sku ->
            val configSku = configSkus.find { it.skuRefId == sku.skuId }
            // A SKU without a config entry, or one not marked featured, gets the plain button
            // colors.
            val featured = configSku?.featured == true
            val button = MaterialButton(context)
            // When the template gives null, the label falls back to the SKU name.
            button.text = sku.skuDetails.fillSkuTemplate(sku.name, configSku?.displayText) ?: sku.name
            button.contentDescription = "${paywall.localeConfig.purchaseButtonHintTextToSpeech} ${button.text}"
            button.setBackgroundColor(Color.parseColor(if (featured) styles.featuredSkuButtonColor else styles.skuButtonColor))
            button.setTextColor(Color.parseColor(if (featured) styles.featuredSkuButtonTextColor else styles.skuButtonTextColor))
            button.onThrottledClick { listener.setUserId(sku.skuId) }
            // Buttons stack full width in the order of skus.
            skuParent.addView(button, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * A tap hands the paywall to the app's sign-in listener.
     */
    fun setupSignInButton(signInButton: MaterialButton, styles: PaywallStyleData, paywall: NamiPaywall, paywallId: String) {
        signInButton.text = paywall.localeConfig.signInButtonText
        signInButton.textSize = styles.signInButtonFontSize
        signInButton.setTextColor(Color.parseColor(styles.signInButtonTextColor))
        signInButton.onThrottledClick { PaywallRaiser.paywallRaiseListener?.invoke(context, paywall, paywallId) }
    }

    /**
     * Styles the restore button of the binding passed in, which need not be this view's own
     * binding.
     */
    fun setupRestoreButton(binding: PaywallViewBinding, styles: PaywallStyleData, localeConfig: NamiLocaleConfig) {
        val restoreButton = binding.restoreButton
        restoreButton.text = localeConfig.restorePurchaseButtonText
        restoreButton.textSize = styles.restoreButtonFontSize
        restoreButton.setTextColor(Color.parseColor(styles.restoreButtonTextColor))
        restoreButton.onThrottledClick { listener.flush() }
    }
}
