/*
 * Rethrows any throwable other than a Moshi or org.json parse error, so the caller handles parse
 * failures only.
 */
package app

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import org.json.JSONException

internal fun Throwable.filterParseError() {
    if (this !is JsonDataException &&
        this !is JsonEncodingException &&
        this !is JSONException
    ) {
        throw this
    }
}
