/*
 * Converts Recency to and from a JSON object with the keys last and version. fromJson reads the
 * known keys into locals, skips any others, and uses mask0 to record whether version was supplied.
 * If version was supplied, it calls the constructor directly. Otherwise it calls the reflective
 * default-argument constructor, cached in constructorRef, so version takes its declared default of
 * 1.1.0. toJson writes both keys back in the same order.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RecencyJsonAdapter(moshi: Moshi) : JsonAdapter<Recency>() {
    private val options: JsonReader.Options = JsonReader.Options.of("last", "version")

    /**
     * List elements use the boxed Long type because a generic list cannot hold primitive long.
     */
    private val lastAdapter: JsonAdapter<List<Long>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType), emptySet(), "last")

    private val versionAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "version")

    @Volatile
    private var constructorRef: Constructor<Recency>? = null

    override fun toString(): String {
        // 29 is the exact length of GeneratedJsonAdapter(Recency): 21 + 7 + 1 characters.
        val sb = StringBuilder(29)
        sb.append("GeneratedJsonAdapter(").append("Recency").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): Recency {
        var last: List<Long>? = null
        var version: String? = null
        // A cleared bit marks a defaulted parameter whose value was read from the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for last fails immediately; absence of the key is checked only after
                // the loop.
                0 -> last =
                    lastAdapter.fromJson(reader) ?: throw Util.unexpectedNull("last", "last", reader)
                1 -> {
                    version = versionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "version",
                        "version",
                        reader
                    )
                    // Bit 1 is version's parameter slot. Bit 0, for last, is never cleared because
                    // last has no default.
                    mask0 = mask0 and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with bit 1 cleared is -3, which means version was read. The cast cannot fail because
        // the bit is cleared only after a non-null read.
        if (mask0 == -3) {
            return Recency(
                last = last ?: throw Util.missingProperty("last", "last", reader),
                version = version as String
            )
        } else {
            // On the first read without a version key, the synthetic constructor taking (List,
            // String, int mask, marker) is looked up and cached.
            val localConstructorRef = this.constructorRef
            val currentConstructorRef = if (localConstructorRef == null) {
                Recency::class.java.getDeclaredConstructor(
                    List::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            } else {
                localConstructorRef
            }

            // The passed version is null and mask0 is -1, so the constructor substitutes 1.1.0. A
            // missing last still throws before the call is made.
            return currentConstructorRef.newInstance(
                last ?: throw Util.missingProperty("last", "last", reader),
                version,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Recency?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("last")
        lastAdapter.toJson(writer, value_.last)
        writer.name("version")
        versionAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
