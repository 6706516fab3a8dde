/*
 * Converts Rules to and from a JSON object with "display" and "limit" keys, each delegated to its
 * own Moshi adapter built once in the constructor. Unlike a required field, a missing key never
 * fails the read: the field simply stays null. Writing emits both names every time, passing each
 * value, null included, to its nested adapter.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class RulesJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Rules>() {
  private val options: JsonReader.Options = JsonReader.Options.of("display", "limit")

  private val displayAdapter: JsonAdapter<Display> = moshi.adapter(Display::class.java, emptySet(),
      "display")

  private val limitAdapter: JsonAdapter<Limit> = moshi.adapter(Limit::class.java, emptySet(),
      "limit")

  override fun toString(): String {
    return "GeneratedJsonAdapter(" + "Rules" + ")"
  }

  override fun fromJson(reader: JsonReader): Rules {
    var display: Display? = null
    var limit: Limit? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null or an absent key leaves display null. With duplicate keys, the last one
        // wins.
        0 -> display = displayAdapter.fromJson(reader)
        1 -> limit = limitAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Rules(
      display = display,
      limit = limit
    )
  }

  override fun toJson(writer: JsonWriter, value_: Rules?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("display")
    displayAdapter.toJson(writer, value_.display)
    writer.name("limit")
    limitAdapter.toJson(writer, value_.limit)
    writer.endObject()
  }
}
