package com.mirivan.example

import android.app.Application
import com.mirivan.Nami
import com.mirivan.NamiConfiguration
import com.mirivan.NamiLogLevel

/**
 * The example app: it starts the SDK against the API server that the "example.apiHost" system
 * property names, in bypass-store mode when "example.bypassStore" is true.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Without the apiHost property the SDK is never configured and the screen runs without it.
        val apiHost = System.getProperty("example.apiHost") ?: return
        // Only the exact text "true" turns bypass-store mode on; any other value or no property
        // leaves it off.
        Nami.configure(
            NamiConfiguration(
                context = this,
                appPlatformId = "app-platform-example",
                logLevel = NamiLogLevel.DEBUG,
                bypassStore = System.getProperty("example.bypassStore") == "true",
                settingsList = listOf("namiAPIHost=$apiHost", "extendedClientInfo:example:1.0")
            )
        )
    }
}
