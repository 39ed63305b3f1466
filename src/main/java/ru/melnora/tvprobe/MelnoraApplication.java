/*
 * Starts analytics once when the application process is created, with location tracking off and
 * the profile ID cleared before activation.
 */
package ru.melnora.tvprobe;

import android.app.Application;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public final class MelnoraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppMetricaConfig config = AppMetricaConfig
                .newConfigBuilder("APPMETRICA_API_KEY")
                .withLocationTracking(false)
                .build();
        // No user profile ID is attached to analytics.
        AppMetrica.setUserProfileID(null);
        AppMetrica.activate(this, config);
    }
}
