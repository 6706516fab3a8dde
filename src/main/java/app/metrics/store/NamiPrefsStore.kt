/*
 * Implements the session store on one private SharedPreferences file. It holds the config, device
 * and identity values, the proxy purchase, journey state, entitlements, purchase JSON and
 * per-entitlement timestamps. Plain values are saved as they are, while objects are turned into
 * JSON strings with Moshi and parsed back on read. Each setter runs its own edit block, so every
 * write is a separate edit. Getters return null, or a default value, when their key is absent.
 */
package app.metrics.store

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.mirivan.api.model.AppConfig
import com.mirivan.api.response.ActiveEntitlement
import com.mirivan.api.response.ActiveEntitlementJsonAdapter
import com.mirivan.billing.ProxyPurchase
import com.squareup.moshi.Moshi

internal class NamiPrefsStore(context: Context, val moshi: Moshi) : SessionStore {

    private val prefs = context.getSharedPreferences("NAMI_PREFS", Context.MODE_PRIVATE)

    override fun setAppConfig(appConfig: AppConfig) {
        prefs.edit {
            // The nullSafe, lenient adapter is built from the injected Moshi on each call, and
            // getAppConfig reads the string back with the same adapter settings.
            val adapter = moshi.adapter(AppConfig::class.java).nullSafe().lenient()
            putString("KEY_CONFIG", adapter.toJson(appConfig))
        }
    }

    override fun getAppConfig(): AppConfig? {
        return prefs.getString("KEY_CONFIG", null)?.let {
            moshi.adapter(AppConfig::class.java).nullSafe().lenient().fromJson(it)
        }
    }

    override fun clearAppConfig() {
        prefs.edit { remove("KEY_CONFIG") }
    }

    override fun getApiVersion(): String? {
        return prefs.getString("KEY_API_VERSION", null)
    }

    override fun setApiVersion(version: String) {
        prefs.edit { putString("KEY_API_VERSION", version) }
    }

    override fun getDeviceId(): String? {
        return prefs.getString("KEY_NAMI_UUID", null)
    }

    override fun setDeviceId(deviceId: String) {
        prefs.edit { putString("KEY_NAMI_UUID", deviceId) }
    }

    // Returns the current session counter and stores the incremented value
    override fun getAndIncrementSessionCounter(): Int {
        // The default of 1 means the first call ever returns 1 and leaves 2 stored; the next call
        // returns 2 and stores 3.
        val counter = prefs.getInt("KEY_SESSION_COUNTER", 1)
        prefs.edit { putInt("KEY_SESSION_COUNTER", counter + 1) }
        return counter
    }

    override fun setDeviceHash(deviceHash: Int) {
        // Stored as a string, not an int, so getDeviceHash parses it back with toInt.
        prefs.edit { putString("KEY_DEVICE_HASH", deviceHash.toString()) }
    }

    override fun getDeviceHash(): Int? {
        // An absent key gives null; toInt throws if the stored text is not an integer.
        return prefs.getString("KEY_DEVICE_HASH", null)?.toInt()
    }

    override fun getExternalIdentifier(): String? {
        return prefs.getString("EXTERNAL_IDENTIFIER", null)
    }

    override fun setExternalIdentifier(externalIdentifier: String) {
        prefs.edit {
            putString("EXTERNAL_IDENTIFIER", externalIdentifier)
        }
    }

    override fun clearExternalIdentifier() {
        prefs.edit { remove("EXTERNAL_IDENTIFIER") }
    }

    override fun setProxyPurchase(purchase: ProxyPurchase?) {
        prefs.edit {
            // With nullSafe, a null purchase is written as the JSON text null instead of removing
            // the key, and getProxyPurchase parses that text back to null.
            val adapter = moshi.adapter(ProxyPurchase::class.java).nullSafe().lenient()
            putString("PROXY_PURCHASE", adapter.toJson(purchase))
        }
    }

    override fun getProxyPurchase(): ProxyPurchase? {
        return prefs.getString("PROXY_PURCHASE", null)?.let {
            moshi.adapter(ProxyPurchase::class.java).nullSafe().lenient().fromJson(it)
        }
    }


    override fun clearProxyPurchase() {
        prefs.edit { remove("PROXY_PURCHASE") }
    }

    override fun clearSession() {
        // Removes every key in this file, including the timestamp entries stored under entitlement
        // ids.
        prefs.edit { clear() }
    }

    override fun setCustomerJourneyStateJson(customerJourneyStateJson: String) {
        prefs.edit {
            putString("JOURNEY_STATE", customerJourneyStateJson)
        }
    }

    override fun getCustomerJourneyStateJson(): String? {
        return prefs.getString("JOURNEY_STATE", null)
    }


    override fun setEntitlements(activeEntitlements: Set<ActiveEntitlement>) {
        val adapter = ActiveEntitlementJsonAdapter(moshi)

        // The result is kept as a string set, so entitlements that encode to identical JSON are
        // stored once.
        val jsonSet = activeEntitlements
            .mapNotNull { adapter.toJson(it) }
            .toSet()

        prefs.edit { putStringSet("KEY_ACTIVE_ENTITLEMENTS", jsonSet) }
    }

    override fun getEntitlements(): Set<ActiveEntitlement>? {
        val storedSet = prefs.getStringSet("KEY_ACTIVE_ENTITLEMENTS", null)
        val adapter = ActiveEntitlementJsonAdapter(moshi)
        // Returns null when nothing was ever saved, and an empty set when an empty set was saved.
        return storedSet?.let { jsonSet ->
            jsonSet.mapNotNull { adapter.fromJson(it) }.toSet()
        }
    }


    override fun setPurchaseJsonSet(purchaseJsonSet: Set<String>) {
        prefs.edit {
            putStringSet("KEY_NAMI_PURCHASE_JSON_SET", purchaseJsonSet)
        }
    }

    override fun getPurchaseJsonSet(): Set<String>? {
        return prefs.getStringSet("KEY_NAMI_PURCHASE_JSON_SET", null)
    }


    override fun getTimestamp(entitlementRefId: String): Long {
        // The entitlement id itself is the key, so these entries share one key space with the
        // fixed keys above; an id with no entry reads as 0.
        return prefs.getLong(entitlementRefId, 0)
    }

    override fun putTimestamp(entitlementRefId: String, timestamp: Long) {
        prefs.edit { putLong(entitlementRefId, timestamp) }
    }

    override fun remove(entitlementRefId: String) {
        // Deletes whatever key equals the id, which is the same key that putTimestamp writes to.
        prefs.edit { remove(entitlementRefId) }
    }
}
