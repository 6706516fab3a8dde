/*
 * Builds the SDK base URL from a host picked out of optional environment flags, plus a fixed path
 * suffix.
 */
package app.config

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal object ApiHostResolver {
    fun resolveBaseUrl(environmentVariables: List<String>?): String {
        // Takes the text after the 12-character namiAPIHost= prefix; a null list or no match gives
        // the production host.
        val hostname = when {
            environmentVariables == null -> "https://app.api-host.example/"
            environmentVariables.contains("useStagingAPI") -> "https://app-staging.api-host.example/"
            else -> environmentVariables
                .firstOrNull { it.contains("namiAPIHost=") }
                ?.substring(12)
                ?: "https://app.api-host.example/"
        }

        return "${hostname}sdk/v2/platform/"
    }
}
