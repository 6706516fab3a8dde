/*
 * Maps ExternalIdentifier to and from a JSON object with keys value, type and key. One shared
 * String adapter serves both required fields. The type field goes through its own adapter, and its
 * result is stored without a null check. fromJson accepts the fields in any order and enforces the
 * required ones only after endObject.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ExternalIdentifierJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ExternalIdentifier>() {
  /**
   * Capacity 40 is the exact length of the result: a 21-character prefix, the 18-character class
   * name and one parenthesis.
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ExternalIdentifier").append(')')
    }


  private val options: JsonReader.Options = JsonReader.Options.of("value", "type", "key")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "value")

  private val typeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "type")

  public override fun fromJson(reader: JsonReader): ExternalIdentifier? {
    var value_: String? = null
    var type: String? = null
    var key: String? = null
    reader.beginObject()
    while (reader.hasNext())  {
      // Option indices follow the order given to Options.of: 0 is value, 1 is type, 2 is key, and
      // -1 is an unrecognized name.
      when (reader.selectName(options)) {
        0 -> value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
            reader)
        1 -> type = typeAdapter.fromJson(reader)
        2 -> key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For input {"value":"a","key":"b"}, type stays null and the object is built; leaving out key
    // instead throws missingProperty.
    return ExternalIdentifier(
        value = value_ ?: throw Util.missingProperty("value__", "value", reader),
        type = type,
        key = key ?: throw Util.missingProperty("key", "key", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ExternalIdentifier?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    stringAdapter.toJson(writer, value_.value)
    writer.name("type")
    typeAdapter.toJson(writer, value_.type)
    writer.name("key")
    stringAdapter.toJson(writer, value_.key)
    writer.endObject()
  }
}
