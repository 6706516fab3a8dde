/*
 * Reads and writes BackgroundImage as a JSON object with phone and tablet keys, using one shared
 * String adapter for both. Unlike AppConfig's adapter, it treats neither key as required.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class BackgroundImageJsonAdapter(moshi: Moshi) : JsonAdapter<BackgroundImage>() {
    public val options: JsonReader.Options = JsonReader.Options.of("phone", "tablet")

    public val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
            "phone")

    public override fun toString(): String = "GeneratedJsonAdapter(BackgroundImage)"

    /**
     * A missing key, or a null that stringAdapter returns, leaves that field null because no check
     * follows the reads; unknown keys are skipped with their values.
     */
    public override fun fromJson(reader: JsonReader): BackgroundImage {
        var phone: String? = null
        var tablet: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    phone = stringAdapter.fromJson(reader)
                }
                1 -> {
                    tablet = stringAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BackgroundImage(
                phone = phone,
                tablet = tablet
        )
    }

    /**
     * Both keys are always written; a null phone or tablet is passed to stringAdapter rather than
     * omitted.
     */
    public override fun toJson(writer: JsonWriter, value: BackgroundImage?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        writer.beginObject()
        writer.name("phone")
        stringAdapter.toJson(writer, value.phone)
        writer.name("tablet")
        stringAdapter.toJson(writer, value.tablet)
        writer.endObject()
    }
}
