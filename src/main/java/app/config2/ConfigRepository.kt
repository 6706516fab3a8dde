/*
 * Supplies the app config: it reads the config from the session store first and, only on a miss,
 * requests it from the API service for an account. A fetched body is parsed with Moshi and written
 * back to the store. getConfigOrFetch is the entry point; it calls getCachedConfig and then, if
 * needed, the private fetchConfig. Failures along either path end as a null result rather than an
 * exception.
 */
package app.config2

import app.config.NamiLogger
import app.filterParseError
import app.metrics.store.SessionStore
import app.model.ApiSuccessResponse
import app.model.AppApiService
import app.model.DeviceIdRepairFlow
import app.model.HttpErrorMapper
import app.model.ResponseMappingFlow
import app.nami.sync.SessionRefresher
import com.mirivan.NamiLanguageCode
import com.mirivan.api.model.AppConfig
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.single

internal class ConfigRepository(
    private val prefsDao: SessionStore,
    private val namiService: AppApiService,
    private val postDeviceUseCase: SessionRefresher,
    private val languageCode: NamiLanguageCode?,
    ) {

    fun getCachedConfig(): AppConfig? {
        return try {
            prefsDao.getAppConfig()
        } catch (error: Throwable) {
            // Any Throwable from the store read is handed to filterParseError and then returned as
            // null, so a stored value that cannot be read looks the same as an empty cache.
            error.filterParseError()
            return null
        }
    }

    private suspend fun fetchConfig(accountUuid: String): AppConfig? {
        val response = DeviceIdRepairFlow(
            ResponseMappingFlow(flow { emit(namiService.getConfig(accountUuid, languageCode?.code)) })
                .catch(HttpErrorMapper()),
            postDeviceUseCase
        ).single()
        // Only a success response is parsed and cached; any other response yields null and leaves
        // the stored config unchanged. A body that is not a String fails the cast inside the try
        // and is logged like a parse failure.
        return (response as? ApiSuccessResponse<*>)?.let { typedResponse ->
            try {
                val moshi = Moshi.Builder()
                    .add(Date::class.java, Rfc3339DateJsonAdapter())
                    .build()
                moshi.adapter(AppConfig::class.java).nullSafe().lenient()
                    .fromJson(typedResponse.body as String)
            } catch (e: Exception) {
                NamiLogger.warn("${AppConfig::class.java} Response json parsing exception occurred!")
                null
            }
        }?.also { appConfig ->
            prefsDao.setAppConfig(appConfig)
        }
    }

    suspend fun getConfigOrFetch(accountUuid: String): AppConfig? {
        return try {
            getCachedConfig() ?: run {
                NamiLogger.debug("Config not available in cache!")
                fetchConfig(accountUuid)?.also {
                    NamiLogger.debug("Config fetch successfully!")
                }
            }
        } catch (e: Exception) {
            return null
        }
    }
}
