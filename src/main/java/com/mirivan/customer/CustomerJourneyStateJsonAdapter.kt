/*
 * Converts CustomerJourneyState to and from a JSON object with snake_case keys, using one shared
 * Boolean adapter for all seven fields. fromJson reads the keys in any order into nullable locals
 * and records in a bit mask which of the three defaulted fields were present. When all three are
 * present it calls the primary constructor directly; otherwise it calls the synthetic defaults
 * constructor through reflection and caches that constructor after the first lookup. toJson writes
 * every field in a fixed order.
 */
package com.mirivan.customer

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CustomerJourneyStateJsonAdapter(moshi: Moshi) : JsonAdapter<CustomerJourneyState>() {
    /**
     * The index that selectName returns follows the order of these strings, so branch 0 is
     * former_subscriber and branch 6 is in_account_hold; reordering the strings without changing
     * the when branches would put values into the wrong fields.
     */
    private val nameOptions: JsonReader.Options =
        JsonReader.Options.of(
            "former_subscriber", "in_grace_period", "in_trial_period",
            "in_intro_offer_period", "is_cancelled", "in_pause", "in_account_hold"
        )
    /**
     * The same adapter serves all seven Boolean fields, although only one field name is passed to
     * the lookup.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "formerSubscriber")

    /**
     * Two threads making their first call at the same time may each look up the constructor and
     * store it; both lookups return an equivalent constructor, so whichever write lands last is
     * fine.
     */
    @Volatile
    private var cachedConstructor: java.lang.reflect.Constructor<CustomerJourneyState>? = null

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("CustomerJourneyState").append(')')
    }

    override fun fromJson(reader: JsonReader): CustomerJourneyState {
        var formerSubscriber: Boolean? = null
        var inGracePeriod: Boolean? = null
        var inTrialPeriod: Boolean? = null
        var inIntroOfferPeriod: Boolean? = null
        var isCancelled: Boolean? = false
        var inPause: Boolean? = false
        var inAccountHold: Boolean? = false
        // Starts with every bit set. Bits 0x10, 0x20 and 0x40 stand for isCancelled, inPause and
        // inAccountHold and are cleared when that key is read, so a bit that is still set tells
        // the defaults constructor to use the declared default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order, and a repeated key overwrites the earlier value. An
            // explicit JSON null for a known key throws rather than being treated as an absent
            // key.
            when (reader.selectName(nameOptions)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    formerSubscriber = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("formerSubscriber", "former_subscriber", reader)
                }
                1 -> {
                    inGracePeriod = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("inGracePeriod", "in_grace_period", reader)
                }
                2 -> {
                    inTrialPeriod = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("inTrialPeriod", "in_trial_period", reader)
                }
                3 -> {
                    inIntroOfferPeriod = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("inIntroOfferPeriod", "in_intro_offer_period", reader)
                }
                4 -> {
                    isCancelled = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("isCancelled", "is_cancelled", reader)
                    // Mark this parameter as supplied so its default value is not used.
                    mask0 = mask0 and 0x00000010.inv()
                }
                5 -> {
                    inPause = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("inPause", "in_pause", reader)
                    // Mark this parameter as supplied so its default value is not used.
                    mask0 = mask0 and 0x00000020.inv()
                }
                6 -> {
                    inAccountHold = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("inAccountHold", "in_account_hold", reader)
                    // Mark this parameter as supplied so its default value is not used.
                    mask0 = mask0 and 0x00000040.inv()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0x10, 0x20 and 0x40 from -1 gives -113, so this is true only when all
        // three defaulted keys were read. For example, with only is_cancelled present, mask0 is
        // -17 and control falls through to the reflective path.
        if (mask0 == -113) {
            // All parameters with defaults were supplied, so the primary constructor can be used.
            return CustomerJourneyState(
                formerSubscriber = formerSubscriber ?: throw
                        Util.missingProperty("formerSubscriber", "former_subscriber", reader),
                inGracePeriod = inGracePeriod ?: throw
                        Util.missingProperty("inGracePeriod", "in_grace_period", reader),
                inTrialPeriod = inTrialPeriod ?: throw
                        Util.missingProperty("inTrialPeriod", "in_trial_period", reader),
                inIntroOfferPeriod = inIntroOfferPeriod ?: throw
                        Util.missingProperty("inIntroOfferPeriod", "in_intro_offer_period", reader),
                isCancelled = isCancelled!!,
                inPause = inPause!!,
                inAccountHold = inAccountHold!!
            )
        }
        // Reflectively invoke the synthetic defaults constructor.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: java.lang.reflect.Constructor<CustomerJourneyState> =
            this.cachedConstructor ?: CustomerJourneyState::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.cachedConstructor = it }
        // Missing required keys still throw here. The false placeholders in isCancelled, inPause
        // and inAccountHold are passed in but replaced by the declared defaults wherever their
        // mask bit is still set, and the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            formerSubscriber ?: throw Util.missingProperty("formerSubscriber",
                "former_subscriber", reader),
            inGracePeriod ?: throw Util.missingProperty("inGracePeriod", "in_grace_period",
                reader),
            inTrialPeriod ?: throw Util.missingProperty("inTrialPeriod", "in_trial_period", reader),
            inIntroOfferPeriod ?: throw Util.missingProperty("inIntroOfferPeriod",
                "in_intro_offer_period", reader),
            isCancelled,
            inPause,
            inAccountHold,
            mask0,
            /* DefaultConstructorMarker */
            null
        )
    }

    /**
     * Null is rejected up front, and every field of a non-null value is written, defaults
     * included, so the output always carries all seven keys.
     */
    override fun toJson(writer: JsonWriter, value_: CustomerJourneyState?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("former_subscriber")
        booleanAdapter.toJson(writer, value_.formerSubscriber)
        writer.name("in_grace_period")
        booleanAdapter.toJson(writer, value_.inGracePeriod)
        writer.name("in_trial_period")
        booleanAdapter.toJson(writer, value_.inTrialPeriod)
        writer.name("in_intro_offer_period")
        booleanAdapter.toJson(writer, value_.inIntroOfferPeriod)
        writer.name("is_cancelled")
        booleanAdapter.toJson(writer, value_.isCancelled)
        writer.name("in_pause")
        booleanAdapter.toJson(writer, value_.inPause)
        writer.name("in_account_hold")
        booleanAdapter.toJson(writer, value_.inAccountHold)
        writer.endObject()
    }
}
