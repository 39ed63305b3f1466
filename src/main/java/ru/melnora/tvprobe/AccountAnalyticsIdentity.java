/*
 * Decides, for each finished identity lookup, whether to apply it and whether to report it. A
 * generation counter rejects superseded requests. A valid profile is reported when it changes or
 * when five minutes have passed since the last report. An invalid one clears the profile and
 * resets the last reported value.
 */
package ru.melnora.tvprobe;

final class AccountAnalyticsIdentity {
    static final class Result {
        final String profile;
        final boolean report;
        Result(String profile, boolean report) { this.profile = profile; this.report = report; }
    }

    static final long HEARTBEAT_MS = 5 * 60_000L;
    private int generation;
    private String lastReportedProfile;
    private long lastReportedAt;

    int begin() {
        return ++generation;
    }

    void cancel() {
        generation++;
    }

    Result complete(int request, String profile, long now) {
        // For example, begin returns 3 and then cancel moves the generation to 4, so completing
        // request 3 returns null.
        if (request != generation) return null;
        boolean valid = profile != null
                && profile.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
        if (!valid) {
            lastReportedProfile = null;
            return new Result(null, false);
        }
        boolean changed = !profile.equals(lastReportedProfile);
        // For example, a report at 1,000,000 ms and a call at 1,300,000 ms give a difference of
        // 300,000, so the heartbeat is due.
        boolean heartbeatDue = now - lastReportedAt >= HEARTBEAT_MS;
        boolean report = changed || heartbeatDue;
        if (report) {
            lastReportedProfile = profile;
            lastReportedAt = now;
        }
        return new Result(profile, report);
    }
}
