/*
 * Reads and writes Campaign as JSON by hand with Moshi's streaming reader and writer. fromJson
 * matches each key against a fixed option list, keeps the last value seen for a repeated key, and
 * skips unknown keys. Required fields are checked only after the object ends. toJson writes the
 * five fields in a fixed order.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * id and rules are required; name and the two paywall ids may be absent or null.
 */
class CampaignJsonAdapter(moshi: Moshi) : JsonAdapter<Campaign>() {
    /**
     * The index order here is what the when branches in fromJson match, from 0 for id to 4 for
     * user_initiated_paywall_id; reordering breaks the mapping.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "rules",
        "nami_triggered_paywall_id", "user_initiated_paywall_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * One adapter serves name and both paywall ids; it yields null for a JSON null, which these
     * fields accept.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    private val rulesAdapter: JsonAdapter<Rules> = moshi.adapter(Rules::class.java, emptySet(), "rules")

    override fun toString(): String = "GeneratedJsonAdapter(Campaign)"

    override fun fromJson(reader: JsonReader): Campaign {
        var id: String? = null
        var name: String? = null
        var rules: Rules? = null
        var namiTriggeredPaywallId: String? = null
        var userInitiatedPaywallId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for id or rules fails here with unexpectedNull, while an absent key
                // fails later with missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> name = nullableStringAdapter.fromJson(reader)
                2 -> rules = rulesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rules", "rules", reader)
                3 -> namiTriggeredPaywallId = nullableStringAdapter.fromJson(reader)
                4 -> userInitiatedPaywallId = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // skipName and skipValue drop a key outside the option list together with its
                    // whole value, nested objects included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked only here, so their order within the JSON object does not
        // matter.
        return Campaign(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name,
            rules = rules ?: throw Util.missingProperty("rules", "rules", reader),
            namiTriggeredPaywallId = namiTriggeredPaywallId,
            userInitiatedPaywallId = userInitiatedPaywallId
        )
    }

    override fun toJson(writer: JsonWriter, value: Campaign?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("rules")
        rulesAdapter.toJson(writer, value.rules)
        writer.name("nami_triggered_paywall_id")
        nullableStringAdapter.toJson(writer, value.namiTriggeredPaywallId)
        writer.name("user_initiated_paywall_id")
        nullableStringAdapter.toJson(writer, value.userInitiatedPaywallId)
        writer.endObject()
    }
}
