/*
 * Links the analytics profile to the signed-in site account while the screen is in the foreground.
 * On resume, a heartbeat on the main looper calls refresh every five minutes. Each refresh reads
 * the site cookie on the main thread, asks the account endpoint for a profile id on a single
 * worker thread, and posts the answer back to the main thread. There, AccountAnalyticsIdentity
 * drops stale answers and decides whether to emit an activity event. Call order is resume, then
 * any number of refresh/pause pairs, then close.
 */
package ru.melnora.tvprobe;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import io.appmetrica.analytics.AppMetrica;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountAnalytics {
    private static final String SITE = "https://streaming.example/";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs lookups one at a time, in submission order; shutdownNow in close
     * interrupts a running one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AccountAnalyticsIdentity identity = new AccountAnalyticsIdentity();
    /**
     * Both flags are only read and written on the main thread, including inside the posted
     * completion, so they need no locking.
     */
    private boolean foreground;
    private boolean closed;
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (!foreground || closed) return;
            refresh();
            main.postDelayed(this, AccountAnalyticsIdentity.HEARTBEAT_MS);
        }
    };

    /**
     * Removing pending callbacks before running the heartbeat keeps repeated resume calls from
     * starting parallel five-minute chains.
     */
    void resume() {
        foreground = true;
        main.removeCallbacks(heartbeat);
        heartbeat.run();
    }

    void pause() {
        foreground = false;
        main.removeCallbacks(heartbeat);
        // Bumping the generation makes any lookup still in flight return null from complete, so
        // its late result is discarded.
        identity.cancel();
        AppMetrica.setUserProfileID(null);
    }

    void refresh() {
        if (!foreground || closed) return;
        // The generation number is captured now and compared at completion; a later refresh or
        // pause invalidates this request.
        int request = identity.begin();
        String cookie = CookieManager.getInstance().getCookie(SITE);
        // The profile is cleared until the lookup finishes, so events in the meantime are not tied
        // to a possibly stale account.
        AppMetrica.setUserProfileID(null);
        worker.execute(() -> {
            String profile = null;
            HttpsURLConnection connection = null;
            try {
                // With no cookie, no request is made; profile stays null, and the completion
                // clears the profile and resets the last report.
                if (cookie != null && !cookie.isEmpty()) {
                    connection = (HttpsURLConnection) new URL(
                            "https://streaming.example/account/app-analytics-identity").openConnection();
                    // Redirects are not followed, so a redirect (for example, to a login page) is
                    // a non-200 code and leaves the profile unresolved.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Cookie", cookie);
                    if (connection.getResponseCode() == 200) {
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream payload = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[1024];
                            int read;
                            while ((read = input.read(chunk)) != -1) {
                                payload.write(chunk, 0, read);
                                // The body is capped at 4096 bytes; a longer response throws, and
                                // the catch treats it like any other failure.
                                if (payload.size() > 4096) throw new IllegalStateException("Invalid identity response");
                            }
                            JSONObject data = new JSONObject(new String(payload.toByteArray(), StandardCharsets.UTF_8));
                            // An explicit JSON null or a missing key both yield null.
                            profile = data.isNull("profile_id") ? null : data.optString("profile_id", null);
                        }
                    }
                }
            } catch (Exception ignored) {
                // On failure the profile stays unresolved and is cleared below.
            } finally {
                if (connection != null) connection.disconnect();
            }
            String resolved = profile;
            main.post(() -> {
                // The state is checked again because pause or close may have run while the worker
                // was busy.
                if (closed || !foreground) return;
                AccountAnalyticsIdentity.Result result =
                        identity.complete(request, resolved, SystemClock.elapsedRealtime());
                // Null means this answer belongs to an older request.
                if (result == null) return;
                AppMetrica.setUserProfileID(result.profile);
                if (result.report) {
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("account_id", result.profile);
                    AppMetrica.reportEvent("melnora_account_active", parameters);
                }
            });
        });
    }

    /**
     * pause runs first so the heartbeat and in-flight results are cancelled before the worker is
     * shut down.
     */
    void close() {
        pause();
        closed = true;
        worker.shutdownNow();
    }
}
