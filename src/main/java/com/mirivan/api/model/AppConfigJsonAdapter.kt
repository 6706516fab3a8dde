/*
 * Converts AppConfig to and from JSON with Moshi, mapping snake_case keys such as
 * marketplace_app_id onto the model's properties. fromJson walks the object's keys once and hands
 * each value to a per-type adapter fetched from Moshi when the adapter is built. It collects the
 * results in locals, and only after endObject does it check the required fields and build the
 * instance. capabilities may be absent, so a bitmask tracks whether it was read, which picks
 * between the direct constructor and a reflective defaults constructor cached in constructorRef.
 * toJson forwards to writeConfig, which writes all eleven keys in a fixed order.
 */
package com.mirivan.api.model

import com.mirivan.paywall.LegalCitations
import com.mirivan.paywall.PaywallStyleData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Holds no per-call state, so one instance can be reused; its only mutable field is the
 * constructor cache.
 */
public class AppConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AppConfig>() {
    /**
     * The order of keys here fixes the indices that selectName returns, and the when branches in
     * fromJson depend on them, so inserting a key shifts every later branch.
     */
    public val options: JsonReader.Options = JsonReader.Options.of("id", "marketplace_app_id",
            "capabilities", "default_language", "default_language_humanized", "selected_language",
            "campaigns", "paywalls", "entitlements", "paywall_styles", "legal_citations")

