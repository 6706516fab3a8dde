/*
 * Holds a phone string and a tablet string, each of which may be null.
 */
package com.mirivan.api.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BackgroundImage(
    val phone: String?,
    val tablet: String?
)
