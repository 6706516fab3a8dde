/*
 * Reads and writes a Paywall as a JSON object with snake_case keys, handing each field to a Moshi
 * adapter obtained once in the constructor. fromJson matches each name against a precomputed
 * options table, keeps each value in a local and checks required fields only after the object
 * closes. It then builds the Paywall one of two ways: by calling the constructor directly when
 * locale_config was present, or otherwise through the reflective default-argument constructor
 * cached in constructorRef. toJson writes the twelve keys back in the options-table order. A
 * required field that is null or absent ends the read with a Moshi data exception naming both the
 * property and the JSON key.
 */
package com.mirivan.api.model

import com.mirivan.paywall.PaywallDisplayOptions
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PaywallJsonAdapter(moshi: Moshi) : JsonAdapter<Paywall>() {
    /**
     * Order matters here: selectName returns the index of the matched key, so the branch numbers
     * in fromJson must stay aligned with this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "paywall_type",
        "developer_paywall_id",
        "id",
        "marketing_content",
        "name",
        "sku_menu",
        "formatted_skus",
        "purchase_terms",
        "style",
        "display_options",
        "backgrounds",
        "locale_config"
    )

    private val paywallTypeAdapter: JsonAdapter<PaywallRole> =
        moshi.adapter(PaywallRole::class.java, emptySet(), "paywallType")

    /**
     * Also reused for purchase_terms and style, since all three are nullable strings.
     */
    private val developerPaywallIdAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "developerPaywallId")

    /**
     * Non-null String adapter, reused for the name field as well.
     */
    private val idAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val marketingContentAdapter: JsonAdapter<MarketingContent> =
        moshi.adapter(MarketingContent::class.java, emptySet(), "marketingContent")

    private val skusAdapter: JsonAdapter<List<SKU>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, SKU::class.java), emptySet(), "skus")

    /**
     * Each formatted SKU decodes as an untyped map, so its nested values arrive in whatever shape
     * Moshi's standard object adapter produces.
     */
    private val formattedSkusAdapter: JsonAdapter<List<Map<String, Any>>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)), emptySet(), "formattedSkus")

    private val displayOptionsAdapter: JsonAdapter<PaywallDisplayOptions> =
        moshi.adapter(PaywallDisplayOptions::class.java, emptySet(), "displayOptions")

    private val backgroundImageAdapter: JsonAdapter<BackgroundImage> =
        moshi.adapter(BackgroundImage::class.java, emptySet(), "backgroundImage")

    private val localeConfigAdapter: JsonAdapter<LocaleConfig?> =
        moshi.adapter(LocaleConfig::class.java, emptySet(), "localeConfig")

    /**
     * Lazily filled cache of the synthetic constructor; volatile so other threads see the stored
     * value, and a race between readers only repeats the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Paywall>? = null
    override fun toString(): String {
        // Capacity 29 is the exact length of GeneratedJsonAdapter(Paywall): 21 + 7 + 1 characters.
        val sb = StringBuilder(29)
        sb.append("GeneratedJsonAdapter(").append("Paywall").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): Paywall {
        // Every field starts as null so that an absent key can be told apart from a read value;
        // required fields are checked once the whole object has been consumed.
        var paywallType: PaywallRole? = null
        var developerPaywallId: String? = null
        var id: String? = null
        var marketingContent: MarketingContent? = null
        var name: String? = null
        var skus: List<SKU>? = null
        var formattedSkus: List<Map<String, Any>>? = null
        var purchaseTerms: String? = null
        var style: String? = null
        var displayOptions: PaywallDisplayOptions? = null
        var backgrounds: BackgroundImage? = null
        var localeConfig: LocaleConfig? = null
        // A cleared bit marks a defaulted parameter whose value was read from the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key outside the options list, which sends it to the
            // skip branch.
            when (reader.selectName(options)) {
                // A JSON null for a required key fails here with unexpectedNull, while a key that
                // never appears is reported later as missing.
                0 -> paywallType = paywallTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "paywallType",
                    "paywall_type",
                    reader
                )
                // Optional strings stay null whether the key is absent or explicitly null.
                1 -> developerPaywallId = developerPaywallIdAdapter.fromJson(reader)
                2 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "id", "id", reader
                )
                3 -> marketingContent = marketingContentAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "marketingContent",
                    "marketing_content",
                    reader
                )
                4 -> name = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name", "name", reader
                )
                5 -> skus = skusAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "skus", "sku_menu", reader
                )
                // formatted_skus is optional, so a null value is kept as is instead of throwing.
                6 -> formattedSkus = formattedSkusAdapter.fromJson(reader)
                7 -> purchaseTerms = developerPaywallIdAdapter.fromJson(reader)
                8 -> style = developerPaywallIdAdapter.fromJson(reader)
                9 -> displayOptions = displayOptionsAdapter.fromJson(
                    reader
                ) ?: throw Util.unexpectedNull(
                    "displayOptions",
                    "display_options",
                    reader
                )
                10 -> backgrounds = backgroundImageAdapter.fromJson(
                    reader
                ) ?: throw Util.unexpectedNull(
                    "backgroundImage",
                    "backgrounds",
                    reader
                )
                11 -> {
                    localeConfig = localeConfigAdapter.fromJson(reader)
                    // Bit 11 belongs to the twelfth constructor parameter, localeConfig. Clearing
                    // it marks that value as supplied even when the JSON value was null, so a null
                    // read here is passed on instead of the default.
                    mask0 = mask0 and 0x800.inv()
                }
                -1 -> {
                    // Unknown keys are consumed name first, then value, so the reader stays
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with only bit 11 cleared is -2049 (-1 - 2048). That value means locale_config
        // appeared, so every argument is known and the ordinary constructor can be called.
        if (mask0 == -2049) {
            return Paywall(
                paywallType = paywallType ?: throw Util.missingProperty("paywallType", "paywall_type", reader),
                developerPaywallId = developerPaywallId,
                id = id ?: throw Util.missingProperty("id", "id", reader),
                marketingContent = marketingContent ?: throw Util.missingProperty(
                    "marketingContent",
                    "marketing_content",
                    reader
                ),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                skus = skus ?: throw Util.missingProperty("skus", "sku_menu", reader),
                formattedSkus = formattedSkus,
                purchaseTerms = purchaseTerms,
                styleId = style,
                displayOptions = displayOptions ?: throw Util.missingProperty(
                    "displayOptions",
                    "display_options",
                    reader
                ),
                backgroundImage = backgrounds ?: throw Util.missingProperty(
                    "backgroundImage",
                    "backgrounds",
                    reader
                ),
                localeConfig = localeConfig
            )
        } else {
            // Without locale_config, the synthetic constructor is used. It takes the twelve
            // arguments plus an int bit mask and a DefaultConstructorMarker, and the lookup runs
            // once before the result is stored in constructorRef.
            val localConstructorRef = this.constructorRef
                ?: Paywall::class.java.getDeclaredConstructor(
                    PaywallRole::class.java,
                    String::class.java,
                    String::class.java,
                    MarketingContent::class.java,
                    String::class.java,
                    List::class.java,
                    List::class.java,
                    String::class.java,
                    String::class.java,
                    PaywallDisplayOptions::class.java,
                    BackgroundImage::class.java,
                    LocaleConfig::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // mask0 is still -1 here, so every bit is set and the constructor uses the declared
            // default for each parameter that has one, replacing the null passed for localeConfig.
            // The trailing null fills the marker slot.
            return localConstructorRef.newInstance(
                paywallType ?: throw Util.missingProperty("paywallType", "paywall_type", reader),
                developerPaywallId,
                id ?: throw Util.missingProperty("id", "id", reader),
                marketingContent ?: throw Util.missingProperty(
                    "marketingContent",
                    "marketing_content",
                    reader
                ),
                name ?: throw Util.missingProperty("name", "name", reader),
                skus ?: throw Util.missingProperty("skus", "sku_menu", reader),
                formattedSkus,
                purchaseTerms,
                style,
                displayOptions ?: throw Util.missingProperty("displayOptions", "display_options", reader),
                backgrounds ?: throw Util.missingProperty("backgroundImage", "backgrounds", reader),
                localeConfig,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: Paywall?) {
        // Only non-null values are written; wrapping this adapter with nullSafe() handles null
        // before it is reached.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Nullable fields go straight to their adapters, which decide how a null value is written.
        writer.beginObject()
        writer.name("paywall_type")
        paywallTypeAdapter.toJson(writer, value.paywallType)
        writer.name("developer_paywall_id")
        developerPaywallIdAdapter.toJson(writer, value.developerPaywallId)
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("marketing_content")
        marketingContentAdapter.toJson(writer, value.marketingContent)
        writer.name("name")
        idAdapter.toJson(writer, value.name)
        writer.name("sku_menu")
        skusAdapter.toJson(writer, value.skus)
        writer.name("formatted_skus")
        formattedSkusAdapter.toJson(writer, value.formattedSkus)
        writer.name("purchase_terms")
        developerPaywallIdAdapter.toJson(writer, value.purchaseTerms)
        writer.name("style")
        developerPaywallIdAdapter.toJson(writer, value.styleId)
        writer.name("display_options")
        displayOptionsAdapter.toJson(writer, value.displayOptions)
        writer.name("backgrounds")
        backgroundImageAdapter.toJson(writer, value.backgroundImage)
        writer.name("locale_config")
        localeConfigAdapter.toJson(writer, value.localeConfig)
        writer.endObject()
    }


}
