/*
 * Converts Frequency objects to and from JSON objects keyed "sum", "avg" and "version". fromJson
 * walks the keys once and stores each value in a local. For each defaulted parameter it sees, it
 * clears a bit in mask0. It then calls the direct constructor when both defaulted keys arrived, or
 * otherwise a reflected constructor that fills in defaults, cached in constructorRef. toJson
 * writes the three keys in a fixed order through the same element adapters.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FrequencyJsonAdapter(moshi: Moshi) : JsonAdapter<Frequency>() {
  /**
   * Positions here are the indexes selectName returns, so the branches 0, 1 and 2 in fromJson must
   * stay in this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sum", "avg", "version")

  private val nullableListOfListOfLongAdapter: JsonAdapter<List<List<Long>>?> = moshi.adapter<List<List<Long>>?>(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java, Long::class.javaObjectType)), emptySet(), "sum")

  private val listOfListOfLongAdapter: JsonAdapter<List<List<Long>>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java,
      Long::class.javaObjectType)), emptySet(), "average")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "version")

  /**
   * Volatile so that a constructor looked up on one thread is seen by others; if two threads race,
   * the lookup only runs twice and the later assignment wins.
   */
  @Volatile
  private var constructorRef: Constructor<Frequency>? = null

  override fun toString(): String = "GeneratedJsonAdapter(Frequency)"

  override fun fromJson(reader: JsonReader): Frequency {
    reader.beginObject()
    var sum: List<List<Long>>? = null
    var average: List<List<Long>>? = null
    var version: String? = null
    // A cleared bit marks a defaulted parameter that was read: bit 1 = average, bit 2 = version.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for sum fails here, while a missing sum fails after the loop with
        // missingProperty.
        0 -> sum = nullableListOfListOfLongAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sum", "sum", reader)
        1 -> {
          average = listOfListOfLongAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
              "version", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 1 and 2 from -1 gives binary ...11111001, which is -7. For example, JSON
    // holding only "sum" leaves mask0 at -1 and takes the reflective path.
    if (mask0 == -7) {
      // All defaulted parameters were present.
      return Frequency(
          sum = sum ?: throw Util.missingProperty("sum", "sum", reader),
          average = average,
          version = version as String
      )
    } else {
      // The synthetic constructor fills in defaults for the parameters still flagged in the mask.
      val localConstructor: Constructor<Frequency> = this.constructorRef
          ?: Frequency::class.java.getDeclaredConstructor(List::class.java, List::class.java,
              String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The trailing null fills the marker parameter, and mask0 tells the constructor which
      // arguments to replace with their defaults.
      return localConstructor.newInstance(
          sum ?: throw Util.missingProperty("sum", "sum", reader),
          average,
          version,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: Frequency?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sum")
    nullableListOfListOfLongAdapter.toJson(writer, value.sum)
    writer.name("avg")
    listOfListOfLongAdapter.toJson(writer, value.average)
    writer.name("version")
    stringAdapter.toJson(writer, value.version)
    writer.endObject()
  }
}
