/*
 * One external identifier: required value and key, plus an optional type.
 */
package com.mirivan.api.request

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExternalIdentifier(
    val value: String,
    val type: String?,
    val key: String
)
