package app.model

/**
 * The device and app facts that HeadersInterceptor sends with every request.
 */
data class DeviceHeaders(
    val appEnv: String,
    val appVersion: String,
    val sdkClient: String,
    val sdkVersion: String,
    val marketplaceAppId: String,
    val osName: String,
    val osVersion: String,
    val deviceModel: String,
    val country: String,
    val language: String
)
