/*
 * Converts Entitlement to and from JSON by hand with Moshi's JsonReader and JsonWriter. The JSON
 * key entitlement_ref_id maps to the referenceId property, so its errors name both. fromJson
 * gathers fields in any order, ignores unknown keys and validates the required ones after
 * endObject. toJson writes the four fields in a fixed order.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * id and entitlement_ref_id are required; name and description may be absent or null.
 */
class EntitlementJsonAdapter(moshi: Moshi) : JsonAdapter<Entitlement>() {
    /**
     * Option indexes 0 to 3 are id, entitlement_ref_id, name and description, which the when
     * branches in fromJson rely on.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "entitlement_ref_id", "name", "description")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    override fun toString(): String = "GeneratedJsonAdapter(Entitlement)"

    override fun fromJson(reader: JsonReader): Entitlement {
        var id: String? = null
        var referenceId: String? = null
        var name: String? = null
        var description: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated key overwrites the earlier value; only a JSON null for a required
                // field throws at this point.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                // unexpectedNull and missingProperty take the Kotlin property name first and the
                // JSON name second, which is why both referenceId and entitlement_ref_id appear.
                1 -> referenceId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("referenceId", "entitlement_ref_id", reader)
                2 -> name = nullableStringAdapter.fromJson(reader)
                3 -> description = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"id":"e1","entitlement_ref_id":"premium"} this yields Entitlement("e1", "premium",
        // null, null).
        return Entitlement(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            referenceId = referenceId
                ?: throw Util.missingProperty("referenceId", "entitlement_ref_id", reader),
            name = name,
            description = description
        )
    }

    override fun toJson(writer: JsonWriter, value: Entitlement?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("entitlement_ref_id")
        stringAdapter.toJson(writer, value.referenceId)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.endObject()
    }
}
