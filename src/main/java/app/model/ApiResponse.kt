/*
 * Sealed base for API results, with one shared checker that tells whether a JSON error body has a
 * device_platform key.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

sealed class ApiResponse<out T> {
    class PlatformKeyCheck {
        fun hasDevicePlatform(responseJson: String): Boolean {
            return try {
                return JSONObject(responseJson).has("device_platform")
            } catch (e: JSONException) {
                return false
            }
        }
    }

    companion object {
        val platformKeyCheck = PlatformKeyCheck()
    }
}
