/*
 * Converts RfvData to and from a JSON object whose only recognised key is "data". The list of
 * SingleRfv is delegated to an adapter that Moshi builds once, in the constructor. Reading keeps
 * the "data" value and skips every other name, then builds RfvData.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class RfvDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RfvData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val dataAdapter: JsonAdapter<List<SingleRfv>> =
    moshi.adapter(Types.newParameterizedType(List::class.java, SingleRfv::class.java),
                  emptySet(), "data")

  override fun toString(): String {
    return "GeneratedJsonAdapter(" + "RfvData" + ")"
  }

  override fun fromJson(reader: JsonReader): RfvData? {
    var data: List<SingleRfv>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for "data" fails here at once. A repeated key overwrites the earlier value,
        // so the last one wins.
        0 -> data = dataAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("data_", "data", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If "data" never appeared, data is still null and missingProperty is thrown.
    return RfvData(
      data = data ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: RfvData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}
