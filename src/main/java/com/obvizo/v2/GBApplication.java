/*
 * Keeps the application context in a static field and drives the three stats providers from the
 * app's lifecycle. onCreate stores the context first, then calls initProvider on each provider in
 * array order, then registers activity callbacks that pass every activity start and stop to all
 * providers. getAppContext returns null until onCreate has run, so the helpers here that open
 * preferences or assets need the application to be created first.
 */
package com.obvizo.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obvizo.v2.externalstats.core.providers.AbsBaseStatsProvider;
import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager;
import com.obvizo.v2.externalstats.core.providers.FlurryStatsManager;
import com.obvizo.v2.externalstats.core.providers.GoogleConversionTrackStatsManager;

public class GBApplication extends Application {

    private static Context sAppContext;

    private static final AbsBaseStatsProvider[] STATS_PROVIDERS = {
            FirebaseStatsManager.INSTANCE, FlurryStatsManager.INSTANCE, GoogleConversionTrackStatsManager.INSTANCE};

    public static Context getAppContext() {
        return sAppContext;
    }

    // This app runs alone: its preference files need no prefix
    public static String getSandboxDirPrefix() {
        // An empty prefix leaves each preference file name as given, so JWTokenManager opens
        // "jwtoken_preferences" exactly.
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the providers start, so any call they make to getAppContext already sees
        // the context.
        sAppContext = getApplicationContext();

        for (AbsBaseStatsProvider provider : STATS_PROVIDERS) {
            provider.initProvider();
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Each started activity goes to every provider in the array's order; the empty
                // callbacks below pass nothing on.
                for (AbsBaseStatsProvider provider : STATS_PROVIDERS) {
                    provider.startTrackingStats(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (AbsBaseStatsProvider provider : STATS_PROVIDERS) {
                    provider.stopTrackingStats(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
