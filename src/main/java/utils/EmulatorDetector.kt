/*
 * True when the build fingerprint, model or product string matches any one of five emulator
 * markers.
 */
package utils

import android.os.Build

internal object EmulatorDetector {
    /**
     * True on the Android SDK's emulators.
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk")
}
