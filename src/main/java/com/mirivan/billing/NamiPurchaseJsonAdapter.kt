/*
 * Reads and writes NamiPurchase as a JSON object of seven named properties, each converted through
 * a per-type adapter taken from the supplied Moshi. fromJson collects values into locals and marks
 * in a bit mask which defaulted properties appeared. It then calls the constructor directly, or,
 * when any default is needed, calls the reflectively found defaults constructor with that mask,
 * cached in a shared field. toJson writes all seven names in a fixed order and rejects a null
 * value.
 */
package com.mirivan.billing

import com.mirivan.paywall.NamiPurchaseSource
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class NamiPurchaseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NamiPurchase>() {

    /**
     * The index of each name here is the case number used in fromJson, so reordering this list
     * changes which local each value lands in.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "purchaseInitiatedTimestamp",
        "expires",
        "purchaseSource",
        "fromNami",
        "skuId",
        "transactionIdentifier",
        "localizedDescription")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
        emptySet(), "purchaseInitiatedTimestamp")

    private val dateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
        "expires")

    private val purchaseSourceAdapter: JsonAdapter<NamiPurchaseSource> =
        moshi.adapter(NamiPurchaseSource::class.java, emptySet(), "purchaseSource")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "fromNami")

    private val skuIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "skuId")

    /**
     * This adapter serves both transactionIdentifier and localizedDescription, which may be null
     * in JSON.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "transactionIdentifier")

    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("NamiPurchase").append(')') }

    /**
     * Caches the defaults constructor after its first lookup; concurrent first calls may each look
     * it up, which only repeats the same work.
     */
    @Volatile
    private var constructorRef: Constructor<NamiPurchase>? = null

    override fun fromJson(reader: JsonReader): NamiPurchase {
        var localizedDescription: String? = null
        var purchaseInitiatedTimestamp: Long = 0L
        var expires: Date? = null
        var purchaseSource: NamiPurchaseSource? = null
        var fromNami = false
        var skuId: String? = null
        var transactionIdentifier: String? = null
        // Starts with every bit set. Bits 0, 1 and 3 are cleared when purchaseInitiatedTimestamp,
        // expires and fromNami are read, and a set bit tells the defaults constructor to use that
        // parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    purchaseInitiatedTimestamp = longAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("purchaseInitiatedTimestamp", "purchaseInitiatedTimestamp", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    expires = dateAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                // purchaseSource and skuId have no default, so they get no mask bit; a null fails
                // here, and absence fails when the object is built.
                2 -> purchaseSource = purchaseSourceAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("purchaseSource", "purchaseSource", reader)
                3 -> {
                    fromNami = booleanAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("fromNami", "fromNami", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> skuId = skuIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skuId", "skuId", reader)
                5 -> transactionIdentifier = nullableStringAdapter.fromJson(reader)
                6 -> localizedDescription = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()

        // 0xfffffff4 has bits 0, 1 and 3 clear, so all three defaulted properties were present and
        // no default is needed; bit 2, for purchaseSource, is never cleared. If only expires is
        // missing, mask0 is 0xfffffff6 and the else branch fills expires with null.
        return if (mask0 == 0xfffffff4.toInt()) {
            @Suppress("UNCHECKED_CAST")
            NamiPurchase(
                purchaseInitiatedTimestamp = purchaseInitiatedTimestamp,
                expires = expires,
                purchaseSource = purchaseSource ?: throw Util.missingProperty("purchaseSource", "purchaseSource", reader),
                fromNami = fromNami,
                skuId = skuId ?: throw Util.missingProperty("skuId", "skuId", reader),
                transactionIdentifier = transactionIdentifier,
                localizedDescription = localizedDescription
            )
        } else {
            // The extra int and the marker type select the constructor Kotlin generates for
            // default arguments.
            val localConstructor: Constructor<NamiPurchase> = this.constructorRef ?:
            NamiPurchase::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                Date::class.java, NamiPurchaseSource::class.java, Boolean::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The final null fills the marker parameter; a missing purchaseInitiatedTimestamp here
            // becomes the current time through NamiPurchase's default, not the placeholder 0.
            localConstructor.newInstance(
                purchaseInitiatedTimestamp,
                expires,
                purchaseSource ?: throw Util.missingProperty("purchaseSource", "purchaseSource", reader),
                fromNami,
                skuId ?: throw Util.missingProperty("skuId", "skuId", reader),
                transactionIdentifier,
                localizedDescription,
                mask0,
                null
            )
        }
    }

    /**
     * Every key is named even when its value is null; whether a null value is emitted is left to
     * the property adapter and the writer.
     */
    override fun toJson(writer: JsonWriter, value: NamiPurchase?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("purchaseInitiatedTimestamp")
        longAdapter.toJson(writer, value.purchaseInitiatedTimestamp)
        writer.name("expires")
        dateAdapter.toJson(writer, value.expires)
        writer.name("purchaseSource")
        purchaseSourceAdapter.toJson(writer, value.purchaseSource)
        writer.name("fromNami")
        booleanAdapter.toJson(writer, value.fromNami)
        writer.name("skuId")
        skuIdAdapter.toJson(writer, value.skuId)
        writer.name("transactionIdentifier")
        nullableStringAdapter.toJson(writer, value.transactionIdentifier)
        writer.name("localizedDescription")
        nullableStringAdapter.toJson(writer, value.localizedDescription)
        writer.endObject()
    }
}
