/*
 * Handles a link click by logging the URL at debug level and passing URL and title to the paywall
 * listener's logEvent.
 */
package analytics

import android.view.View
import app.config.NamiLogger
import com.mirivan.paywall.NamiPaywallView

class UrlClickListener(private val view: NamiPaywallView) : (View, String, String) -> Unit {
  override operator fun invoke(p1: View, url: String, title: String) {
    NamiLogger.debug(
      "This URL got clicked --> " + url
    )

    view.listener.logEvent(url, title)
  }
}
