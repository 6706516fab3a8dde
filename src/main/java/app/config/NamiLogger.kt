/*
 * Logs SDK messages under one tag, filtered by a settable level, and error messages are always
 * logged.
 */
package app.config

import android.util.Log
import com.mirivan.NamiLogLevel

internal object NamiLogger {
    private val TAG = "NAMI"

    var level: NamiLogLevel = NamiLogLevel.WARN

    /**
     * Both flags read level once, at first use, so a later assignment to level changes debug
     * filtering but not info or warn filtering.
     */
    private val infoEnabled by lazy { level > NamiLogLevel.WARN }
    private val warnEnabled by lazy { level > NamiLogLevel.ERROR }

    fun debug(message: String) {
        if (level == NamiLogLevel.DEBUG) {
            Log.d(TAG, message)
        }
    }

    fun info(message: String) {
        if (infoEnabled) {
            Log.i(TAG, message)
        }
    }

    fun warn(message: String) {
        if (warnEnabled) {
            Log.w(TAG, message)
        }
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
