/*
 * Converts Display to and from JSON with Moshi's streaming API. fromJson picks entity and interval
 * by option index, discards other keys, and requires interval once the object closes. toJson
 * writes entity and then interval.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * interval is required; entity may be absent or null.
 */
class DisplayJsonAdapter(moshi: Moshi) : JsonAdapter<Display>() {
    /**
     * Index 0 is entity and index 1 is interval, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("entity", "interval")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "interval")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "entity")

    override fun toString(): String = "GeneratedJsonAdapter(Display)"

    override fun fromJson(reader: JsonReader): Display {
        var entity: String? = null
        var interval: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> entity = nullableStringAdapter.fromJson(reader)
                // A JSON null interval fails at once with unexpectedNull; a missing interval fails
                // after endObject with missingProperty.
                1 -> interval = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("interval", "interval", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"interval":"3"} this gives Display(entity = null, interval = "3").
        return Display(
            entity = entity,
            interval = interval ?: throw Util.missingProperty("interval", "interval", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Display?) {
        // A null Display is rejected rather than written; callers that need a JSON null wrap the
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("entity")
        nullableStringAdapter.toJson(writer, value.entity)
        writer.name("interval")
        stringAdapter.toJson(writer, value.interval)
        writer.endObject()
    }
}
