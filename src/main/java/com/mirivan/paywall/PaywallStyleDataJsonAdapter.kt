/*
 * Converts between JSON objects and PaywallStyleData values through Moshi's streaming reader and
 * writer, mapping 36 snake_case keys to 22 String and 14 Float properties. On read, each key is
 * matched against a precomputed options table and its value is routed through one of two shared
 * delegate adapters into a nullable local. The object is built only after the closing brace is
 * consumed and every local has been set. On write, the same 36 keys go out in the same order
 * through the same delegates. The options table, the when branches, the constructor arguments and
 * the written names must stay in step, and the adapter's own fields are set once at construction.
 */
package com.mirivan.paywall

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ```
 * GeneratedJsonAdapter(PaywallStyleData)
 * ```
 */
@Suppress(
    "unused", "LocalVariableName", "RegExpRedundantEscape",
    "RegExpUnnecessaryNonCapturingGroup", "RegExpSimplifiable",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "DEPRECATION"
)
/**
 * The Moshi instance is used only to look up the two delegate adapters in the field initializers
 * and is not kept as a property.
 */
internal class PaywallStyleDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PaywallStyleData>() {
    /**
     * Lookup table for selectName. The position of each name is the number the when in fromJson
     * tests, so "id" is 0, "terms_link_color" is 10 and "featured_skus_button_text_color" is 35.
     * Inserting or reordering a name here without renumbering the branches sends values into the
     * wrong local. A new key also needs a branch, a constructor argument and a write in toJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "body_font_size",
            "body_text_color", "title_font_size", "background_color", "sku_button_color",
            "sku_button_text_color", "sku_sub_display_text_color",
            "sku_sub_display_text_shadow_color", "sku_sub_display_text_shadow_radius",
            "terms_link_color", "title_text_color", "body_shadow_color", "body_shadow_radius",
            "title_shadow_color", "title_shadow_radius", "bottom_overlay_color",
            "bottom_overlay_corner_radius", "close_button_font_size", "close_button_text_color",
            "close_button_shadow_color", "close_button_shadow_radius", "signin_button_font_size",
            "signin_button_text_color", "signin_button_shadow_color", "signin_button_shadow_radius",
            "purchase_terms_font_size", "purchase_terms_text_color", "purchase_terms_shadow_color",
            "purchase_terms_shadow_radius", "restore_button_font_size", "restore_button_text_color",
            "restore_button_shadow_color", "restore_button_shadow_radius",
            "featured_skus_button_color", "featured_skus_button_text_color")

    /**
     * This String adapter is looked up once and serves all 22 String-typed properties, not only
     * id.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    /**
     * This Float adapter likewise serves all 14 Float-typed properties, not only bodyFontSize.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
            "bodyFontSize")

    /**
     * The capacity 38 is the exact length of the result: 21 characters for
     * "GeneratedJsonAdapter(", 16 for "PaywallStyleData" and 1 for the closing parenthesis, so the
     * builder never has to grow.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("PaywallStyleData").append(')') }

    /**
     * Reads one JSON object and either returns a fully populated PaywallStyleData or throws, so a
     * partial object is never returned. Keys may arrive in any order and unknown keys are ignored.
     * A JSON null for a known key fails as soon as it is read, while a key that never appears
     * fails only after the whole object has been consumed.
     */
    override fun fromJson(reader: JsonReader): PaywallStyleData {
        // Each local starts as null to mean "not seen yet". Because null results from the
        // delegates are rejected as they are read, a null left here at the end can only mean the
        // key was absent.
        var id: String? = null
        var bodyFontSize: Float? = null
        var bodyTextColor: String? = null
        var titleFontSize: Float? = null
        var backgroundColor: String? = null
        var skuButtonColor: String? = null
        var skuButtonTextColor: String? = null
        var skuSubDisplayTextColor: String? = null
        var skuSubDisplayTextShadowColor: String? = null
        var skuSubDisplayTextShadowRadius: Float? = null
        var termsLinkColor: String? = null
        var titleTextColor: String? = null
        var bodyShadowColor: String? = null
        var bodyShadowRadius: Float? = null
        var titleShadowColor: String? = null
        var titleShadowRadius: Float? = null
        var bottomOverlayColor: String? = null
        var bottomOverlayCornerRadius: Float? = null
        var closeButtonFontSize: Float? = null
        var closeButtonTextColor: String? = null
        var closeButtonShadowColor: String? = null
        var closeButtonShadowRadius: Float? = null
        var signInButtonFontSize: Float? = null
        var signInButtonTextColor: String? = null
        var signInButtonShadowColor: String? = null
        var signInButtonShadowRadius: Float? = null
        var purchaseTermsFontSize: Float? = null
        var purchaseTermsTextColor: String? = null
        var purchaseTermsShadowColor: String? = null
        var purchaseTermsShadowRadius: Float? = null
        var restoreButtonFontSize: Float? = null
        var restoreButtonTextColor: String? = null
        var restoreButtonShadowColor: String? = null
        var restoreButtonShadowRadius: Float? = null
        var featuredSkuButtonColor: String? = null
        var featuredSkuButtonTextColor: String? = null
        // beginObject fails unless the next token opens an object, so a top-level array, string or
        // JSON null is rejected here rather than treated as an empty style.
        reader.beginObject()
        // hasNext becomes false at the closing brace. An empty object {} skips the loop entirely
        // and then fails on the first missing property, id.
        while (reader.hasNext()) {
            // selectName consumes the key and returns its index in options when it matches, or -1
            // when it does not. If a key appears twice, the later value wins, since each branch
            // simply reassigns its local.
            when (reader.selectName(options)) {
                // The value is read with the delegate that matches the property type. A JSON null
                // yields null, and the elvis turns that into an exception naming both the Kotlin
                // property and the JSON key along with the reader's current path.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                // Branch numbers follow the options positions exactly: 1 is body_font_size, so its
                // value goes to bodyFontSize through the Float delegate, while 2 is
                // body_text_color and uses the String delegate.
                1 -> bodyFontSize = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bodyFontSize", "body_font_size", reader)
                2 -> bodyTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bodyTextColor", "body_text_color", reader)
                3 -> titleFontSize = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("titleFontSize", "title_font_size", reader)
                4 -> backgroundColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("backgroundColor", "background_color", reader)
                5 -> skuButtonColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skuButtonColor", "sku_button_color", reader)
                6 -> skuButtonTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skuButtonTextColor", "sku_button_text_color", reader)
                7 -> skuSubDisplayTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skuSubDisplayTextColor", "sku_sub_display_text_color", reader)
                8 -> skuSubDisplayTextShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skuSubDisplayTextShadowColor", "sku_sub_display_text_shadow_color", reader)
                // Index 9 is the only Float among the three sku_sub_display keys; 7 and 8 use the
                // String delegate. The delegate is chosen by the property's type, not by the key's
                // prefix.
                9 -> skuSubDisplayTextShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("skuSubDisplayTextShadowRadius", "sku_sub_display_text_shadow_radius", reader)
                10 -> termsLinkColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("termsLinkColor", "terms_link_color", reader)
                11 -> titleTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("titleTextColor", "title_text_color", reader)
                12 -> bodyShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bodyShadowColor", "body_shadow_color", reader)
                13 -> bodyShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bodyShadowRadius", "body_shadow_radius", reader)
                14 -> titleShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("titleShadowColor", "title_shadow_color", reader)
                15 -> titleShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("titleShadowRadius", "title_shadow_radius", reader)
                16 -> bottomOverlayColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bottomOverlayColor", "bottom_overlay_color", reader)
                17 -> bottomOverlayCornerRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bottomOverlayCornerRadius", "bottom_overlay_corner_radius", reader)
                18 -> closeButtonFontSize = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closeButtonFontSize", "close_button_font_size", reader)
                19 -> closeButtonTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closeButtonTextColor", "close_button_text_color", reader)
                20 -> closeButtonShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closeButtonShadowColor", "close_button_shadow_color", reader)
                21 -> closeButtonShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closeButtonShadowRadius", "close_button_shadow_radius", reader)
                22 -> signInButtonFontSize = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signInButtonFontSize", "signin_button_font_size", reader)
                23 -> signInButtonTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signInButtonTextColor", "signin_button_text_color", reader)
                24 -> signInButtonShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signInButtonShadowColor", "signin_button_shadow_color", reader)
                25 -> signInButtonShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signInButtonShadowRadius", "signin_button_shadow_radius", reader)
                26 -> purchaseTermsFontSize = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purchaseTermsFontSize", "purchase_terms_font_size", reader)
                27 -> purchaseTermsTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purchaseTermsTextColor", "purchase_terms_text_color", reader)
                28 -> purchaseTermsShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purchaseTermsShadowColor", "purchase_terms_shadow_color", reader)
                29 -> purchaseTermsShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purchaseTermsShadowRadius", "purchase_terms_shadow_radius", reader)
                30 -> restoreButtonFontSize = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restoreButtonFontSize", "restore_button_font_size", reader)
                31 -> restoreButtonTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restoreButtonTextColor", "restore_button_text_color", reader)
                32 -> restoreButtonShadowColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restoreButtonShadowColor", "restore_button_shadow_color", reader)
                33 -> restoreButtonShadowRadius = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("restoreButtonShadowRadius", "restore_button_shadow_radius", reader)
                // The JSON keys here are spelled featured_skus while the properties are spelled
                // featuredSkuButton. Both spellings are passed so an error names each, and
                // changing one side means editing only that side's strings.
                34 -> featuredSkuButtonColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("featuredSkuButtonColor", "featured_skus_button_color", reader)
                35 -> featuredSkuButtonTextColor = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("featuredSkuButtonTextColor", "featured_skus_button_text_color", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name unread, so skipName has to run before
                    // skipValue. Together they discard the unknown key and its whole value,
                    // including any nested object or array, so extra fields do not stop parsing.
                    reader.skipValue()
                }
            }
        }
        // endObject consumes the closing brace, leaving the reader just past this object so a
        // caller reading an enclosing array or object can continue.
        reader.endObject()
        // Arguments are evaluated in the order written, so the first absent key in this list is
        // the one reported. For example, input holding only "id" fails naming bodyFontSize and
        // body_font_size, even though every other key is missing too.
        return PaywallStyleData(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            bodyFontSize = bodyFontSize ?: throw Util.missingProperty("bodyFontSize", "body_font_size", reader),
            bodyTextColor = bodyTextColor ?: throw Util.missingProperty("bodyTextColor", "body_text_color", reader),
            titleFontSize = titleFontSize ?: throw Util.missingProperty("titleFontSize", "title_font_size", reader),
            backgroundColor = backgroundColor ?: throw Util.missingProperty("backgroundColor", "background_color", reader),
            skuButtonColor = skuButtonColor ?: throw Util.missingProperty("skuButtonColor", "sku_button_color", reader),
            skuButtonTextColor = skuButtonTextColor ?: throw Util.missingProperty("skuButtonTextColor", "sku_button_text_color", reader),
            skuSubDisplayTextColor = skuSubDisplayTextColor ?: throw Util.missingProperty("skuSubDisplayTextColor", "sku_sub_display_text_color", reader),
            skuSubDisplayTextShadowColor = skuSubDisplayTextShadowColor ?: throw Util.missingProperty("skuSubDisplayTextShadowColor", "sku_sub_display_text_shadow_color", reader),
            skuSubDisplayTextShadowRadius = skuSubDisplayTextShadowRadius ?: throw Util.missingProperty("skuSubDisplayTextShadowRadius", "sku_sub_display_text_shadow_radius", reader),
            termsLinkColor = termsLinkColor ?: throw Util.missingProperty("termsLinkColor", "terms_link_color", reader),
            titleTextColor = titleTextColor ?: throw Util.missingProperty("titleTextColor", "title_text_color", reader),
            bodyShadowColor = bodyShadowColor ?: throw Util.missingProperty("bodyShadowColor", "body_shadow_color", reader),
            bodyShadowRadius = bodyShadowRadius ?: throw Util.missingProperty("bodyShadowRadius", "body_shadow_radius", reader),
            titleShadowColor = titleShadowColor ?: throw Util.missingProperty("titleShadowColor", "title_shadow_color", reader),
            titleShadowRadius = titleShadowRadius ?: throw Util.missingProperty("titleShadowRadius", "title_shadow_radius", reader),
            bottomOverlayColor = bottomOverlayColor ?: throw Util.missingProperty("bottomOverlayColor", "bottom_overlay_color", reader),
            bottomOverlayCornerRadius = bottomOverlayCornerRadius ?: throw Util.missingProperty("bottomOverlayCornerRadius", "bottom_overlay_corner_radius", reader),
            closeButtonFontSize = closeButtonFontSize ?: throw Util.missingProperty("closeButtonFontSize", "close_button_font_size", reader),
            closeButtonTextColor = closeButtonTextColor ?: throw Util.missingProperty("closeButtonTextColor", "close_button_text_color", reader),
            closeButtonShadowColor = closeButtonShadowColor ?: throw Util.missingProperty("closeButtonShadowColor", "close_button_shadow_color", reader),
            closeButtonShadowRadius = closeButtonShadowRadius ?: throw Util.missingProperty("closeButtonShadowRadius", "close_button_shadow_radius", reader),
            signInButtonFontSize = signInButtonFontSize ?: throw Util.missingProperty("signInButtonFontSize", "signin_button_font_size", reader),
            signInButtonTextColor = signInButtonTextColor ?: throw Util.missingProperty("signInButtonTextColor", "signin_button_text_color", reader),
            signInButtonShadowColor = signInButtonShadowColor ?: throw Util.missingProperty("signInButtonShadowColor", "signin_button_shadow_color", reader),
            signInButtonShadowRadius = signInButtonShadowRadius ?: throw Util.missingProperty("signInButtonShadowRadius", "signin_button_shadow_radius", reader),
            purchaseTermsFontSize = purchaseTermsFontSize ?: throw Util.missingProperty("purchaseTermsFontSize", "purchase_terms_font_size", reader),
            purchaseTermsTextColor = purchaseTermsTextColor ?: throw Util.missingProperty("purchaseTermsTextColor", "purchase_terms_text_color", reader),
            purchaseTermsShadowColor = purchaseTermsShadowColor ?: throw Util.missingProperty("purchaseTermsShadowColor", "purchase_terms_shadow_color", reader),
            purchaseTermsShadowRadius = purchaseTermsShadowRadius ?: throw Util.missingProperty("purchaseTermsShadowRadius", "purchase_terms_shadow_radius", reader),
            restoreButtonFontSize = restoreButtonFontSize ?: throw Util.missingProperty("restoreButtonFontSize", "restore_button_font_size", reader),
            restoreButtonTextColor = restoreButtonTextColor ?: throw Util.missingProperty("restoreButtonTextColor", "restore_button_text_color", reader),
            restoreButtonShadowColor = restoreButtonShadowColor ?: throw Util.missingProperty("restoreButtonShadowColor", "restore_button_shadow_color", reader),
            restoreButtonShadowRadius = restoreButtonShadowRadius ?: throw Util.missingProperty("restoreButtonShadowRadius", "restore_button_shadow_radius", reader),
            featuredSkuButtonColor = featuredSkuButtonColor ?: throw Util.missingProperty("featuredSkuButtonColor", "featured_skus_button_color", reader),
            featuredSkuButtonTextColor = featuredSkuButtonTextColor ?: throw Util.missingProperty("featuredSkuButtonTextColor", "featured_skus_button_text_color", reader)
        )
    }

