/*
 * Accepts only proactive-insight intents sent over the push or call channel that carry well-formed
 * ids and a target hash. Ownership requires both a matching source id and the SHA-256 check shared
 * with CapabilityRadarNavigationPolicy, and a pending intent stays fresh for fifteen minutes.
 */
package com.norroren.lingjing.mobile.calls;

import java.util.regex.Pattern;

/** Pure contract for proactive-insight intents. */
public final class InsightNotificationNavigationPolicy {
    private static final long MAX_PENDING_AGE_MS = 15L * 60L * 1_000L;
    /**
     * Unlike the radar id pattern, this one has no dot and lets any listed character, including
     * ':', come first.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9:_-]{1,160}");
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");

    private InsightNotificationNavigationPolicy() {}

    public static boolean valid(String type, String channel, String sessionId, String sourceId, String targetHash) {
        return "proactive_insight".equals(type)
                && ("push".equals(channel) || "call".equals(channel))
                && sessionId != null
                && ID.matcher(sessionId).matches()
                && sourceId != null
                && ID.matcher(sourceId).matches()
                && targetHash != null
                && SHA256.matcher(targetHash).matches();
    }

    public static boolean owns(String expectedHash, String target, String expectedId, String sourceId) {
        // A null expectedId fails before equals is called. The target string is hashed and
        // compared with expectedHash.
        return expectedId != null
                && expectedId.equals(sourceId)
                && CapabilityRadarNavigationPolicy.owns(expectedHash, target);
    }

    public static boolean fresh(long createdAtMs, long nowMs) {
        // The window is 900,000 ms: created at 1,000 and checked at 900,999 is fresh, but checked
        // at 901,000 it is not.
        return createdAtMs > 0L && nowMs >= createdAtMs && nowMs - createdAtMs < MAX_PENDING_AGE_MS;
    }
}
