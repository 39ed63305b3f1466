/*
 * Tests AccountAnalyticsIdentity on its own, without Android. Each lookup gets a ticket from
 * begin, and complete returns null for a ticket that is no longer the latest or was cancelled.
 * Otherwise it returns the profile and whether to report it, based on the previous report and the
 * elapsed milliseconds.
 */
package ru.melnora.tvprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountAnalyticsIdentityTest {
    private static final String FIRST = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String SECOND = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private final AccountAnalyticsIdentity identity = new AccountAnalyticsIdentity();

    @Test
    public void supersededOrCancelledRequestsAreDropped() {
        int older = identity.begin();
        int newer = identity.begin();
        // The older ticket was superseded by newer, so its answer is dropped even though it
        // carries a valid id.
        assertNull(identity.complete(older, FIRST, 0));
        assertTrue(identity.complete(newer, FIRST, 0).report);
        int cancelled = identity.begin();
        identity.cancel();
        assertNull(identity.complete(cancelled, FIRST, 1000));
    }

    @Test
    public void invalidIdClearsTheProfileAndTheLastReport() {
        assertTrue(identity.complete(identity.begin(), FIRST, 0).report);
        // A value that is not a valid id yields no profile. It also clears the last report, so
        // FIRST is reported again only 1,000 ms later.
        AccountAnalyticsIdentity.Result invalid = identity.complete(identity.begin(), "FIRST-ACCOUNT", 1000);
        assertNull(invalid.profile);
        assertFalse(invalid.report);
        assertTrue(identity.complete(identity.begin(), FIRST, 2000).report);
    }

    @Test
    public void reportsOnChangeOrAfterFiveMinutes() {
        assertTrue(identity.complete(identity.begin(), FIRST, 1_000_000).report);
        // 1_299_999 is 299,999 ms after the first report, just under five minutes, so nothing is
        // reported.
        AccountAnalyticsIdentity.Result same = identity.complete(identity.begin(), FIRST, 1_299_999);
        assertEquals(FIRST, same.profile);
        assertFalse(same.report);
        // Exactly 300,000 ms later the same profile is reported again. SECOND, 1 ms after that, is
        // reported only because it changed.
        assertTrue(identity.complete(identity.begin(), FIRST, 1_300_000).report);
        assertTrue(identity.complete(identity.begin(), SECOND, 1_300_001).report);
    }
}
