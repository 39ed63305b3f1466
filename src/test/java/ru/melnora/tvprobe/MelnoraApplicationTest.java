/*
 * Checks that the Robolectric application is MelnoraApplication and that its start writes exactly
 * two AppMetrica lines: a cleared profile, then an activation with location tracking off.
 */
package ru.melnora.tvprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MelnoraApplicationTest {
    @Test
    public void startClearsTheProfileThenActivatesWithoutLocation() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MelnoraApplication);
        List<String> lines = ShadowLog.getLogsForTag("AppMetrica").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        // Exactly two lines, so no other AppMetrica call happens at start.
        assertEquals(2, lines.size());
        assertEquals("setUserProfileID null", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).startsWith("activate ")
                && lines.get(1).endsWith(" locationTracking=false"));
    }
}
