/*
 * Stand-in for the AppMetrica SDK's configuration (see AppMetrica): it keeps the values the app
 * sets, and a setting left out stays null.
 */
package io.appmetrica.analytics;

public final class AppMetricaConfig {
    final String apiKey;
    final Boolean locationTracking;

    private AppMetricaConfig(String apiKey, Boolean locationTracking) {
        this.apiKey = apiKey;
        this.locationTracking = locationTracking;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private Boolean locationTracking;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withLocationTracking(boolean enabled) {
            locationTracking = enabled;
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(apiKey, locationTracking);
        }
    }
}
