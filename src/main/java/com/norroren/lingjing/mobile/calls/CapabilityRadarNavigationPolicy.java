/*
 * Checks a pending navigation intent's fields against fixed formats, checks that a source id
 * hashes to an expected SHA-256 value, and limits how old a pending intent may be. Every check
 * returns false rather than throwing on null or malformed input.
 */
package com.norroren.lingjing.mobile.calls;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/** Pure, fail-closed intent contract for Capability Radar navigation. */
public final class CapabilityRadarNavigationPolicy {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long MAX_PENDING_AGE_MS = 24L * 60L * 60L * 1_000L;
    /**
     * The first character must be alphanumeric and up to 159 more may follow, so ids are 1 to 160
     * characters long.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9:_.-]{0,159}");
    /**
     * Only lowercase hex is accepted, so an uppercase digest fails.
     */
    private static final Pattern SHA256 = Pattern.compile("[a-f0-9]{64}");

    private CapabilityRadarNavigationPolicy() {}

    public static boolean valid(String reportId, String digest, String version) {
        // The version must match the same 64-character lowercase hex form as the digest.
        return reportId != null
                && digest != null
                && version != null
                && ID.matcher(reportId).matches()
                && SHA256.matcher(digest).matches()
                && SHA256.matcher(version).matches();
    }

    public static boolean owns(String expectedHash, String sourceId) {
        if (sourceId == null || sourceId.isEmpty() || expectedHash == null || !SHA256.matcher(expectedHash).matches()) {
            return false;
        }
        try {
            byte[] value = MessageDigest.getInstance("SHA-256").digest(sourceId.getBytes(StandardCharsets.UTF_8));
            StringBuilder actual = new StringBuilder(64);
            // Each byte is masked to 0–255 and written as two lowercase hex digits, which gives 64
            // characters in the same case the SHA256 pattern requires.
            for (byte item : value) actual.append(String.format("%02x", item & 0xff));
            // MessageDigest.isEqual compares the two ASCII hex strings byte by byte.
            return MessageDigest.isEqual(
                    expectedHash.getBytes(StandardCharsets.US_ASCII),
                    actual.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean fresh(long createdAtMs, long nowMs) {
        // A createdAtMs later than nowMs is rejected. An age of exactly MAX_PENDING_AGE_MS is
        // already stale.
        return createdAtMs > 0L && nowMs >= createdAtMs && nowMs - createdAtMs < MAX_PENDING_AGE_MS;
    }
}
