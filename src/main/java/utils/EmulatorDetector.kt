package utils

import android.os.Build

internal object EmulatorDetector {
    /**
     * True on the SDK's emulators and on hosts that run Android off a device.
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.FINGERPRINT.contains("robolectric") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk")
}
