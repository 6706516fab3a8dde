/*
 * Builds the SDK's shared services from one NamiConfiguration and hands the same instances to
 * every consumer. Almost every member is lazy, so each is built on first access and then reused,
 * and building one can build its dependencies first. For example, the first read of paywallHandler
 * builds the network service, the preferences store, the Room database, the session refresher and
 * the config repository. Request headers come from a single interceptor that the serialized OkHttp
 * client uses, and Retrofit wraps that client.
 */
package app.config

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.room.Room
import app.AppNames
import app.config2.ConfigRepository
import app.config2.CustomerJourneyRepository
import app.config2.PurchaseRepository
import app.metrics.store.NamiPrefsStore
import app.metrics.store.SessionStore
import app.model.AppApiService
import app.model.DeviceHeaders
import app.model.HeadersInterceptor
import app.nami.store.RfvRecorder
import app.nami.sync.EntitlementSyncer
import app.nami.sync.SessionRefresher
import com.mirivan.NamiConfiguration
import com.mirivan.store.NamiDatabase
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date
import java.util.Locale
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

internal class ServiceContainer(namiConfig: NamiConfiguration) {

    val appContext: Context = namiConfig.context.applicationContext
    val settings: SdkConfig = SdkConfig(namiConfig)

    fun getAppEnvironment(): String {
        return settings.environment.environmentName
    }

    private val clientInfo by lazy {
        val headers = mutableMapOf<String, String>()
        // Only the first settings entry containing "extendedClientInfo" is used, split on colons.
        // For "extendedClientInfo:flutter:3.1" the headers become extended-client=flutter and
        // extended-client-version=3.1. A field that is missing is left out, not sent empty.
        namiConfig.settingsList?.find { it.contains("extendedClientInfo") }
            ?.split(":")?.also {
                it.getOrNull(1)?.let { headers.put("extended-client", it) }
                it.getOrNull(2)?.let { headers.put("extended-client-version", it) }
            }

        val appName = AppNames.getAppName(appContext) ?: "Unknown"
        // A failed package lookup and a null versionName both end up as "Unknown", so the user
        // agent and the device headers always get a string.
        val appVsn = try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: "Unknown"
        val agent =
            "$appName/$appVsn okhttp/4.9.3 (${Build.MANUFACTURER}; ${Build.MODEL}; SDK ${Build.VERSION.SDK_INT}; Android ${Build.VERSION.RELEASE})"

        HeadersInterceptor(
            headers = DeviceHeaders(
                appEnv = getAppEnvironment(),
                appVersion = appVsn,
                marketplaceAppId = appContext.packageName,
                osVersion = "${Build.VERSION.RELEASE}|${Build.VERSION.SDK_INT}",
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                osName = "android",
                sdkVersion = "2.0.0",
                sdkClient = "android",
                country = Locale.getDefault().country,
                language = Locale.getDefault().language
            ),
            userAgent = agent,
            extraHeaders = headers
        )
    }
    /**
     * The hash covers only the extended-client headers, not the device headers. Reading it for the
     * first time also builds clientInfo.
     */
    val clientInfoHash: Int by lazy {
        clientInfo.extraHeaders.hashCode()
    }

    val moshi: Moshi by lazy {
        Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter()).build()
    }

    val settingsStore: SessionStore by lazy {
        NamiPrefsStore(namiConfig.context, moshi)
    }

    val namiService: AppApiService by lazy {
        val baseUrl = settings.baseUrl
        // With both limits set to 1, OkHttp runs at most one call at a time. Other calls wait in
        // its queue, so requests to the API never overlap.
        val dispatcher = Dispatcher()
        dispatcher.maxRequests = 1
        dispatcher.maxRequestsPerHost = 1

        val httpClient =
            OkHttpClient.Builder().dispatcher(dispatcher).addInterceptor(clientInfo).build()
        // Retrofit tries converter factories in the order they were added. The scalars converter
        // therefore handles plain String and primitive bodies before Moshi sees them.
        retrofit2.Retrofit.Builder().client(httpClient).baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build().create(AppApiService::class.java)

    }

    val appPlatformId: String = namiConfig.appPlatformId

    //database

    private val database by lazy {
        Room
            .databaseBuilder(
                appContext.applicationContext,
                NamiDatabase::class.java,
                "nami_database"
            )
            .addMigrations(EngageDatabaseMigrations.MIGRATION_1_2)
            .build()
    }

    val localStore by lazy {
        RfvRecorder(this, database)
    }

    val sessionRefresher by lazy {
        SessionRefresher(
            this.appPlatformId,
            this.clientInfoHash,
            this.namiService,
            this.settingsStore,
            this.localStore

        )
    }

    /**
     * This is `= lazy`, not `by lazy`, so the property's type is Lazy<EntitlementSyncer>. Callers
     * must read `.value`, and they can check isInitialized() without building the syncer.
     */
    val entitlementSyncer = lazy {
        // The device id is read once, when this repository is first created, and later device id
        // changes do not reach it.
        EntitlementSyncer(appPlatformId, namiService, settingsStore.getDeviceId())
    }

    val configRepository by lazy {
        ConfigRepository(settingsStore, namiService, sessionRefresher, namiConfig.namiLanguageCode)
    }

    val customerJourneyRepository by lazy {
        CustomerJourneyRepository(settingsStore, moshi)
    }

    val purchaseRepository by lazy {
        PurchaseRepository(settingsStore, moshi)
    }

    /**
     * The platform id comes straight from namiConfig, which is the same value stored in
     * appPlatformId.
     */
    val paywallHandler by lazy {
        PaywallHandler(
            namiConfig.appPlatformId,
            clientInfoHash,
            namiService,
            settingsStore,
            configRepository,
            localStore,
            sessionRefresher,
            appContext
        )
    }
}
