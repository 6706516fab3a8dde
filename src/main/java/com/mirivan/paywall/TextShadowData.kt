/*
 * Holds the radius, offsets and color used to draw a text shadow.
 */
package com.mirivan.paywall

import androidx.annotation.Keep

@Keep
data class TextShadowData(
    val radius: Float,
    val dx: Float,
    val dy: Float,
    val color: Int
)
