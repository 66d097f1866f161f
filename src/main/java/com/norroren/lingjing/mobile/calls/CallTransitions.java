/*
 * Keeps a fixed table of which call status may follow which, keyed by status string, and answers
 * from it whether a move is allowed and whether a status is terminal. Three further predicates
 * decide media handling from the status, a sync flag and ordering counters.
 */
package com.norroren.lingjing.mobile.calls;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared call lifecycle transition table. */
public final class CallTransitions {
    private static final Map<String, List<String>> NEXT;

    static {
        Map<String, List<String>> next = new HashMap<>();
        next.put("received", Arrays.asList("ringing", "failed", "missed", "declined"));
        next.put("ringing", Arrays.asList("accepted", "declined", "missed", "failed"));
        next.put("accepted", Arrays.asList("connecting", "failed", "ended"));
        next.put("connecting", Arrays.asList("connected", "failed", "ended"));
        next.put("connected", Arrays.asList("ended", "failed"));
        // The map is read-only after class init. Statuses that appear only as successors, such as
        // ended, failed, missed and declined, have no entry and so have no successors.
        NEXT = Collections.unmodifiableMap(next);
    }

    public static boolean allows(String current, String requested) {
        // An unknown current status gets an empty list, so nothing is allowed: allows("ringing",
        // "accepted") is true, allows("connected", "ringing") is false.
        return NEXT.getOrDefault(current, Collections.emptyList()).contains(requested);
    }
    /**
     * Any string without an entry counts as terminal, including misspelled or unknown statuses.
     */
    public static boolean terminal(String status) { return !NEXT.containsKey(status); }
    public static boolean needsMedia(String status, boolean media, boolean notification, boolean foregroundService) {
        // && binds tighter than ||, so this is false only when the status is connected and at
        // least one of the three flags is false.
        return !"connected".equals(status) || media && notification && foregroundService;
    }
    public static boolean canStartMedia(String status, boolean synced, long generation, long foreground) {
        // The comparison is strict, so a generation equal to foreground does not allow a start.
        return synced
                && ("accepted".equals(status) || "connecting".equals(status))
                && generation > foreground;
    }
    public static boolean canReuseMedia(String status, boolean synced, long holder, long lastReconnect, long foreground) {
        // The holder value is checked as the generation; a connected call also qualifies, but only
        // when lastReconnect is strictly newer than foreground.
        return canStartMedia(status, synced, holder, foreground)
                || (synced && "connected".equals(status) && lastReconnect > foreground);
    }
    private CallTransitions() {}
}
