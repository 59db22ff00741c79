/*
 * Keeps a static handle on the application and follows activity lifecycle events to know which
 * activity is current. Created and resumed activities become current, a destroyed one is cleared
 * only while it is still current, and the other events change nothing.
 */
package com.calbeno;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Knows the activity in front, which HtmlSource builds its WebViews and dialogs in. */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApplication instance;
    private Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until Android runs this onCreate, getInstance gives null.
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Because of this check, a newer activity that was created or resumed before the old one
        // is destroyed stays current.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
