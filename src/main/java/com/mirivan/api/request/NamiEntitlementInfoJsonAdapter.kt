/*
 * Reads and writes NamiEntitlementInfo as a JSON object with four optional string keys. fromJson
 * accepts null for every key and clears one bit of mask0 per key seen. If all four appeared, the
 * primary constructor is called; otherwise a cached reflective default-argument constructor fills
 * in the absent ones. toJson emits the four keys in a fixed order.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
public class NamiEntitlementInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NamiEntitlementInfo>() {
  /**
   * Index order here is what the when branches below match on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("expires",
      "entitlement_ref_id",
      "purchased_sku_platform_id",
      "platform")

  /**
   * Typed String? so the adapter may return null, and no branch below rejects a JSON null.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "expires")

  @Volatile
  private var constructorRef: Constructor<NamiEntitlementInfo>? = null

  /**
   * Capacity 41 matches the produced text: 21 + 19 + 1 characters.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("NamiEntitlementInfo").append(')') }

  override fun fromJson(reader: JsonReader): NamiEntitlementInfo {
    var expires: String? = null
    var entitlementRefId: String? = null
    var purchasedSkuPlatformId: String? = null
    var platform: String? = null
    // Bits 0 to 3 stand for expires, entitlement_ref_id, purchased_sku_platform_id and platform; a
    // bit still set means that key was absent.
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
          expires = stringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          entitlementRefId = stringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          purchasedSkuPlatformId = stringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          platform = stringAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
      }
    }
    reader.endObject()
    // -16 is -1 with the low four bits cleared, so every key appeared; an explicit JSON null still
    // counts as present.
    if (mask0 == -16) {
      return NamiEntitlementInfo(
          expires = expires,
          entitlementRefId = entitlementRefId,
          purchasedSkuPlatformId = purchasedSkuPlatformId,
          platform = platform
      )
    } else {
      // Example: if only expires and platform are present, the mask is -10 (bits 1 and 2 still
      // set), so the constructor substitutes the declared null defaults for entitlementRefId and
      // purchasedSkuPlatformId.
      val localConstructor: Constructor<NamiEntitlementInfo> = this.constructorRef ?:
          NamiEntitlementInfo::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          expires,
          entitlementRefId,
          purchasedSkuPlatformId,
          platform,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: NamiEntitlementInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Null properties are handed to the writer, whose serializeNulls setting decides whether the
    // key appears.
    writer.name("expires")
    stringAdapter.toJson(writer, value_.expires)
    writer.name("entitlement_ref_id")
    stringAdapter.toJson(writer, value_.entitlementRefId)
    writer.name("purchased_sku_platform_id")
    stringAdapter.toJson(writer, value_.purchasedSkuPlatformId)
    writer.name("platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.endObject()
  }
}
