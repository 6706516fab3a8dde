/*
 * A Moshi adapter that reads and writes LegalCitations by hand, mapping each JSON key to its
 * constructor field. Reading matches names against the shared options table and collects the
 * values into local variables. The object is only built once the JSON object closes. Writing emits
 * every field in a fixed order using the two string adapters.
 */
package com.mirivan.paywall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LegalCitationsJsonAdapter(moshi: Moshi) : JsonAdapter<LegalCitations>() {
    /**
     * The index of each name here is what selectName returns, so the when branches in fromJson
     * rely on this order; adding or reordering a key means renumbering those branches.
     */
    @JvmField
    val options: JsonReader.Options = JsonReader.Options.of("id", "tos_text", "tos_url",
            "privacy_text", "privacy_url", "language", "clickwrap_text")

    /**
     * Shared by the three non-null fields: id, language and clickwrap_text.
     */
    @JvmField
    val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * Shared by the four optional text and URL fields, which may be null or absent.
     */
    @JvmField
    val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "tosText")

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("LegalCitations").append(')') }

    /**
     * A required key present with a null value throws unexpectedNull at once. A required key never
     * seen throws missingProperty after the object ends. Optional keys left unset stay null, and a
     * repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): LegalCitations {
        var id: String? = null
        var tosText: String? = null
        var tosUrl: String? = null
        var privacyText: String? = null
        var privacyUrl: String? = null
        var language: String? = null
        var clickWrapText: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> tosText = nullableStringAdapter.fromJson(reader)
                2 -> tosUrl = nullableStringAdapter.fromJson(reader)
                3 -> privacyText = nullableStringAdapter.fromJson(reader)
                4 -> privacyUrl = nullableStringAdapter.fromJson(reader)
                5 -> language = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("language", "language", reader)
                6 -> clickWrapText = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("clickWrapText", "clickwrap_text", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the value are consumed so the reader is positioned at the
                    // next name for hasNext.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return LegalCitations(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                tosText = tosText,
                tosUrl = tosUrl,
                privacyText = privacyText,
                privacyUrl = privacyUrl,
                language = language ?: throw Util.missingProperty("language", "language", reader),
                clickWrapText = clickWrapText ?: throw Util.missingProperty("clickWrapText",
                        "clickwrap_text", reader)
        )
    }

    /**
     * Every key is written even when its value is null; whether the null is actually emitted is
     * decided by the writer's null setting.
     */
    override fun toJson(writer: JsonWriter, value: LegalCitations?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("tos_text")
        nullableStringAdapter.toJson(writer, value.tosText)
        writer.name("tos_url")
        nullableStringAdapter.toJson(writer, value.tosUrl)
        writer.name("privacy_text")
        nullableStringAdapter.toJson(writer, value.privacyText)
        writer.name("privacy_url")
        nullableStringAdapter.toJson(writer, value.privacyUrl)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("clickwrap_text")
        stringAdapter.toJson(writer, value.clickWrapText)
        writer.endObject()
    }
}
