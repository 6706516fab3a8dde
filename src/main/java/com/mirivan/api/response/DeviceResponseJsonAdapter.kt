/*
 * Converts between a JSON object and DeviceResponse. fromJson matches each key against options and
 * decodes it with the adapter for its type. Since no property has a default, it builds the object
 * with its plain constructor once the object ends. customer_journey_state, external_ids and
 * user_id are required: a JSON null for them fails during the loop and a missing key fails at
 * construction, while active_entitlements may be null or absent. toJson always writes all four
 * keys.
 */
package com.mirivan.api.response

import com.mirivan.api.request.ExternalIdentifier
import com.mirivan.customer.CustomerJourneyState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [DeviceResponse]
 * @param moshi [Moshi] used to look up the property adapters
 */
internal class DeviceResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceResponse>() {
    /**
     * Indices 0 to 3 of these names are the cases handled in fromJson, so the two must stay in
     * step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "active_entitlements",
        "customer_journey_state",
        "external_ids",
        "user_id"
    )

    /**
     * Built for the parameterized type List<ActiveEntitlement>, so each element is decoded by the
     * adapter Moshi supplies for ActiveEntitlement.
     */
    private val nullableListOfActiveEntitlementAdapter: JsonAdapter<List<ActiveEntitlement>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                ActiveEntitlement::class.java
            ),
            emptySet(),
            "activeEntitlements"
        )

    private val customerJourneyStateAdapter: JsonAdapter<CustomerJourneyState> =
        moshi.adapter(
            CustomerJourneyState::class.java,
            emptySet(),
            "customerJourneyState"
        )

    /**
     * Same construction as above, but for a non-null list of ExternalIdentifier.
     */
    private val listOfExternalIdentifierAdapter: JsonAdapter<List<ExternalIdentifier>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                ExternalIdentifier::class.java
            ),
            emptySet(),
            "externalIds"
        )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "userId"
    )

    /**
     * 36 is the exact length: 21 prefix characters, 14 for the class name, one parenthesis.
     */
    override fun toString(): String {
        return buildString(36) {
            append("GeneratedJsonAdapter(").append("DeviceResponse").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): DeviceResponse {
        var activeEntitlements: List<ActiveEntitlement>? = null
        var customerJourneyState: CustomerJourneyState? = null
        var externalIds: List<ExternalIdentifier>? = null
        var userId: String? = null

        // ------------------------ 1. Decode JSON coming from the server ------------------------

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // No null check: a JSON null and an absent key both leave activeEntitlements null.
                0 -> activeEntitlements = nullableListOfActiveEntitlementAdapter.fromJson(reader)
                // A JSON null throws here, naming both the Kotlin property and the JSON key.
                1 -> customerJourneyState = customerJourneyStateAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "customerJourneyState",
                        "customer_journey_state",
                        reader
                    )

                2 -> externalIds = listOfExternalIdentifierAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "externalIds",
                        "external_ids",
                        reader
                    )

                3 -> userId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "userId",
                        "user_id",
                        reader
                    )

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the name and then its value keeps the reader aligned on the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: a body holding only user_id passes the loop but throws here as missing
        // customer_journey_state, the first required field checked.
        return DeviceResponse(
            activeEntitlements = activeEntitlements,
            customerJourneyState = customerJourneyState
                ?: throw Util.missingProperty("customerJourneyState", "customer_journey_state", reader),
            externalIds = externalIds
                ?: throw Util.missingProperty("externalIds", "external_ids", reader),
            userId = userId
                ?: throw Util.missingProperty("userId", "user_id", reader)
        )
    }

    /**
     * A null value throws; callers that need null must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: DeviceResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()

        // Write active entitlements
        writer.name("active_entitlements")
        nullableListOfActiveEntitlementAdapter.toJson(writer, value.activeEntitlements)

        // Write customer journey state field
        writer.name("customer_journey_state")
        customerJourneyStateAdapter.toJson(writer, value.customerJourneyState)

        // Write external ids field
        writer.name("external_ids")
        listOfExternalIdentifierAdapter.toJson(writer, value.externalIds)

        // Write user id field
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }
}
