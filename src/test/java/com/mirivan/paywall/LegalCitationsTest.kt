/*
 * Parses legal citations with the Moshi adapter. It checks that placeholders are filled from the
 * texts, that only a phrase with a URL gets a ClickableSpan, and that a missing clickwrap text
 * fails parsing.
 */
package com.mirivan.paywall

import android.text.style.ClickableSpan
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalCitationsTest {
    private val adapter = LegalCitationsJsonAdapter(Moshi.Builder().build())
    /**
     * The ${'$'} escapes leave literal legal placeholders in clickwrap_text, and privacy_url is
     * null.
     */
    private val json = """{"id":"l1","tos_text":"Terms of Use","tos_url":"https://example.test/tos",
        "privacy_text":"Privacy Policy","privacy_url":null,"language":"en",
        "clickwrap_text":"By buying you accept ${'$'}{legal.terms_link} and ${'$'}{legal.privacy_link}."}"""

    @Test
    fun placeholdersAreFilledAndOnlyLinkedPhrasesGetSpans() {
        val legal = adapter.fromJson(json)!!
        val text = replaceLegalPlaceholders(legal, legal.clickWrapText)
        assertEquals("By buying you accept Terms of Use and Privacy Policy.", text)

        val spans = legal.getLinkifiedLegalCitations(text!!, null, null)!!
            .let { it.getSpans(0, it.length, ClickableSpan::class.java).map { s -> it.getSpanStart(s) } }
        // Only Terms of Use has a URL, so it is the single span; Privacy Policy stays plain.
        assertEquals(listOf(text.indexOf("Terms of Use")), spans)
        // Empty text gives null rather than an empty span.
        assertNull(legal.getLinkifiedLegalCitations("", null, null))
    }

    @Test(expected = JsonDataException::class)
    fun missingClickwrapTextFailsParsing() {
        adapter.fromJson("""{"id":"l1","language":"en"}""")
    }
}
