/*
 * Clickable text span that passes the tapped view, its url and title to an optional handler.
 */
package analytics

import android.text.style.ClickableSpan
import android.view.View

internal class LinkSpan(
    val url: String, val title: String, val clickHandler: ((View, String, String) -> Unit)?
) : ClickableSpan() {

    override fun onClick(widget: View) {
        clickHandler?.invoke(widget, url, title)
    }
}
