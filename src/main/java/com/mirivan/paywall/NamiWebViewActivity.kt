/*
 * Shows a web page in a WebView below a toolbar whose navigation arrow triggers back navigation.
 * The URL and toolbar title come from intent extras, keyed by the companion's constants. The
 * activity finishes when the intent or either extra is missing.
 */
package com.mirivan.paywall

import analytics.PaywallWebViewClient
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import binding.WebViewBinding
import com.mirivan.R

internal class NamiWebViewActivity : AppCompatActivity() {

    lateinit var binding: WebViewBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationIcon(R.drawable.nami_ic_arrow_back_black_24dp)
        binding.toolbar.setNavigationOnClickListener { this.onBackPressed() }

        // Each missing piece calls finish(), which does not return early, so a missing URL still
        // lets the title below be read and set.
        intent?.let { safeIntent ->
            safeIntent.getStringExtra(INTENT_EXTRA_KEY_URL)?.let {
                binding.webView.webViewClient = PaywallWebViewClient(this)
                binding.progressBar.visibility = View.VISIBLE
                binding.webView.loadUrl(it)
            } ?: finish()

            safeIntent.getStringExtra(INTENT_EXTRA_KEY_TOOLBAR_TITLE)?.let {
                title = it
            } ?: finish()
        } ?: finish()
    }

    companion object {
        private const val INTENT_EXTRA_KEY_URL = "intent_extra_key_url"
        private const val INTENT_EXTRA_KEY_TOOLBAR_TITLE = "intent_extra_key_toolbar_title"
    }
}
