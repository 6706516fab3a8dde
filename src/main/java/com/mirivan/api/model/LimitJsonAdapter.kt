/*
 * Reads and writes Limit as a JSON object with "entity" and "interval" and skips unknown keys. The
 * entity may be absent or null, while the interval must be present and non-null.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class LimitJsonAdapter(moshi: Moshi) : JsonAdapter<Limit>() {
  private val options: JsonReader.Options = JsonReader.Options.of("entity", "interval")

  private val nullableTimePeriodAdapter: JsonAdapter<TimePeriod?> =
      moshi.adapter(TimePeriod::class.java, emptySet(), "entity")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "interval")

  override fun toString(): String = "GeneratedJsonAdapter(Limit)"

  override fun fromJson(reader: JsonReader): Limit {
    reader.beginObject()
    var entity: TimePeriod? = null
    var interval: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null and a missing key both leave entity null, and a repeated key keeps its last
        // value.
        0 -> entity = nullableTimePeriodAdapter.fromJson(reader)
        // An explicit null interval fails at once, naming the JSON key and the reader's path.
        1 -> interval = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interval",
            "interval", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This check runs only after endObject, so a missing interval is reported once the whole
    // object has been consumed.
    return Limit(
        entity = entity,
        interval = interval ?: throw Util.missingProperty("interval", "interval", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Limit?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("entity")
    // A null entity goes through the adapter and is written as a JSON null.
    nullableTimePeriodAdapter.toJson(writer, value.entity)
    writer.name("interval")
    stringAdapter.toJson(writer, value.interval)
    writer.endObject()
  }
}
