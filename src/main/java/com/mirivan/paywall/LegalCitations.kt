/*
 * Holds the legal-text record decoded from JSON and puts its terms and privacy texts to use inside
 * other strings. getLinkifiedLegalCitations pairs each text with its URL and attaches a LinkSpan
 * where that text first appears in the given string. replaceLegalPlaceholders reads only the two
 * texts and substitutes them into ${...} placeholders.
 */
package com.mirivan.paywall

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import analytics.LinkSpan
import kotlin.text.MatchResult

@Keep
@JsonClass(generateAdapter = true)
data class LegalCitations(
    @Json(name = "id") val id: String,
    @Json(name = "tos_text") val tosText: String?,
    @Json(name = "tos_url") val tosUrl: String?,
    @Json(name = "privacy_text") val privacyText: String?,
    @Json(name = "privacy_url") val privacyUrl: String?,
    @Json(name = "language") val language: String,
    @Json(name = "clickwrap_text") val clickWrapText: String
)

@Keep
fun LegalCitations.getLinkifiedLegalCitations(
    text: CharSequence,
    tosLinkListener: ((View, String, String) -> Unit)?,
    ppLinkListener: ((View, String, String) -> Unit)?
): SpannableString? {
    val tosText = tosText ?: ""
    val ppText = privacyText ?: ""

    return if (text.isNotEmpty()) {
        // The map is keyed by the visible text and iterated in insertion order, terms before
        // privacy. If both texts are equal, the privacy span replaces the terms span.
        val spannableMap = LinkedHashMap<String, LinkSpan>()

        tosUrl?.let {
            spannableMap[tosText] = LinkSpan(it, tosText, tosLinkListener)
        }

        privacyUrl?.let {
            spannableMap[ppText] = LinkSpan(it, ppText, ppLinkListener)
        }

        SpannableString(text).apply {
            spannableMap.forEach { (key, value) ->
                val start = this.indexOf(key)
                val end = start + key.length
                if (start >= 0) {
                    setSpan(value, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    } else {
        null
    }
}

internal fun replaceLegalPlaceholders(legal: LegalCitations, text: String?): String? {

    if (text == null) {
        return null
    }

    fun placeholderResolver(result: MatchResult): String {
        // Group 3 is the name after the separator, so ${legal.terms_link} gives terms_link. Group
        // 0 is the whole match, so unknown names, or a null text, leave the placeholder unchanged.
        val item = result.groupValues[3]
        val default = result.groupValues[0]

        return when (item) {
            "terms_link" -> legal.tosText ?: default
            "privacy_link" -> legal.privacyText ?: default
            else -> default
        }
    }

    return Regex("\\\$\\{(legal)*(LEGAL)*.([a-zA-Z\\_]*)\\}").replace(
        text, ::placeholderResolver
    )
}
