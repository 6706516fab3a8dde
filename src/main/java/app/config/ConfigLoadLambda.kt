/*
 * Suspends to get the owner's app config from its repository for its appId.
 */
package app.config

import com.mirivan.api.model.AppConfig

internal class ConfigLoadLambda(private val owner: PaywallHandler) {

    suspend fun invoke(): AppConfig? {
        return with(owner) {
            configRepository.getConfigOrFetch(appId)
        }
    }
}
