package analytics

import android.view.View
import com.mirivan.R
import com.mirivan.paywall.NamiPaywallView

/**
 * OnLayoutChangeListener that sizes the overlay and the purchase terms and policy once the
 * paywall view has been laid out.
 */
class PaywallLayoutListener(private val view: NamiPaywallView) : View.OnLayoutChangeListener {
  override fun onLayoutChange(
    v: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    // only the first layout pass is needed
    v.removeOnLayoutChangeListener(this)

    // The overlay may not grow taller than the paywall view itself.
    view.binding.overlayRoot.setMaxHeight(v.measuredHeight)

    // purchase terms and policy take the height left below the terms toggle button
    val termsToggleHeight = view.binding.termsToggleButton.measuredHeight
    // For example a 1000 px view, 120 px toggle and 40 px baseline leave 840 px for the terms
    // text.
    val yInAnchor = view.resources.getDimensionPixelOffset(R.dimen.nami_baseline)
    view.binding.purchaseTermsPolicy.setHeight(
      v.measuredHeight - termsToggleHeight - yInAnchor
    )
  }
}
