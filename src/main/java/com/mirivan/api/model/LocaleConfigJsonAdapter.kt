/*
 * Converts LocaleConfig to and from a JSON object of seven string entries, all optional. fromJson
 * reads keys in any order into locals, ignores unknown ones, and builds the object directly
 * because no field is required or defaulted. toJson writes every key in declaration order.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class LocaleConfigJsonAdapter(moshi: Moshi) : JsonAdapter<LocaleConfig>() {
  /**
   * Each key's position is the index selectName returns, and it must match the branch numbers 0 to
   * 6 in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("close_button_text",
      "sign_in_button_text", "restore_purchase_button_text",
      "purchase_terms_prefix_hint_text_to_speech", "purchase_button_hint_text_to_speech", "show_terms_button_text",
      "hide_terms_button_text")

  /**
   * One nullable String adapter serves all seven fields, so a JSON null for any key gives a null
   * property rather than an error.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "closeButtonText")

  override fun toString(): String = "GeneratedJsonAdapter(LocaleConfig)"

  override fun fromJson(reader: JsonReader): LocaleConfig {
    reader.beginObject()
    var closeButtonText: String? = null
    var signInButtonText: String? = null
    var restorePurchaseButtonText: String? = null
    var purchaseTermsPrefixHintTextToSpeech: String? = null
    var purchaseButtonHintTextToSpeech: String? = null
    var showTermsButtonText: String? = null
    var hideTermsButtonText: String? = null
    // Keys never seen stay null, and a key given twice keeps its last value.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> closeButtonText = stringAdapter.fromJson(reader)
        1 -> signInButtonText = stringAdapter.fromJson(reader)
        2 -> restorePurchaseButtonText = stringAdapter.fromJson(reader)
        3 -> purchaseTermsPrefixHintTextToSpeech = stringAdapter.fromJson(reader)
        4 -> purchaseButtonHintTextToSpeech = stringAdapter.fromJson(reader)
        5 -> showTermsButtonText = stringAdapter.fromJson(reader)
        6 -> hideTermsButtonText = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including nested objects or arrays, which keeps
          // the reader aligned for the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No presence checks are needed because every constructor parameter accepts null.
    return LocaleConfig(
        closeButtonText = closeButtonText,
        signInButtonText = signInButtonText,
        restorePurchaseButtonText = restorePurchaseButtonText,
        purchaseTermsPrefixHintTextToSpeech = purchaseTermsPrefixHintTextToSpeech,
        purchaseButtonHintTextToSpeech = purchaseButtonHintTextToSpeech,
        showTermsButtonText = showTermsButtonText,
        hideTermsButtonText = hideTermsButtonText
    )
  }

  /**
   * Null properties are written as JSON nulls, and Moshi's writer then drops those keys unless
   * serializeNulls is enabled.
   */
  override fun toJson(writer: JsonWriter, value: LocaleConfig?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("close_button_text")
    stringAdapter.toJson(writer, value.closeButtonText)
    writer.name("sign_in_button_text")
    stringAdapter.toJson(writer, value.signInButtonText)
    writer.name("restore_purchase_button_text")
    stringAdapter.toJson(writer, value.restorePurchaseButtonText)
    writer.name("purchase_terms_prefix_hint_text_to_speech")
    stringAdapter.toJson(writer, value.purchaseTermsPrefixHintTextToSpeech)
    writer.name("purchase_button_hint_text_to_speech")
    stringAdapter.toJson(writer, value.purchaseButtonHintTextToSpeech)
    writer.name("show_terms_button_text")
    stringAdapter.toJson(writer, value.showTermsButtonText)
    writer.name("hide_terms_button_text")
    stringAdapter.toJson(writer, value.hideTermsButtonText)
    writer.endObject()
  }
}
