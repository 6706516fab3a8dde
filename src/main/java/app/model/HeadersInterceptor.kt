/*
 * OkHttp interceptor that rebuilds each outgoing request. It adds a fixed User-Agent, a JSON
 * content type, and the app and device fields from DeviceHeaders, then any extra headers, before
 * passing the request on.
 */
package app.model

import okhttp3.Interceptor
import okhttp3.Response

class HeadersInterceptor(
        private val headers: DeviceHeaders,
        private val userAgent: String,
        val extraHeaders: Map<String, String>
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val builder = request.newBuilder()
        .addHeader("User-Agent", userAgent)
        .addHeader("Content-Type", "application/json")
        .addHeader("app-env", headers.appEnv)
        .addHeader("app-version", headers.appVersion)
        .addHeader("sdk-client", headers.sdkClient)
        .addHeader("sdk-version", headers.sdkVersion)
        .addHeader("marketplace-app-id", headers.marketplaceAppId)
        .addHeader("os-name", headers.osName)
        .addHeader("os-version", headers.osVersion)
        .addHeader("device-model", headers.deviceModel)
        .addHeader("country", headers.country)
        .addHeader("language", headers.language)

        // Extra headers are added after the fixed ones. addHeader appends instead of replacing, so
        // a key that repeats a fixed header is sent with both values.
        for ((key, value) in extraHeaders) {
            builder.addHeader(key, value)
        }
        return chain.proceed(builder.build())
    }
}
