/*
 * Reads and writes DevicePutRequest as a JSON object with a single external_ids array. Each
 * element is handled by whatever ExternalIdentifier adapter the supplied Moshi returns. Unknown
 * keys are skipped, and the request is constructed only once the whole object has been read.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DevicePutRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DevicePutRequest>() {
  /**
   * Capacity 38 matches the result: 21 characters of prefix, 16 of the class name and the closing
   * parenthesis.
   */
  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("DevicePutRequest").append(')')
    }


  private val options: JsonReader.Options = JsonReader.Options.of("external_ids")

  private val externalIdsAdapter: JsonAdapter<List<ExternalIdentifier>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ExternalIdentifier::class.java), emptySet(),
      "externalIds")

  public override fun fromJson(reader: JsonReader): DevicePutRequest? {
    var externalIds: List<ExternalIdentifier>? = null
    reader.beginObject()
    while (reader.hasNext())  {
      when (reader.selectName(options)) {
        0 -> externalIds = externalIdsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("externalIds",
            "external_ids", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DevicePutRequest(
        externalIds = externalIds ?: throw Util.missingProperty("externalIds", "external_ids",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DevicePutRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("external_ids")
    externalIdsAdapter.toJson(writer, value_.externalIds)
    writer.endObject()
  }
}
