package com.mirivan

import android.content.Context
import androidx.annotation.Keep

/**
 * What an app tells the SDK at start: its context and app platform id, and optionally the log
 * level, the bypass-store and development modes, a settings list (such as "namiAPIHost=<url>",
 * "useStagingAPI" or "extendedClientInfo:<client>:<version>") and the config language.
 */
@Keep
class NamiConfiguration @JvmOverloads constructor(
    val context: Context,
    val appPlatformId: String,
    val logLevel: NamiLogLevel = NamiLogLevel.WARN,
    val bypassStore: Boolean = false,
    val developmentMode: Boolean = false,
    val settingsList: List<String>? = null,
    val namiLanguageCode: NamiLanguageCode? = null
)
