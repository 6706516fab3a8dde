package app.config;

import android.app.Application;
import android.content.ComponentCallbacks2;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * Bundles activity, process-lifecycle and memory callbacks so one object can register for all
 * three.
 */
public interface LifecycleCallbacks
    extends Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver, ComponentCallbacks2 {}