    /**
     * Writes every property as a key/value pair in the same order as options, so output read back
     * by fromJson contains all 36 keys. A null value is refused because this adapter is
     * non-nullable; callers that need to write null must wrap it with nullSafe(), as the message
     * says.
     */
    override fun toJson(writer: JsonWriter, value_: PaywallStyleData?) {
        // The null check runs before beginObject, so a null input leaves the writer untouched
        // instead of holding an unfinished object.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Each name call must be followed by exactly one value write. These key literals repeat
        // those in options and must match them character for character; otherwise fromJson skips
        // the key as unknown and then reports it missing.
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("body_font_size")
        floatAdapter.toJson(writer, value_.bodyFontSize)
        writer.name("body_text_color")
        stringAdapter.toJson(writer, value_.bodyTextColor)
        writer.name("title_font_size")
        floatAdapter.toJson(writer, value_.titleFontSize)
        writer.name("background_color")
        stringAdapter.toJson(writer, value_.backgroundColor)
        writer.name("sku_button_color")
        stringAdapter.toJson(writer, value_.skuButtonColor)
        writer.name("sku_button_text_color")
        stringAdapter.toJson(writer, value_.skuButtonTextColor)
        writer.name("sku_sub_display_text_color")
        stringAdapter.toJson(writer, value_.skuSubDisplayTextColor)
        writer.name("sku_sub_display_text_shadow_color")
        stringAdapter.toJson(writer, value_.skuSubDisplayTextShadowColor)
        writer.name("sku_sub_display_text_shadow_radius")
        floatAdapter.toJson(writer, value_.skuSubDisplayTextShadowRadius)
        writer.name("terms_link_color")
        stringAdapter.toJson(writer, value_.termsLinkColor)
        writer.name("title_text_color")
        stringAdapter.toJson(writer, value_.titleTextColor)
        writer.name("body_shadow_color")
        stringAdapter.toJson(writer, value_.bodyShadowColor)
        writer.name("body_shadow_radius")
        floatAdapter.toJson(writer, value_.bodyShadowRadius)
        writer.name("title_shadow_color")
        stringAdapter.toJson(writer, value_.titleShadowColor)
        writer.name("title_shadow_radius")
        floatAdapter.toJson(writer, value_.titleShadowRadius)
        writer.name("bottom_overlay_color")
        stringAdapter.toJson(writer, value_.bottomOverlayColor)
        writer.name("bottom_overlay_corner_radius")
        floatAdapter.toJson(writer, value_.bottomOverlayCornerRadius)
        writer.name("close_button_font_size")
        floatAdapter.toJson(writer, value_.closeButtonFontSize)
        writer.name("close_button_text_color")
        stringAdapter.toJson(writer, value_.closeButtonTextColor)
        writer.name("close_button_shadow_color")
        stringAdapter.toJson(writer, value_.closeButtonShadowColor)
        writer.name("close_button_shadow_radius")
        floatAdapter.toJson(writer, value_.closeButtonShadowRadius)
        writer.name("signin_button_font_size")
        floatAdapter.toJson(writer, value_.signInButtonFontSize)
        writer.name("signin_button_text_color")
        stringAdapter.toJson(writer, value_.signInButtonTextColor)
        writer.name("signin_button_shadow_color")
        stringAdapter.toJson(writer, value_.signInButtonShadowColor)
        writer.name("signin_button_shadow_radius")
        floatAdapter.toJson(writer, value_.signInButtonShadowRadius)
        writer.name("purchase_terms_font_size")
        floatAdapter.toJson(writer, value_.purchaseTermsFontSize)
        writer.name("purchase_terms_text_color")
        stringAdapter.toJson(writer, value_.purchaseTermsTextColor)
        writer.name("purchase_terms_shadow_color")
        stringAdapter.toJson(writer, value_.purchaseTermsShadowColor)
        writer.name("purchase_terms_shadow_radius")
        floatAdapter.toJson(writer, value_.purchaseTermsShadowRadius)
        writer.name("restore_button_font_size")
        floatAdapter.toJson(writer, value_.restoreButtonFontSize)
        writer.name("restore_button_text_color")
        stringAdapter.toJson(writer, value_.restoreButtonTextColor)
        writer.name("restore_button_shadow_color")
        stringAdapter.toJson(writer, value_.restoreButtonShadowColor)
        writer.name("restore_button_shadow_radius")
        floatAdapter.toJson(writer, value_.restoreButtonShadowRadius)
        writer.name("featured_skus_button_color")
        stringAdapter.toJson(writer, value_.featuredSkuButtonColor)
        writer.name("featured_skus_button_text_color")
        stringAdapter.toJson(writer, value_.featuredSkuButtonTextColor)
        // Closes the object opened by beginObject above. If any delegate throws partway through,
        // this line is never reached and the writer is left inside the unfinished object.
        writer.endObject()
    }
}
