/*
 * Converts between a JSON object and ActiveEntitlement. fromJson reads keys into local variables
 * and clears one mask bit for each defaulted field it meets. If all three defaulted fields
 * appeared, it calls the primary constructor; otherwise it calls the Kotlin synthetic defaults
 * constructor, found by reflection once and cached, so absent fields get their defaults. toJson
 * writes all seven keys in a fixed order.
 */
package com.mirivan.api.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * Moshi adapter for [ActiveEntitlement]
 * @param moshi [Moshi] used to look up the property adapters
 */
internal class ActiveEntitlementJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ActiveEntitlement>() {
    /**
     * The index of each name here is the number selectName returns, so the cases in fromJson must
     * follow this order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "name",
            "description",
            "entitlement_ref_id",
            "sku_ref_id",
            "expiration",
            "last_verified",
            "purchase_platform"
            )

    /**
     * Non-null string adapter shared by name and referenceId; fromJson rejects a null result from
     * it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "name"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "description"
    )

    //cached objects
    @Volatile
    private var constructorRef: Constructor<ActiveEntitlement>? = null

    /**
     * 39 is the exact length: 21 prefix characters, 17 for the class name, one parenthesis.
     */
    override fun toString(): String {
        return buildString(39) {
            append("GeneratedJsonAdapter(").append("ActiveEntitlement").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): ActiveEntitlement {
        var name: String? = null
        var description: String? = null
        var referenceId: String? = null
        var skuRefId: String? = null
        var expiration: String? = null
        var lastVerified: String? = null
        var purchasePlatform: String? = null
        // Starts with every bit set; bits 4, 5 and 6 match the positions of expiration,
        // lastVerified and purchasePlatform, and a bit still set makes the defaults constructor
        // use that parameter's default.
        var mask = -1

        // ------------------------ 1. Decode JSON coming from the server ------------------------

        reader.beginObject()
        while (reader.hasNext()) {
            // Unlisted keys return -1; a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                // A JSON null here throws at once; a missing key is only caught after the loop, as
                // a missing property.
                0 -> name = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("name", "name", reader)

                1 -> description = nullableStringAdapter.fromJson(reader)
                2 -> referenceId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "referenceId",
                        "entitlement_ref_id",
                        reader
                    )

                3 -> skuRefId = nullableStringAdapter.fromJson(reader)
                4 -> {
                    expiration = nullableStringAdapter.fromJson(reader)
                    // Clears bit 4 even for a JSON null, so an explicit null is passed through
                    // instead of the default.
                    mask = mask and 0xFFFFFFEF.toInt()
                }

                5 -> {
                    lastVerified = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xFFFFFFDF.toInt()
                }

                6 -> {
                    purchasePlatform = nullableStringAdapter.fromJson(reader)
                    // Clears bit 6; when all three fields were read, -1 has become 0xFFFFFF8F, the
                    // value tested after the loop.
                    mask = mask and 0xFFFFFFBF.toInt()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // ------------------------ 2. Construct an object and return it ------------------------

        // All properties with default values were present
        if (mask == 0xFFFFFF8F.toInt()) {
            return ActiveEntitlement(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                description = description,
                referenceId = referenceId
                    ?: throw Util.missingProperty("referenceId", "entitlement_ref_id", reader),
                skuRefId = skuRefId,
                expiration = expiration,
                lastVerified = lastVerified,
                purchasePlatform = purchasePlatform,
            )
        } else {
            // At least one property with a default value is absent,
            // so use the synthetic defaults constructor
            var constructor = constructorRef
            // Example: JSON with only name and entitlement_ref_id leaves the mask at -1, so this
            // branch runs and the three defaulted fields become null.
            if (constructor == null) {
                constructor = ActiveEntitlement::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                // Two threads may both do the lookup before either stores it; that only repeats
                // the work.
                constructorRef = constructor

            }

            // Missing name or referenceId throws before the instance is made; the last two
            // arguments are the mask and the null marker the synthetic signature requires.
            return constructor.newInstance(
                name ?: throw Util.missingProperty("name", "name", reader),
                description,

                referenceId
                    ?: throw Util.missingProperty("referenceId", "entitlement_ref_id", reader),
                skuRefId,
                expiration,
                lastVerified,
                purchasePlatform,
                mask,
                // default constructor marker
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: ActiveEntitlement?) {
        // Null cannot be written directly; callers must use a nullSafe wrapper.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()

        // Write name
        writer.name("name")
        stringAdapter.toJson(writer, value.name)

        // Write description
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)

        // Write reference id
        writer.name("entitlement_ref_id")
        stringAdapter.toJson(writer, value.referenceId)

        // Write sku ref Id
        writer.name("sku_ref_id")
        nullableStringAdapter.toJson(writer, value.skuRefId)

        // Write expiration field
        writer.name("expiration")
        nullableStringAdapter.toJson(writer, value.expiration)

        // Write last verified field
        writer.name("last_verified")
        nullableStringAdapter.toJson(writer, value.lastVerified)

        // Write purchase platform field
        writer.name("purchase_platform")
        nullableStringAdapter.toJson(writer, value.purchasePlatform)
        writer.endObject()
    }
}
