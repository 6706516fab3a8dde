/*
 * Reads and writes ImpressionRequest as a JSON object with five keys, mapping snake_case names
 * such as controller_name and session onto the Kotlin properties. fromJson matches each key
 * through selectName and throws on JSON nulls. It also records in a bit mask whether confidence
 * was present. If it was, the primary constructor is called directly; otherwise a reflectively
 * found default-argument constructor, cached in constructorRef, supplies confidence's default.
 * toJson writes all five keys in a fixed order.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
public class ImpressionRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ImpressionRequest>() {
    /**
     * Order matters: selectName returns the index into this list, and the when branches in
     * fromJson match it (0 = confidence through 4 = session).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("confidence",
            "controller_name", "call_to_action", "initiator", "session")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "confidence")

    /**
     * One String adapter serves controller_name, call_to_action and session alike.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "activityName")

    private val initiatorAdapter: JsonAdapter<RequestOrigin> = moshi.adapter(RequestOrigin::class.java,
            emptySet(), "initiator")

    /**
     * Holds the synthetic constructor after its first reflective lookup; concurrent first calls
     * may each look it up and store an equivalent result.
     */
    @Volatile
    private var constructorRef: Constructor<ImpressionRequest>? = null

    /**
     * Capacity 39 is exactly the length of the produced text: 21 + 17 + 1 characters.
     */
    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("ImpressionRequest").append(')') }

    override fun fromJson(reader: JsonReader): ImpressionRequest {
        // The 0 only fills the primitive slot; when the key is absent, the mask makes the
        // constructor ignore it.
        var confidence: Int? = 0
        var activityName: String? = null
        var paywallId: String? = null
        var initiator: RequestOrigin? = null
        var sessionId: String? = null
        // All bits set; clearing bit 0 records that confidence was read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    confidence = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confidence",
                            "confidence", reader)
                    // For example, -1 and ~1 gives -2, the value checked after the loop.
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    // A JSON null here throws unexpectedNull; an absent key is caught later by
                    // missingProperty.
                    activityName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activityName",
                            "controller_name", reader)
                }
                2 -> {
                    paywallId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("paywallId",
                            "call_to_action", reader)
                }
                3 -> {
                    initiator = initiatorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("initiator",
                            "initiator", reader)
                }
                4 -> {
                    sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
                            "session", reader)
                }
            }
        }
        reader.endObject()
        // -2 means confidence was present, so the plain constructor is used; the other four keys
        // are required on both paths.
        if (mask0 == -2) {
            return ImpressionRequest(
                confidence = confidence!!,
                activityName = activityName ?: throw Util.missingProperty("activityName", "controller_name",
                        reader),
                paywallId = paywallId ?: throw Util.missingProperty("paywallId", "call_to_action", reader),
                initiator = initiator ?: throw Util.missingProperty("initiator", "initiator", reader),
                sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session", reader)
            )
        } else {
            // Kotlin's default-argument constructor takes the mask and a marker after the real
            // parameters; bit 0 still set makes it use confidence's declared default instead of
            // the placeholder 0.
            val localConstructor: Constructor<ImpressionRequest> = this.constructorRef ?: ImpressionRequest::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                String::class.java, String::class.java, RequestOrigin::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            return localConstructor.newInstance(
                confidence,
                activityName ?: throw Util.missingProperty("activityName", "controller_name", reader),
                paywallId ?: throw Util.missingProperty("paywallId", "call_to_action", reader),
                initiator ?: throw Util.missingProperty("initiator", "initiator", reader),
                sessionId ?: throw Util.missingProperty("sessionId", "session", reader),
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ImpressionRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("confidence")
        intAdapter.toJson(writer, value_.confidence)

        writer.name("controller_name")
        stringAdapter.toJson(writer, value_.activityName)

        writer.name("call_to_action")
        stringAdapter.toJson(writer, value_.paywallId)

        writer.name("initiator")
        initiatorAdapter.toJson(writer, value_.initiator)

        writer.name("session")
        stringAdapter.toJson(writer, value_.sessionId)

        writer.endObject()
    }
}
