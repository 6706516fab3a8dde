/*
 * Converts MarketingContent to and from a JSON object with Moshi. Reading walks the object's keys
 * and matches each one against a fixed option list. Each value then goes to the shared string
 * adapter or the map adapter. Writing always names all three keys in the same fixed order.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MarketingContentJsonAdapter(moshi: Moshi): JsonAdapter<MarketingContent>() {
    /**
     * selectName returns indices into this list: 0 for body, 1 for title, 2 for extra_data.
     * Reordering the list would send values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("body", "title", "extra_data")
    /**
     * Shared by body and title, since both are nullable strings.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "body")
    /**
     * Builds the Map<String, Any> type through Types so Moshi picks a map adapter. Nested values
     * come back as Moshi's default types, for example numbers as Double.
     */
    private val extraDataAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "extraData")

    override fun toString(): String {
        // 38 is only a capacity hint and equals the result's length: 21 + 16 + 1 for
        // "GeneratedJsonAdapter(MarketingContent)".
        val sb = StringBuilder(38)
        sb.append("GeneratedJsonAdapter(").append("MarketingContent").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): MarketingContent {
        // A key missing from the JSON leaves its field null, so an absent key and an explicit null
        // give the same object.
        var body: String? = null
        var title: String? = null
        var extraData: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> body = this.stringAdapter.fromJson(reader)
                1 -> title = this.stringAdapter.fromJson(reader)
                2 -> extraData = this.extraDataAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // There is no check for required fields here, because all three constructor parameters
        // accept null.
        return MarketingContent(
                body, title, extraData)
    }

    override fun toJson(writer: JsonWriter, value_: MarketingContent?) {
        // A null object is rejected rather than written. Callers that need to write null must wrap
        // this adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("body")
        this.stringAdapter.toJson(writer, value_.body)
        writer.name("title")
        this.stringAdapter.toJson(writer, value_.title)
        writer.name("extra_data")
        this.extraDataAdapter.toJson(writer, value_.extraData)
        writer.endObject()
    }
}
