/*
 * Converts DevicePutEntitlementRequest to and from JSON with Moshi. The options table and the list
 * adapter are built once for each adapter instance. fromJson walks the object key by key and
 * collects the list. It builds the request only after endObject, so a missing or null
 * active_entitlements ends in a Moshi exception instead of a partial object.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DevicePutEntitlementRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DevicePutEntitlementRequest>() {
  /**
   * Capacity 49 is exactly the length of the result: a 21-character prefix, the 27-character class
   * name and the closing parenthesis.
   */
  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("DevicePutEntitlementRequest").append(')')
    }


  private val options: JsonReader.Options = JsonReader.Options.of("active_entitlements")

  private val activeEntitlementsAdapter: JsonAdapter<List<NamiEntitlementInfo>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, NamiEntitlementInfo::class.java), emptySet(),
      "activeEntitlements")

  public override fun fromJson(reader: JsonReader): DevicePutEntitlementRequest? {
    var activeEntitlements: List<NamiEntitlementInfo>? = null
    reader.beginObject()
    while (reader.hasNext())  {
      // selectName returns 0 for active_entitlements and -1 for any other key; if the key repeats,
      // the later list overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> activeEntitlements =
            activeEntitlementsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activeEntitlements",
            "active_entitlements", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DevicePutEntitlementRequest(
        activeEntitlements = activeEntitlements ?: throw Util.missingProperty("activeEntitlements",
            "active_entitlements", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DevicePutEntitlementRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("active_entitlements")
    activeEntitlementsAdapter.toJson(writer, value_.activeEntitlements)
    writer.endObject()
  }
}
