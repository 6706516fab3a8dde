/*
 * Converts TransactionRequest to and from JSON objects by hand with Moshi, using snake_case keys.
 * fromJson reads fields in any order and records which defaultable parameters were present in a
 * bit mask. If all of them were seen, it calls the primary constructor directly; otherwise it
 * calls Kotlin's synthetic default-argument constructor through reflection, so that absent fields
 * get their declared defaults. The reflected constructor is cached in a shared volatile field.
 * toJson writes every property back in a fixed key order.
 */
package com.mirivan.api.request

import com.mirivan.paywall.NamiSKUType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only while the property initializers below run, to look up the
 * adapters for each value type.
 */
class TransactionRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TransactionRequest>() {

    /**
     * The position of each key is the index selectName returns. For parameters with defaults, it
     * is also the bit in fromJson's mask and the position in the constructor's parameter list, so
     * reordering these keys breaks both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "quantity",
        "currency",
        "purchase_env",
        "amount",
        "impression",
        "session",
        "original_transaction_id",
        "transaction_id",
        "source",
        "sku_ref_id",
        "sku_type",
        "locale",
        "localized_description",
        "entitlement",
        "subscription_interval",
        "subscription_interval_count",
        "purchase_date",
        "original_purchase_date",
        "expires_date")

    /**
     * Both String adapters are obtained the same way. The split only marks which properties
     * tolerate null: results from stringAdapter are null-checked and rejected in fromJson.
     */
    private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "quantity"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "purchaseEnv"
    )

    private val namiSkuTypeAdapter: JsonAdapter<NamiSKUType> = moshi.adapter(
        NamiSKUType::class.java,
        emptySet(),
        "namiSkuType"
    )

    /**
     * Uses the primitive int type, matching the Int parameter in the reflected constructor
     * signature.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType,
        emptySet(),
        "subscriptionIntervalCount"
    )

    /**
     * The result of the reflective constructor lookup is cached here. Volatile makes a stored
     * reference visible to other threads. Two threads racing just repeat the lookup and store an
     * equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<TransactionRequest>? = null

    override fun toString(): String {
        return (StringBuilder(40).append("GeneratedJsonAdapter(").append("TransactionRequest")
            .append(')')).toString()
    }

    @Suppress("LongMethod", "ComplexMethod", "NestedBlockDepth")
    override fun fromJson(reader: JsonReader): TransactionRequest {
        // All bits start set. Reading a defaultable field clears the bit at its option index, so a
        // bit that is still set marks a parameter that should take its default.
        var mask = -1
        var quantity: String? = null
        var currency: String? = null
        var purchaseEnv: String? = null
        var amount: String? = null
        var impressionId: String? = null
        var sessionId: String? = null
        var originalTransactionId: String? = null
        var transactionId: String? = null
        var source: String? = null
        var skuRefId: String? = null
        var namiSkuType: NamiSKUType? = null
        var locale: String? = null
        var localizedDescription: String? = null
        var entitlement: String? = null
        var subscriptionInterval: String? = null
        // Starts at 0 rather than null, so it is non-null even when the key is absent. In that
        // case bit 15 stays set and the default is applied anyway.
        var subscriptionIntervalCount: Int? = 0
        var purchaseDate: String? = null
        var originalPurchaseDate: String? = null
        var expires: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys yield -1. Keys may appear in any order, and a repeated key simply
            // overwrites the earlier value.
            when (reader.selectName(this.options)) {
                0 -> {
                    quantity = this.nullableStringAdapter.fromJson(reader)
                    // For example, mask -1 and not 1 (…11110) gives …11110, so bit 0 now records
                    // that quantity was present.
                    mask = mask and 1.inv()
                }

                1 -> currency = this.nullableStringAdapter.fromJson(reader)

                // An explicit JSON null is rejected here. A missing key only leaves bit 2 set, so
                // the synthetic constructor supplies the default.
                2 -> {
                    purchaseEnv = this.stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("purchaseEnv",
                            "purchase_env", reader)
                    mask = mask and 4.inv()
                }

                // Amount has no mask bit and no default. Null throws now, and absence throws
                // missingProperty when the object is built.
                3 -> amount = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("amount", "amount", reader)

                4 -> impressionId = this.nullableStringAdapter.fromJson(reader)

                5 -> sessionId = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("sessionId", "session", reader)

                6 -> originalTransactionId = this.nullableStringAdapter.fromJson(reader)

                7 -> transactionId = this.nullableStringAdapter.fromJson(reader)

                8 -> source = this.nullableStringAdapter.fromJson(reader)

                9 -> skuRefId = this.nullableStringAdapter.fromJson(reader)

                10 -> {
                    namiSkuType = this.namiSkuTypeAdapter.fromJson(reader)
                    mask = mask and 1024.inv()
                }

                11 -> locale = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("locale", "locale", reader)

                12 -> {
                    localizedDescription = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 4096.inv()
                }

                13 -> {
                    entitlement = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 8192.inv()
                }

                14 -> {
                    subscriptionInterval = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 16384.inv()
                }

                // An explicit null for the count is an error, even though the local variable is
                // nullable.
                15 -> {
                    subscriptionIntervalCount = this.intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "subscriptionIntervalCount", "subscription_interval_count", reader)
                    mask = mask and 32768.inv()
                }

               16 -> {
                    purchaseDate = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 65536.inv()
                }

                17 -> {
                    originalPurchaseDate = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 131072.inv()
                }

                18 -> {
                    expires = this.nullableStringAdapter.fromJson(reader)
                    mask = mask and 262144.inv()
                }

                -1 -> {
                    // Both the unmatched name and its whole value, including nested objects or
                    // arrays, are consumed so the reader stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                else -> {}
            }
        }
        reader.endObject()

        // Every parameter with a default value was read, so the primary constructor can be used
        return if (mask == -521222) {
            // The ten tracked bits are 0, 2, 10, 12, 13, 14, 15, 16, 17 and 18, which sum to
            // 521221, and ~521221 is -521222. Equality means every defaultable field was read, so
            // purchaseEnv is non-null and the casts here cannot fail.
            TransactionRequest(
                quantity,
                currency,
                purchaseEnv as String,
                amount ?: throw Util.missingProperty("amount", "amount", reader),
                impressionId,
                sessionId ?: throw Util.missingProperty("sessionId", "session", reader),
                originalTransactionId,
                transactionId,
                source,
                skuRefId,
                namiSkuType,
                locale ?: throw Util.missingProperty("locale", "locale", reader),
                localizedDescription,
                entitlement,
                subscriptionInterval,
                subscriptionIntervalCount!!,
                purchaseDate,
                originalPurchaseDate,
                expires,
            )
        } else {
            // Looks up the synthetic constructor: the 19 properties in order, then an int mask and
            // Moshi's DefaultConstructorMarker class. Kotlin generates this constructor when
            // parameters have defaults.
            val localConstructor = constructorRef ?: TransactionRequest::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                NamiSKUType::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }

            // The mask tells the constructor which parameters to replace with defaults. Required
            // fields are still checked here first, and the marker argument is passed as null.
            localConstructor.newInstance(
                quantity,
                currency,
                purchaseEnv,
                amount ?: throw Util.missingProperty("amount", "amount", reader),
                impressionId,
                sessionId ?: throw Util.missingProperty("sessionId", "session", reader),
                originalTransactionId,
                transactionId,
                source,
                skuRefId,
                namiSkuType,
                locale ?: throw Util.missingProperty("locale", "locale", reader),
                localizedDescription,
                entitlement,
                subscriptionInterval,
                subscriptionIntervalCount,
                purchaseDate,
                originalPurchaseDate,
                expires,
                mask,
                null,
            )
        }
    }

    /**
     * Only non-null values are accepted. A nullable TransactionRequest needs the adapter wrapped
     * with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: TransactionRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        writer.name("quantity")
        nullableStringAdapter.toJson(writer, value.quantity)

        writer.name("currency")
        nullableStringAdapter.toJson(writer, value.currency)

        writer.name("purchase_env")
        stringAdapter.toJson(writer, value.purchaseEnv)

        writer.name("amount")
        stringAdapter.toJson(writer, value.amount)

        writer.name("impression")
        nullableStringAdapter.toJson(writer, value.impressionId)

        writer.name("session")
        stringAdapter.toJson(writer, value.sessionId)

        writer.name("original_transaction_id")
        nullableStringAdapter.toJson(writer, value.originalTransactionId)

        writer.name("transaction_id")
        nullableStringAdapter.toJson(writer, value.transactionId)

        writer.name("source")
        nullableStringAdapter.toJson(writer, value.source)

        writer.name("sku_ref_id")
        nullableStringAdapter.toJson(writer, value.skuRefId)

        writer.name("sku_type")
        // The sku type value is passed straight to the NamiSKUType adapter, even when it is null.
        namiSkuTypeAdapter.toJson(writer, value.namiSkuType)

        writer.name("locale")
        stringAdapter.toJson(writer, value.locale)

        writer.name("localized_description")
        nullableStringAdapter.toJson(writer, value.localizedDescription)

        writer.name("entitlement")
        nullableStringAdapter.toJson(writer, value.entitlement)

        writer.name("subscription_interval")
        nullableStringAdapter.toJson(writer, value.subscriptionInterval)

        writer.name("subscription_interval_count")
        // The Int property is boxed to call the primitive adapter, so it is always written as a
        // number.
        intAdapter.toJson(writer, value.subscriptionIntervalCount)

        writer.name("purchase_date")
        nullableStringAdapter.toJson(writer, value.purchaseDate)

        writer.name("original_purchase_date")
        nullableStringAdapter.toJson(writer, value.originalPurchaseDate)

        writer.name("expires_date")
        nullableStringAdapter.toJson(writer, value.expires)

        // Keys are emitted in the same order as options, so output read back by fromJson maps each
        // key to its original property.
        writer.endObject()
    }
}
