/*
 * Switches the paywall between showing the purchase terms and showing its other child views,
 * animating the change on the overlay root. The terms toggle button's tag holds the current state
 * and is flipped on every call.
 */
package analytics

import android.view.View
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import binding.PaywallViewBinding
import com.mirivan.paywall.NamiPaywall
import com.mirivan.paywall.NamiPaywallView

class TermsToggleAction(
  private val holder: PaywallViewBinding,
  private val childViews: List<View>,
  private val paywallView: NamiPaywallView,
  private val paywall: NamiPaywall
) : () -> Unit {
  override operator fun invoke() {
    val transition = AutoTransition()
    TransitionManager.beginDelayedTransition(
      holder.overlayRoot,
      transition
    )
    // A missing or non-Boolean tag counts as false, so the first call shows the terms, hides the
    // child views and sets the tag to true.
    val termsEnabled = holder.termsToggleButton.tag as? Boolean ?: false
    val terms = if (termsEnabled) {
      View.GONE
    } else {
      View.VISIBLE
    }
    val nonTerms = if (termsEnabled) {
      View.VISIBLE
    } else {
      View.GONE
    }
    holder.purchaseTermsPolicy.visibility = terms
    childViews.forEach {
      it.visibility = nonTerms
    }
    // The label offers the opposite action to the state just applied.
    holder.termsToggleButton.text = if (termsEnabled) {
      paywall.localeConfig.showTermsButtonText
    } else {
      paywall.localeConfig.hideTermsButtonText
    }
    // Update tag with value of !currentTag
    holder.termsToggleButton.tag = !termsEnabled
  }
}
