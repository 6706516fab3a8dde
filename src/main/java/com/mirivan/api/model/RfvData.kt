/*
 * Holds the list of SingleRfv entries read from the JSON "data" key.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RfvData(
  @Json(name = "data")
  val data: List<SingleRfv>
) {
}
