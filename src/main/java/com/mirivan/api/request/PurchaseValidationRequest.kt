/*
 * JSON body with required token_data, sku_ref_id and sku_type strings; passive_mode may be omitted
 * when read and defaults to false.
 */
package com.mirivan.api.request

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PurchaseValidationRequest(
    @Json(name = "token_data")
    val tokenData: String,

    @Json(name = "sku_ref_id")
    val skuRefId: String,

    @Json(name = "sku_type")
    val skuType: String,

    @Json(name = "passive_mode")
    val passiveMode: Boolean = false
)
