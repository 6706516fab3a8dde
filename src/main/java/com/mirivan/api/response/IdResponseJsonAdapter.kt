/*
 * Converts between a JSON object with a single string "id" and IdResponse, reading and writing
 * through a String adapter obtained from the supplied Moshi instance. fromJson skips any other
 * name, and toJson rejects a null value instead of writing JSON null.
 */
package com.mirivan.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class IdResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<IdResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id")
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("IdResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): IdResponse {
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for id fails at once, and a repeated id key keeps the last value.
                0 -> id = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This is reached only after the whole object is consumed, so an absent id is reported as
        // missing, not as null.
        return IdResponse(
            id = id ?: throw Util.missingProperty("id", "id", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: IdResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
