/*
 * Converts SKU values to and from JSON objects with Moshi, passing each field to a typed adapter
 * fetched from the Moshi instance at construction. fromJson matches keys by index against a fixed
 * Options table, collects values into nullable locals in any key order, and builds the SKU only
 * after the object closes. toJson writes the same eight keys in a fixed order, so its output reads
 * back through fromJson.
 */
package com.mirivan.api.model

import com.mirivan.paywall.NamiSKUType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SKUJsonAdapter(moshi: Moshi) : JsonAdapter<SKU>() {
  /**
   * selectName returns a name's index in this list, so the when branches 0 to 7 in fromJson depend
   * on this order; inserting a name shifts every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("entitlements", "id", "name",
      "sku_ref_id", "sku_type", "display_text", "sub_display_text", "featured")

  private val entitlementsAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "entitlements")

  /**
   * Shared by id, name and sku_ref_id; a JSON null for any of those keys comes back as null and
   * the caller rejects it with unexpectedNull.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val namiSkuTypeAdapter: JsonAdapter<NamiSKUType> =
      moshi.adapter(NamiSKUType::class.java, emptySet(), "namiSkuType")

  /**
   * Used for display_text and sub_display_text, the only keys where a null value is kept rather
   * than rejected.
   */
  private val displayTextAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "displayText")

  private val featuredAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "featured")

  override fun toString(): String = buildString(25) {
    append("GeneratedJsonAdapter(").append("SKU").append(')') }

  /**
   * A key that appears twice keeps its last value. A null on a required key fails at once, while
   * an absent required key fails after endObject. The checks run in constructor order, so
   * {"id":"a"} reports entitlements as missing first.
   */
  override fun fromJson(reader: JsonReader): SKU {
    var entitlements: List<String>? = null
    var id: String? = null
    var name: String? = null
    var skuRefId: String? = null
    var skuType: NamiSKUType? = null
    var displayText: String? = null
    var displaySubText: String? = null
    var featured: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          entitlements = entitlementsAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("entitlements", "entitlements", reader)
        }

        1 -> {
          id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }

        2 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        }

        3 -> {
          skuRefId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("skuRefId", "sku_ref_id", reader)
        }

        4 -> {
          skuType = namiSkuTypeAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("namiSkuType", "sku_type", reader)
        }

        5 -> {
          // Null or absent display_text leaves displayText null with no error.
          displayText = displayTextAdapter.fromJson(reader)
        }

        6 -> {
          displaySubText = displayTextAdapter.fromJson(reader)
        }

        7 -> {
          featured = featuredAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("featured", "featured", reader)
        }

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // A -1 from selectName leaves the name unread, so skipName consumes it and skipValue
          // then discards the value, including any nested structure.
          reader.skipValue()
        }
      }
    }
    // Closes the object so the reader sits past it before any missing-property error is raised.
    reader.endObject()
    return SKU(
        entitlements = entitlements ?: throw Util.missingProperty("entitlements", "entitlements",
            reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        skuRefId = skuRefId ?: throw Util.missingProperty("skuRefId", "sku_ref_id", reader),
        namiSkuType = skuType ?: throw Util.missingProperty("namiSkuType", "sku_type", reader),
        displayText = displayText,
        displaySubText = displaySubText,
        featured = featured ?: throw Util.missingProperty("featured", "featured", reader)
    )
  }

  /**
   * A null value is rejected here, so nullable SKU fields need this adapter wrapped with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: SKU?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Each key written below must match its entry in options, or fromJson would skip it on
    // read-back.
    writer.beginObject()
    writer.name("entitlements")
    entitlementsAdapter.toJson(writer, value.entitlements)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("sku_ref_id")
    stringAdapter.toJson(writer, value.skuRefId)
    writer.name("sku_type")
    namiSkuTypeAdapter.toJson(writer, value.namiSkuType)
    writer.name("display_text")
    displayTextAdapter.toJson(writer, value.displayText)
    writer.name("sub_display_text")
    displayTextAdapter.toJson(writer, value.displaySubText)
    writer.name("featured")
    featuredAdapter.toJson(writer, value.featured)
    writer.endObject()
  }
}
