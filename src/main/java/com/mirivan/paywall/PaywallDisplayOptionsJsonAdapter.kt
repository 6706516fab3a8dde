/*
 * Converts PaywallDisplayOptions to and from JSON objects with Moshi, mapping each snake_case key
 * to one constructor parameter. fromJson reads keys in any order into nullable locals, then builds
 * the object, throwing if any of the seven keys is absent. toJson writes all seven keys in a fixed
 * order. Both directions share the two value adapters fetched once from the Moshi instance at
 * construction.
 */
package com.mirivan.paywall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class PaywallDisplayOptionsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PaywallDisplayOptions>() {
  /**
   * selectName returns the index of a key in this list, so the when branches 0 to 6 in fromJson
   * depend on this exact order; reordering keys means renumbering the branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("allow_closing",
      "restore_control", "sign_in_control", "use_bottom_overlay", "scrollable_region_size",
      "show_nami_purchase_success_message", "skus_in_scrollable_region")

  /**
   * One adapter is reused for all six boolean fields; the name argument only labels the lookup.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "allowClosing")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "scrollableRegionSize")

  /**
   * The capacity 43 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(",
   * 21 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("PaywallDisplayOptions").append(')')
   }

  override fun fromJson(reader: JsonReader): PaywallDisplayOptions {
    // Locals start null so that, after the object ends, an absent key can be told apart from one
    // that was read; a duplicate key simply overwrites the earlier value.
    var allowClosing: Boolean? = null
    var restoreControl: Boolean? = null
    var signInControl: Boolean? = null
    var useBottomOverlay: Boolean? = null
    var scrollableRegionSize: String? = null
    var shouldShowNamiPurchaseSuccessMessage: Boolean? = null
    var showSkusInScrollableRegion: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws unexpectedNull at once, which differs from the
        // missingProperty error raised later for a key that never appears.
        0 -> allowClosing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("allowClosing",
            "allow_closing", reader)
        1 -> restoreControl = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restoreControl",
            "restore_control", reader)
        2 -> signInControl = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signInControl",
            "sign_in_control", reader)
        3 -> useBottomOverlay = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("useBottomOverlay",
            "use_bottom_overlay", reader)
        4 -> scrollableRegionSize = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scrollableRegionSize",
            "scrollable_region_size", reader)
        5 -> shouldShowNamiPurchaseSuccessMessage = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("shouldShowNamiPurchaseSuccessMessage", "show_nami_purchase_success_message", reader)
        6 -> showSkusInScrollableRegion = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("showSkusInScrollableRegion", "skus_in_scrollable_region", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both calls are needed: skipping only the name would leave its value to be read as the
          // next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked in order, so input holding only {"allow_closing": true} fails with
    // missingProperty for restoreControl, the first absent one.
    return PaywallDisplayOptions(
        allowClosing = allowClosing ?: throw Util.missingProperty("allowClosing", "allow_closing",
            reader),
        restoreControl = restoreControl ?: throw Util.missingProperty("restoreControl",
            "restore_control", reader),
        signInControl = signInControl ?: throw Util.missingProperty("signInControl",
            "sign_in_control", reader),
        useBottomOverlay = useBottomOverlay ?: throw Util.missingProperty("useBottomOverlay",
            "use_bottom_overlay", reader),
        scrollableRegionSize = scrollableRegionSize ?: throw Util.missingProperty("scrollableRegionSize",
            "scrollable_region_size", reader),
        shouldShowNamiPurchaseSuccessMessage =
        shouldShowNamiPurchaseSuccessMessage ?: throw Util.missingProperty("shouldShowNamiPurchaseSuccessMessage", "show_nami_purchase_success_message", reader),
        showSkusInScrollableRegion = showSkusInScrollableRegion ?: throw Util.missingProperty("showSkusInScrollableRegion", "skus_in_scrollable_region", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PaywallDisplayOptions?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is always written, in the same order as the read options, so the output parses
    // back through fromJson without a missing property.
    writer.beginObject()
    writer.name("allow_closing")
    booleanAdapter.toJson(writer, value_.allowClosing)
    writer.name("restore_control")
    booleanAdapter.toJson(writer, value_.restoreControl)
    writer.name("sign_in_control")
    booleanAdapter.toJson(writer, value_.signInControl)
    writer.name("use_bottom_overlay")
    booleanAdapter.toJson(writer, value_.useBottomOverlay)
    writer.name("scrollable_region_size")
    stringAdapter.toJson(writer, value_.scrollableRegionSize)
    writer.name("show_nami_purchase_success_message")
    booleanAdapter.toJson(writer, value_.shouldShowNamiPurchaseSuccessMessage)
    writer.name("skus_in_scrollable_region")
    booleanAdapter.toJson(writer, value_.showSkusInScrollableRegion)
    writer.endObject()
  }
}
