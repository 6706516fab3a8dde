/*
 * Converts SingleRfv objects to and from JSON with Moshi, mapping snake_case and single-letter
 * keys such as "r", "f" and "v" onto the model's properties. Reading collects each key into a
 * local nullable, hands nested values to per-type adapters resolved once at construction, then
 * builds the object. It uses the primary constructor when version and platform were both read,
 * otherwise a reflective defaults constructor cached in a volatile field. Writing emits all
 * thirteen keys in one fixed order and rejects a null top-level value.
 */
package com.mirivan.api.model

import com.mirivan.api.request.ExternalIdentifier
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SingleRfvJsonAdapter(moshi: Moshi) : JsonAdapter<SingleRfv>() {

  /**
   * The position of each name here is the index selectName returns in fromJson, so inserting or
   * reordering a name shifts every numbered branch there, and the branches must change in step.
   */
  @JvmField
  val options: JsonReader.Options = JsonReader.Options.of("version",
      "platform", "developer_label", "metric_name", "screen_controller_names", "timestamp", "r",
      "f", "v", "device_id", "type", "app_env", "external_identifier")

  /**
   * One String adapter serves version, platform, metric_name, device_id and app_env.
   */
  @JvmField
  val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "version")

  /**
   * Shared by developer_label, screen_controller_names and timestamp.
   */
  @JvmField
  val stringListAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "developerLabel")

  @JvmField
  val recencyAdapter: JsonAdapter<Recency> = moshi.adapter(Recency::class.java, emptySet(),
      "recency")

  @JvmField
  val frequencyAdapter: JsonAdapter<Frequency> = moshi.adapter(Frequency::class.java,
      emptySet(), "frequency")

  @JvmField
  val longListAdapter: JsonAdapter<List<Long>> = moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType), emptySet(), "volume")

  @JvmField
  val rfvTypeAdapter: JsonAdapter<MetricKind> = moshi.adapter(MetricKind::class.java, emptySet(), "type")

  @JvmField
  val externalIdentifierListAdapter: JsonAdapter<List<ExternalIdentifier>> = moshi.adapter(Types.newParameterizedType(List::class.java, ExternalIdentifier::class.java), emptySet(), "externalIds")

  /**
   * Filled on the first read that lacks version or platform and reused after that. Volatile makes
   * the cached value visible across threads, and a race only repeats the lookup.
   */
  @Volatile
  @JvmField
  var constructor: Constructor<SingleRfv>? = null

  override fun fromJson(reader: JsonReader): SingleRfv {
    var version: String? = null
    var platform: String? = null
    var developerLabel: List<String>? = null
    var metricName: String? = null
    var screenNames: List<String>? = null
    var timestamp: List<String>? = null
    var recency: Recency? = null
    var frequency: Frequency? = null
    var volume: List<Long>? = null
    var deviceId: String? = null
    var type: MetricKind? = null
    var appEnv: String? = null
    var externalIdentifier: List<ExternalIdentifier>? = null

    // Bits 0 and 1 are cleared once version and platform are read; otherwise their defaults apply
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a key not listed there.
      when (reader.selectName(options)) {
        0 -> {
          version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
              "version", reader)
          // Starting from -1 (all bits set), reading both version and platform gives -1 and not 1
          // and not 2, which equals -4, the value tested after the loop.
          mask0 = mask0 and 1.inv()
        }

        1 -> {
          platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
              "platform", reader)
          mask0 = mask0 and 2.inv()
        }

        2 -> {
          // An explicit JSON null throws unexpectedNull here, while a key that is missing entirely
          // throws missingProperty only after the whole object is read.
          val tempDeveloperLabel: List<String>? =
              stringListAdapter.fromJson(reader)
          developerLabel = tempDeveloperLabel
              ?: throw Util.unexpectedNull("developerLabel", "developer_label", reader)
        }

        3 -> {
          metricName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("metricName",
              "metric_name", reader)
        }

        4 -> {
          screenNames = stringListAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "screenNames", "screen_controller_names", reader)
        }

        5 -> {
          timestamp = stringListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamps",
              "timestamp", reader)
        }

        6 -> {
          recency = recencyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recency", "r",
              reader)
        }

        7 -> {
          frequency = frequencyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("frequency",
              "f", reader)
        }

        8 -> {
          volume = longListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("volume", "v",
              reader)
        }

        9 -> {
          deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "device_id", reader)
        }

        10 -> {
          type = rfvTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        }

        11 -> {
          appEnv = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appEnvironment",
              "app_env", reader)
        }

        12 -> {
          // This is the only key that accepts an explicit null, and it stays null when absent.
          externalIdentifier = externalIdentifierListAdapter.fromJson(reader)
        }

        -1 -> {
          // Both the name and its value are skipped so the reader stays aligned on the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -4 means bits 0 and 1 were both cleared. A bit is cleared only after a non-null assignment,
    // so the casts to String cannot fail.
    if (mask0 == -4) {
      return SingleRfv(version as String, platform as String,
          developerLabel ?: throw Util.missingProperty("developerLabel", "developer_label", reader),
          metricName ?: throw Util.missingProperty("metricName", "metric_name", reader),
          screenNames ?: throw Util.missingProperty("screenNames", "screen_controller_names", reader),
          timestamp ?: throw Util.missingProperty("timestamps", "timestamp", reader),
          recency ?: throw Util.missingProperty("recency", "r", reader),
          frequency ?: throw Util.missingProperty("frequency", "f", reader),
          volume ?: throw Util.missingProperty("volume", "v", reader),
          deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
          type ?: throw Util.missingProperty("type", "type", reader),
          appEnv ?: throw Util.missingProperty("appEnvironment", "app_env", reader),
          externalIdentifier)
    } else {
      // At least one of version and platform is missing. This constructor takes the thirteen
      // values plus an int mask and a marker, and each set bit asks it to use the parameter's
      // default. For example, with only platform present the mask is -3, so bit 0 stays set and
      // version takes its default.
      val localConstructor: Constructor<SingleRfv> = this.constructor
          ?: SingleRfv::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              List::class.java, String::class.java, List::class.java, List::class.java,
              Recency::class.java, Frequency::class.java, List::class.java, String::class.java,
              MetricKind::class.java,
              String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructor = it }
      // A missing version or platform is passed as null with its mask bit set. Every other
      // required property is still checked here, and the trailing null fills the marker parameter.
      return localConstructor.newInstance(version, platform,
          developerLabel ?: throw Util.missingProperty("developerLabel", "developer_label", reader),
          metricName ?: throw Util.missingProperty("metricName", "metric_name", reader),
          screenNames ?: throw Util.missingProperty("screenNames", "screen_controller_names", reader),
          timestamp ?: throw Util.missingProperty("timestamps", "timestamp", reader),
          recency ?: throw Util.missingProperty("recency", "r", reader),
          frequency ?: throw Util.missingProperty("frequency", "f", reader),
          volume ?: throw Util.missingProperty("volume", "v", reader),
          deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
          type ?: throw Util.missingProperty("type", "type", reader),
          appEnv ?: throw Util.missingProperty("appEnvironment", "app_env", reader),
          externalIdentifier, mask0, null)
    }
  }

  /**
   * Writes every property under the same key names that fromJson reads, so an output can be read
   * back by this adapter.
   */
  override fun toJson(writer: JsonWriter, value: SingleRfv?) {
    if (value == null) {
      // A null top-level value is rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("version")
    stringAdapter.toJson(writer, value.version)

    writer.name("platform")
    stringAdapter.toJson(writer, value.platform)

    writer.name("developer_label")
    stringListAdapter.toJson(writer, value.developerLabel)

    writer.name("metric_name")
    stringAdapter.toJson(writer, value.metricName)

    writer.name("screen_controller_names")
    stringListAdapter.toJson(writer, value.screenNames)

    writer.name("timestamp")
    // The key is singular while the property is timestamps, matching the name used in fromJson's
    // errors.
    stringListAdapter.toJson(writer, value.timestamps)

    writer.name("r")
    recencyAdapter.toJson(writer, value.recency)

    writer.name("f")
    frequencyAdapter.toJson(writer, value.frequency)

    writer.name("v")
    longListAdapter.toJson(writer, value.volume)

    writer.name("device_id")
    stringAdapter.toJson(writer, value.deviceId)

    writer.name("type")
    rfvTypeAdapter.toJson(writer, value.type)

    writer.name("app_env")
    // app_env maps to the property appEnvironment.
    stringAdapter.toJson(writer, value.appEnvironment)

    writer.name("external_identifier")
    // external_identifier maps to the property externalIds.
    externalIdentifierListAdapter.toJson(writer, value.externalIds)

    writer.endObject()
  }

  override fun toString(): String {
    // The capacity 31 equals the length of the result: 21 characters for the prefix, 9 for the
    // class name and 1 for the closing parenthesis.
    return buildString(31) {
      append("GeneratedJsonAdapter(").append("SingleRfv").append(')')
    }
  }
}