    /**
     * One String adapter serves all five string fields; the trailing name argument only labels
     * errors raised while Moshi looks up the adapter.
     */
    public val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "id")

    /**
     * Generic element types are built with Types.newParameterizedType so Moshi resolves an adapter
     * for List<String> and not a raw List; the list adapters below follow the same pattern.
     */
    public val capabilitiesAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java,
            String::class.java), emptySet(), "capabilities")

    public val campaignsAdapter: JsonAdapter<List<Campaign>> =
            moshi.adapter<List<Campaign>>(Types.newParameterizedType(List::class.java,
            Campaign::class.java), emptySet(), "campaigns")

    public val paywallsAdapter: JsonAdapter<List<Paywall>> =
            moshi.adapter<List<Paywall>>(Types.newParameterizedType(List::class.java,
            Paywall::class.java), emptySet(), "paywalls")

    public val entitlementsAdapter: JsonAdapter<List<Entitlement>> =
            moshi.adapter<List<Entitlement>>(Types.newParameterizedType(List::class.java,
            Entitlement::class.java), emptySet(), "entitlements")

    public val paywallStylesAdapter: JsonAdapter<List<PaywallStyleData>> =
            moshi.adapter<List<PaywallStyleData>>(Types.newParameterizedType(List::class.java,
            PaywallStyleData::class.java), emptySet(), "paywallStyles")

    public val legalCitationsAdapter: JsonAdapter<List<LegalCitations>> =
            moshi.adapter<List<LegalCitations>>(Types.newParameterizedType(List::class.java,
            LegalCitations::class.java), emptySet(), "legalCitations")

    /**
     * Holds Kotlin's defaults-filling constructor, looked up by reflection the first time a
     * payload lacks capabilities. Volatile makes the cached value visible to other threads; a race
     * only repeats the lookup, and either result builds the same kind of object.
     */
    @Volatile
    public var constructorRef: Constructor<AppConfig>? = null

    public override fun toString(): String = "GeneratedJsonAdapter(AppConfig)"

    /**
     * A null value for a known key throws unexpectedNull at once. A missing required key throws
     * missingProperty only after the whole object is consumed, checked in constructor argument
     * order, so if id and campaigns are both absent the error names id.
     */
    public override fun fromJson(reader: JsonReader): AppConfig {
        var id: String? = null
        var marketplaceAppId: String? = null
        var capabilities: List<String>? = null
        var defaultLanguage: String? = null
        var defaultLanguageHumanized: String? = null
        var selectedLanguage: String? = null
        var campaigns: List<Campaign>? = null
        var paywalls: List<Paywall>? = null
        var entitlements: List<Entitlement>? = null
        var paywallStyles: List<PaywallStyleData>? = null
        var legalCitations: List<LegalCitations>? = null
        // Bits still set mark parameters left to the constructor's defaults
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a key that isn't listed;
            // unknown keys are skipped together with their values, so extra fields are ignored
            // rather than failing the parse.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated key overwrites the earlier value, so the last occurrence wins; the
                // same holds for every branch below.
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                            reader)
                }
                1 -> {
                    marketplaceAppId = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("marketplaceAppId", "marketplace_app_id",
                            reader)
                }
                2 -> {
                    capabilities = capabilitiesAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("capabilities", "capabilities", reader)

                    // The capabilities property has a default value, so clear its bit once it is read.
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    defaultLanguage = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("defaultLanguage", "default_language", reader)
                }
                4 -> {
                    defaultLanguageHumanized = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("defaultLanguageHumanized",
                            "default_language_humanized", reader)
                }
                5 -> {
                    selectedLanguage = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("selectedLanguage", "selected_language",
                            reader)
                }
                6 -> {
                    campaigns = campaignsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("campaigns", "campaigns", reader)
                }
                7 -> {
                    paywalls = paywallsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("paywalls", "paywalls", reader)
                }
                8 -> {
                    entitlements = entitlementsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("entitlements", "entitlements", reader)
                }
                9 -> {
                    paywallStyles = paywallStylesAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("paywallStyles", "paywall_styles", reader)
                }
                10 -> {
                    legalCitations = legalCitationsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("legalCitations", "legal_citations", reader)
                }
            }
        }
        reader.endObject()
        // Only capabilities has a default, so every other bit stays set. Example: when
        // capabilities is present, -1 becomes 0xFFFFFFFB, which equals 0x4.inv(), and the direct
        // constructor runs; when it is absent, mask stays -1 and the reflective path fills in the
        // default.
        if (mask == 0x4.inv()) {
            return AppConfig(id ?: throw Util.missingProperty("id", "id", reader),
                    marketplaceAppId ?: throw Util.missingProperty("marketplaceAppId",
                            "marketplace_app_id", reader),
                    capabilities as List<String>,
                    defaultLanguage ?: throw Util.missingProperty("defaultLanguage",
                            "default_language", reader),
                    defaultLanguageHumanized ?: throw Util.missingProperty("defaultLanguageHumanized",
                            "default_language_humanized", reader),
                    selectedLanguage ?: throw Util.missingProperty("selectedLanguage",
                            "selected_language", reader),
                    campaigns ?: throw Util.missingProperty("campaigns", "campaigns", reader),
                    paywalls ?: throw Util.missingProperty("paywalls", "paywalls", reader),
                    entitlements ?: throw Util.missingProperty("entitlements", "entitlements",
                            reader),
                    paywallStyles ?: throw Util.missingProperty("paywallStyles", "paywall_styles",
                            reader),
                    legalCitations ?: throw Util.missingProperty("legalCitations",
                            "legal_citations", reader))
        }
        else
        {
            // The parameter types must match AppConfig's declaration order exactly, followed by
            // the Int mask and the marker class; reordering AppConfig's properties without
            // updating this list makes getDeclaredConstructor throw.
            val localConstructor: Constructor<AppConfig> = this.constructorRef
                    ?: AppConfig::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, List::class.java, String::class.java,
                            String::class.java, String::class.java, List::class.java,
                            List::class.java, List::class.java, List::class.java, List::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                            .also { this.constructorRef = it }
            // This branch runs only when capabilities was never read, so it passes through as null
            // and the constructor substitutes the default because bit 2 of mask is set. The final
            // null fills the marker slot.
            return localConstructor.newInstance(
                    id ?: throw Util.missingProperty("id", "id", reader),
                    marketplaceAppId ?: throw Util.missingProperty("marketplaceAppId",
                            "marketplace_app_id", reader),
                    capabilities,
                    defaultLanguage ?: throw Util.missingProperty("defaultLanguage",
                            "default_language", reader),
                    defaultLanguageHumanized ?: throw Util.missingProperty("defaultLanguageHumanized",
                            "default_language_humanized", reader),
                    selectedLanguage ?: throw Util.missingProperty("selectedLanguage",
                            "selected_language", reader),
                    campaigns ?: throw Util.missingProperty("campaigns", "campaigns", reader),
                    paywalls ?: throw Util.missingProperty("paywalls", "paywalls", reader),
                    entitlements ?: throw Util.missingProperty("entitlements", "entitlements",
                            reader),
                    paywallStyles ?: throw Util.missingProperty("paywallStyles", "paywall_styles",
                            reader),
                    legalCitations ?: throw Util.missingProperty("legalCitations",
                            "legal_citations", reader),
                    mask,
                    null)
        }
    }

    /**
     * Writes every property, empty lists included, under the same keys fromJson reads. A null
     * config throws instead of producing JSON null; wrapping the adapter with nullSafe() is what
     * allows writing null.
     */
    public fun writeConfig(writer: JsonWriter, config: AppConfig?) {
        if (config == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, config.id)
        writer.name("marketplace_app_id")
        stringAdapter.toJson(writer, config.marketplaceAppId)
        writer.name("capabilities")
        capabilitiesAdapter.toJson(writer, config.capabilities)
        writer.name("default_language")
        stringAdapter.toJson(writer, config.defaultLanguage)
        writer.name("default_language_humanized")
        stringAdapter.toJson(writer, config.defaultLanguageHumanized)
        writer.name("selected_language")
        stringAdapter.toJson(writer, config.selectedLanguage)
        writer.name("campaigns")
        campaignsAdapter.toJson(writer, config.campaigns)
        writer.name("paywalls")
        paywallsAdapter.toJson(writer, config.paywalls)
        writer.name("entitlements")
        entitlementsAdapter.toJson(writer, config.entitlements)
        writer.name("paywall_styles")
        paywallStylesAdapter.toJson(writer, config.paywallStyles)
        writer.name("legal_citations")
        legalCitationsAdapter.toJson(writer, config.legalCitations)
        writer.endObject()
    }

    /**
     * All serialization goes through writeConfig; this override only forwards to it.
     */
    public override fun toJson(writer: JsonWriter, value: AppConfig?) {
        writeConfig(writer, value)
    }
}
