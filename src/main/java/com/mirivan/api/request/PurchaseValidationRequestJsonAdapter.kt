/*
 * Converts PurchaseValidationRequest to and from a JSON object with the keys token_data,
 * sku_ref_id, sku_type and passive_mode. fromJson reads every key into a local variable and skips
 * unknown keys. It then builds the object either directly or through a cached reflective
 * constructor, depending on whether passive_mode was present. toJson always writes all four keys.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PurchaseValidationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PurchaseValidationRequest>() {
  /**
   * The order of these keys fixes the indexes 0 to 3 that selectName returns, and each branch of
   * the when in fromJson depends on that order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("token_data", "sku_ref_id",
      "sku_type", "passive_mode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tokenData")

  private val passiveModeAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "passiveMode")

  /**
   * Filled on first use of the default-value path and reused afterwards; being volatile, the
   * stored reference is visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<PurchaseValidationRequest>? = null

  /**
   * The capacity of 47 matches the result exactly: "GeneratedJsonAdapter(" is 21 characters, the
   * name is 25 and the closing parenthesis is 1.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("PurchaseValidationRequest").append(')') }

  override fun fromJson(reader: JsonReader): PurchaseValidationRequest {
    var tokenData: String? = null
    var skuRefId: String? = null
    var skuType: String? = null
    var passiveMode: Boolean = false
    // All bits start set; bit 3 (0x8) stands for passiveMode, the fourth constructor parameter,
    // and is cleared only when passive_mode is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> tokenData = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("tokenData", "token_data", reader)

        1 -> skuRefId = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("skuRefId", "sku_ref_id", reader)

        2 -> skuType = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("skuType", "sku_type", reader)

        3 -> {
          passiveMode = passiveModeAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("passiveMode", "passive_mode", reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This is true only when passive_mode was present, so mask0 went from -1 to -9. Missing
    // strings are checked here, after endObject, so a missing key fails only once the whole object
    // has been read.
    return if (mask0 == 0x00000008.inv()) {
      @Suppress("UNCHECKED_CAST")
      PurchaseValidationRequest(
        tokenData = tokenData ?: throw Util.missingProperty("tokenData", "token_data", reader),
        skuRefId = skuRefId ?: throw Util.missingProperty("skuRefId", "sku_ref_id", reader),
        skuType = skuType ?: throw Util.missingProperty("skuType", "sku_type", reader),
        passiveMode = passiveMode
      )
    } else {
      // When mask0 is still -1, the constructor taking the mask and the marker is used, which lets
      // the class apply its own default for passiveMode instead of the false placeholder.
      val localConstructor: Constructor<PurchaseValidationRequest> = this.constructorRef ?:
          PurchaseValidationRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(
          tokenData ?: throw Util.missingProperty("tokenData", "token_data", reader),
          skuRefId ?: throw Util.missingProperty("skuRefId", "sku_ref_id", reader),
          skuType ?: throw Util.missingProperty("skuType", "sku_type", reader),
          passiveMode,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PurchaseValidationRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token_data")
    stringAdapter.toJson(writer, value.tokenData)
    writer.name("sku_ref_id")
    stringAdapter.toJson(writer, value.skuRefId)
    writer.name("sku_type")
    stringAdapter.toJson(writer, value.skuType)
    writer.name("passive_mode")
    passiveModeAdapter.toJson(writer, value.passiveMode)
    writer.endObject()
  }
}
