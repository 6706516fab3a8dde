package app

import android.app.Activity
import android.app.AlertDialog
import androidx.annotation.StringRes
import java.lang.ref.WeakReference

internal object ActivityUtils {
    /**
     * The simple class name of the activity, or an empty name when there is none.
     */
    fun getActivityName(activityRef: WeakReference<Activity>?): String =
        activityRef?.get()?.javaClass?.simpleName ?: ""

    /**
     * The OK button only dismisses the dialog; message is a string resource id, not text.
     */
    fun showMessageDialog(activity: Activity, @StringRes message: Int) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}

internal object AppNames {
    /**
     * The app's label as the launcher shows it, or null when it has none.
     */
    fun getAppName(context: android.content.Context): String? =
        context.applicationInfo?.loadLabel(context.packageManager)?.toString()
}
