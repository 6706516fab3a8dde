/*
 * Reads and writes a ProxyPurchase as a JSON object with three keys, handing each value to the
 * adapter Moshi supplies for its type. fromJson accepts keys in any order and ignores unknown
 * ones. An explicit null fails at its key, while an absent key fails only once the object is
 * closed. toJson always writes the three keys in one order and refuses a null purchase.
 */
package com.mirivan.billing

import com.mirivan.paywall.NamiPurchaseSource
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * All three keys are required and may not be null.
 */
class ProxyPurchaseJsonAdapter(moshi: Moshi) : JsonAdapter<ProxyPurchase>() {
    /**
     * The position of each name here is the number selectName returns, so the branches in fromJson
     * depend on this order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("orderId", "expires", "purchaseSource")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "orderId")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "expires")

    private val purchaseSourceAdapter: JsonAdapter<NamiPurchaseSource> =
        moshi.adapter(NamiPurchaseSource::class.java, emptySet(), "purchaseSource")

    override fun toString(): String = "GeneratedJsonAdapter(ProxyPurchase)"

    override fun fromJson(reader: JsonReader): ProxyPurchase {
        var orderId: String? = null
        var expires: Long? = null
        var purchaseSource: NamiPurchaseSource? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> orderId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("orderId", "orderId", reader)
                1 -> expires = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("expires", "expires", reader)
                2 -> purchaseSource = purchaseSourceAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("purchaseSource", "purchaseSource", reader)
                -1 -> {
                    // Branch -1 is a name outside options; skipping both the name and its value
                    // lets parsing continue past extra keys.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Whether a key is absent can only be judged after the whole object is read, so the
        // required checks come after endObject.
        reader.endObject()
        return ProxyPurchase(
            orderId = orderId ?: throw Util.missingProperty("orderId", "orderId", reader),
            expires = expires ?: throw Util.missingProperty("expires", "expires", reader),
            purchaseSource = purchaseSource
                ?: throw Util.missingProperty("purchaseSource", "purchaseSource", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ProxyPurchase?) {
        // A null purchase needs the nullSafe wrapper; this adapter throws instead of writing null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("orderId")
        stringAdapter.toJson(writer, value.orderId)
        writer.name("expires")
        longAdapter.toJson(writer, value.expires)
        writer.name("purchaseSource")
        purchaseSourceAdapter.toJson(writer, value.purchaseSource)
        writer.endObject()
    }
}
