/*
 * Web view client that hides the activity's progress bar once a page finishes loading, after the
 * default handling runs.
 */
package analytics

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mirivan.paywall.NamiWebViewActivity

internal class PaywallWebViewClient(private val activity: NamiWebViewActivity)
    : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            activity.binding.progressBar.visibility = View.GONE
        }
    }
