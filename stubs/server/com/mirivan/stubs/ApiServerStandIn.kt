// Stand-in for the SDK's API server, which can't be had here: a small HTTP server on 127.0.0.1
// that serves the paths of app/model/AppApiService.kt with in-memory state. It answers the app
// config from app_config.json beside it, creates devices and knows them afterwards, records
// sessions, impressions, RFV data and transactions, serves the paywall images beside it, keeps the entitlements and external ids put on
// a device, and refuses purchase tokens unless a test's own call accepted them.
package com.mirivan.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class ApiServerStandIn(
    port: Int = 0,
    configFile: File = File("stubs/server/app_config.json")
) : Closeable {

    class Device(val id: String) {
        val sessions = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
        val impressions = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
        val rfvData = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
        val transactions = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
        var externalIds: List<Map<String, Any?>> = emptyList()
        var entitlements: List<Map<String, Any?>> = emptyList()
        var journeyState: Map<String, Any?> = mapOf(
            "former_subscriber" to false, "in_grace_period" to false, "in_trial_period" to false,
            "in_intro_offer_period" to false, "is_cancelled" to false, "in_pause" to false,
            "in_account_hold" to false
        )
    }

    private val mapType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(mapType)
    private val configTemplate = configFile.readText()
    private val image = File(configFile.parentFile, "background.png").readBytes()
    private val config = json.fromJson(configTemplate)!!
    private val appPlatformId = config["id"] as String
    private val acceptedTokens = Collections.synchronizedSet(mutableSetOf<String>())
    private var impressionCount = 0

    val devices: MutableMap<String, Device> = Collections.synchronizedMap(linkedMapOf())

    class Request(val method: String, val path: String, val headers: Map<String, String>)

    /** Each request, in the order they came. */
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/sdk/v2/platform/") { exchange -> exchange.use { handle(it) } }
        createContext("/images/") { exchange ->
            exchange.use {
                it.sendResponseHeaders(200, image.size.toLong())
                it.responseBody.write(image)
            }
        }
        start()
    }

    /** The host to give the SDK as "namiAPIHost=<url>". */
    val url: String = "http://127.0.0.1:${server.address.port}/"

    /** The config names its images on this server as %SERVER%. */
    private val configText = configTemplate.replace("%SERVER%", url)

    /** Only a test calls this: the next validation of [token] succeeds. */
    fun acceptToken(token: String) {
        acceptedTokens.add(token)
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() }
        requests.add(Request(exchange.requestMethod, exchange.requestURI.path, headers))
        val parts = exchange.requestURI.path.removePrefix("/sdk/v2/platform/").trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        if (parts[0] != appPlatformId) return reply(exchange, 404, mapOf("message" to "unknown app platform", "code" to "bad_credentials"))
        val method = exchange.requestMethod
        when {
            parts.size == 2 && parts[1] == "config" && method == "GET" -> reply(exchange, 200, configText)
            parts.size >= 3 && parts[1] == "device" -> handleDevice(exchange, method, parts.drop(2), body)
            else -> reply(exchange, 404, mapOf("message" to "no such path", "code" to "unknown_error"))
        }
    }

    private fun handleDevice(exchange: HttpExchange, method: String, parts: List<String>, body: String) {
        val deviceId = parts[0]
        if (parts.size == 1 && method == "POST") {
            devices.getOrPut(deviceId) { Device(deviceId) }
            return reply(exchange, 201, deviceResponse(devices.getValue(deviceId)))
        }
        // The SDK treats a 400 naming the device platform as a device id it must create anew.
        val device = devices[deviceId]
            ?: return reply(exchange, 400, mapOf("device_platform" to "unknown device $deviceId"))
        val request = if (body.isBlank()) emptyMap() else json.fromJson(body).orEmpty()
        when (parts.getOrNull(1)) {
            null -> {
                if (method == "PUT") {
                    (request["external_ids"] as? List<*>)?.let { ids ->
                        val externalIds = ids.filterIsInstance<Map<String, Any?>>()
                        if (!externalIds.all { validExternalId(it) }) {
                            return reply(exchange, 400, mapOf("message" to "external id does not match its type", "code" to "bad_request"))
                        }
                        device.externalIds = externalIds
                    }
                    (request["active_entitlements"] as? List<*>)?.let { list ->
                        device.entitlements = list.filterIsInstance<Map<String, Any?>>().map { activeEntitlement(it) }
                    }
                }
                reply(exchange, 200, deviceResponse(device))
            }
            "session" -> {
                device.sessions.add(request + ("id" to parts[2]) + ("method" to method))
                reply(exchange, 200, mapOf("id" to parts[2]))
            }
            "impression" -> {
                val id = synchronized(this) { "impression-${++impressionCount}" }
                device.impressions.add(request + ("id" to id))
                reply(exchange, 201, mapOf("id" to id))
            }
            "rfv" -> {
                device.rfvData.add(request)
                reply(exchange, 201, emptyMap())
            }
            "transaction" -> {
                device.transactions.add(request)
                reply(exchange, 201, emptyMap())
            }
            "googleplay-purchase-token" -> validateToken(exchange, device, request)
            else -> reply(exchange, 404, mapOf("message" to "no such path", "code" to "unknown_error"))
        }
    }

    private fun validateToken(exchange: HttpExchange, device: Device, request: Map<String, Any?>) {
        val token = request["token_data"] as? String
        if (token == null || !acceptedTokens.remove(token)) {
            return reply(exchange, 400, mapOf("message" to "purchase token refused", "code" to "invalid_token"))
        }
        val skuRefId = request["sku_ref_id"] as? String
        val skuEntitlements = paywallSkus().find { it["sku_ref_id"] == skuRefId }?.get("entitlements") as? List<*>
        val granted = configEntitlements().filter { it["id"] in skuEntitlements.orEmpty() }.map {
            activeEntitlement(mapOf("entitlement_ref_id" to it["entitlement_ref_id"], "purchased_sku_platform_id" to skuRefId))
        }
        device.entitlements = device.entitlements.filter { e -> granted.none { it["entitlement_ref_id"] == e["entitlement_ref_id"] } } + granted
        reply(exchange, 200, deviceResponse(device))
    }

    /** A "uuid" external id must be a UUID, a "sha256" one 64 hex digits. */
    private fun validExternalId(id: Map<String, Any?>): Boolean {
        val value = id["value"] as? String ?: return false
        return when (id["type"]) {
            "uuid" -> runCatching { java.util.UUID.fromString(value) }.isSuccess
            "sha256" -> value.matches(Regex("[0-9a-fA-F]{64}"))
            else -> true
        }
    }

    private fun paywallSkus() = (config["paywalls"] as List<*>).flatMap { (it as Map<*, *>)["sku_menu"] as List<*> }
        .filterIsInstance<Map<String, Any?>>()

    private fun configEntitlements() = (config["entitlements"] as List<*>).filterIsInstance<Map<String, Any?>>()

    /** An entitlement put on a device, as the device answers it: named from the config. */
    private fun activeEntitlement(info: Map<String, Any?>): Map<String, Any?> {
        val refId = info["entitlement_ref_id"]
        val configEntitlement = configEntitlements().find { it["entitlement_ref_id"] == refId }
        return mapOf(
            "name" to (configEntitlement?.get("name") ?: refId),
            "description" to configEntitlement?.get("description"),
            "entitlement_ref_id" to refId,
            "sku_ref_id" to info["purchased_sku_platform_id"],
            "expiration" to info["expires"],
            "purchase_platform" to (info["platform"] ?: "android")
        )
    }

    private fun deviceResponse(device: Device) = mapOf(
        "id" to device.id,
        "user_id" to device.id,
        "active_entitlements" to device.entitlements,
        "customer_journey_state" to device.journeyState,
        "external_ids" to device.externalIds
    )

    private fun reply(exchange: HttpExchange, code: Int, body: Map<String, Any?>) = reply(exchange, code, json.toJson(body))

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
