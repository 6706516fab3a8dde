/*
 * Throttles clicks: each click marks the view unclickable, schedules re-enabling 300 ms later,
 * then runs the action.
 */
package app

import android.view.View

private fun handleThrottledClick(
    v: View,
    invokeWhenClicked: () -> Unit,
    @Suppress("UNUSED_PARAMETER") view: View,
) {
    v.isClickable = false
    // re-enable clicks after 300 ms
    v.postDelayed(
        { v.isClickable = true },
        300L,
    )
    invokeWhenClicked()
}

internal fun View.onThrottledClick(
    invokeWhenClicked: () -> Unit,
) =
    setOnClickListener { view -> handleThrottledClick(this, invokeWhenClicked, view) }
