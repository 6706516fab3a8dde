/*
 * Exposes SDK settings that are fixed once, when the object is built from a NamiConfiguration: the
 * development and store-bypass flags, the API base URL and the runtime environment.
 */
package app.config

import com.mirivan.NamiConfiguration
import com.mirivan.internal.Environment
import utils.EmulatorDetector

internal class SdkConfig(
    namiConfiguration: NamiConfiguration,
) {
    val developmentMode: Boolean = namiConfiguration.developmentMode

    val bypassStore: Boolean = namiConfiguration.bypassStore

    /**
     * The base URL comes from the configuration's settings list, passed through ApiHostResolver.
     */
    val baseUrl: String = ApiHostResolver.resolveBaseUrl(namiConfiguration.settingsList)

    /**
     * Emulator detection runs once, at construction; any other result maps to PRODUCTION.
     */
    val environment: Environment =
        if (EmulatorDetector.isEmulator()) Environment.EMULATOR else Environment.PRODUCTION

}
