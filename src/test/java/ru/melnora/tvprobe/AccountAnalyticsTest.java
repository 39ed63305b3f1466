/*
 * Runs AccountAnalytics under Robolectric against a SiteServer whose accounts file maps the
 * signed-in session to PROFILE. The lookup answers on a worker and posts to the main looper, so
 * each test calls awaitAnswer before reading the AppMetrica lines in ShadowLog. The tests cover
 * the profile set on resume, the report and its five-minute renewal, signed-out or missing
 * cookies, and the answer dropped by pause.
 */
package ru.melnora.tvprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import example.site.SiteServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountAnalyticsTest {
    private static final String PROFILE = "0f8fad5b-d9cb-469f-a165-70867728950e";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private SiteServer site;
    private final AccountAnalytics analytics = new AccountAnalytics();

    @Before
    public void startSite() throws Exception {
        Path accounts = folder.newFile("accounts").toPath();
        // Only the signed-in session is listed, so the signed-out cookie in a later test finds no
        // account.
        Files.writeString(accounts, "signed-in=" + PROFILE + "\n");
        site = new SiteServer(accounts, folder.newFolder("posters").toPath());
    }

    @After
    public void stopSite() {
        analytics.close();
        site.close();
    }

    private static List<String> logged(String prefix) {
        return ShadowLog.getLogsForTag("AppMetrica").stream().map(item -> item.msg)
                .filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    private static String profile() {
        List<String> lines = logged("setUserProfileID ");
        // The last line wins, since each lookup logs a new profile line; with none logged, get
        // throws.
        return lines.get(lines.size() - 1);
    }

    /** Waits for the worker to post its answer to the main looper, then runs it. */
    private static void awaitAnswer() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls every 10 ms for up to 1,000 rounds, about ten seconds. It stops as soon as the
        // main looper has work queued.
        for (int wait = 0; wait < 1000 && main.isIdle(); wait++) Thread.sleep(10);
        assertFalse("no answer from the lookup", main.isIdle());
        main.idle();
    }

    @Test
    public void signedInAccountIsAppliedReportedAndRenewedByTheHeartbeat() throws Exception {
        CookieManager.getInstance().setCookie("https://streaming.example/", "session=signed-in");
        analytics.resume();
        awaitAnswer();
        assertEquals("setUserProfileID " + PROFILE, profile());
        assertEquals(List.of("reportEvent melnora_account_active {account_id=" + PROFILE + "}"),
                logged("reportEvent "));

        // Advancing the main looper's clock by five minutes runs the heartbeat. It starts another
        // lookup, which gives a second report for the unchanged profile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        awaitAnswer();
        assertEquals(2, logged("reportEvent ").size());
    }

    @Test
    public void noCookieOrSignedOutSessionLeavesTheProfileEmpty() throws Exception {
        analytics.resume();
        awaitAnswer();
        assertEquals("setUserProfileID null", profile());

        // pause comes before the cookie change so that resume starts a fresh lookup.
        analytics.pause();
        CookieManager.getInstance().setCookie("https://streaming.example/", "session=signed-out");
        analytics.resume();
        awaitAnswer();
        assertEquals("setUserProfileID null", profile());
        assertTrue(logged("reportEvent ").isEmpty());
    }

    @Test
    public void pauseDropsTheAnswerInFlight() throws Exception {
        CookieManager.getInstance().setCookie("https://streaming.example/", "session=signed-in");
        analytics.resume();
        // The answer still arrives on the looper, but pause has cancelled its ticket, so only the
        // empty profile is applied.
        analytics.pause();
        awaitAnswer();
        assertEquals("setUserProfileID null", profile());
        assertTrue(logged("reportEvent ").isEmpty());
    }
}
