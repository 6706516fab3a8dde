/*
 * Joins activity lifecycle callbacks, lifecycle-owner observation and component (configuration and
 * memory) callbacks into one interface, so one object can be registered for all three.
 * DefaultLifecycleObserver already supplies empty defaults for its own methods, so the defaults
 * added here cover the activity events.
 */
package app.config;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;

public interface LifecycleCallbacks
    extends Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver, ComponentCallbacks2 {
    // Activity callbacks an implementation leaves out do nothing.
    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    default void onActivityStarted(Activity activity) {}

    @Override
    default void onActivityResumed(Activity activity) {}

    @Override
    default void onActivityPaused(Activity activity) {}

    @Override
    default void onActivityStopped(Activity activity) {}

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    default void onActivityDestroyed(Activity activity) {}
}
