/*
 * Checks a file against an expected size, an unchanged modification time and a SHA-512 digest.
 * verify reads the file in 64 KiB chunks and checks a deadline and a cancel flag around each read.
 * verify publishes its open stream so that cancel, called from another thread, can close it and
 * end a blocked read. Progress is reported at the start, at most about every 125 ms while reading,
 * and once more on success.
 */
package com.norroren.lingjing.mobile.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/** Streams a package file with an explicit nanosecond deadline and optional cancellation. */
public final class ApkFileVerifier {
    public interface Progress { void update(long read, long total); }

    /**
     * volatile so that cancel on another thread sees the stream verify has opened.
     */
    private volatile FileInputStream stream;
    /**
     * Nothing in the code shown clears this flag, so after cancel every later verify on this
     * instance throws verification_cancelled.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final LongSupplier clock;

    public ApkFileVerifier(LongSupplier clock) { this.clock = clock; }
    public ApkFileVerifier() { this(() -> System.nanoTime()); }

    public byte[] verify(
            File file,
            long expectedSize,
            byte[] expectedSha512,
            long timeoutMs,
            Progress progress
    ) throws Exception {
        // A SHA-512 digest is 64 bytes long, so any other length is rejected before the file is
        // touched.
        if (expectedSize <= 0 || timeoutMs <= 0 || expectedSha512.length != 64) {
            throw new IOException("verification_metadata_invalid");
        }
        // Milliseconds become nanoseconds: a 30,000 ms timeout puts the deadline 30,000,000,000 ns
        // past the current clock reading.
        long deadline = clock.getAsLong() + timeoutMs * 1_000_000L;
        check(deadline);
        if (!file.isFile() || file.length() != expectedSize) throw new IOException("verification_size_mismatch");
        // The modification time is recorded so that a file replaced or touched during the read is
        // caught afterward.
        long originalModified = file.lastModified();
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] buffer = new byte[65_536];
        long read = 0;
        long lastProgress = clock.getAsLong();
        progress.update(read, expectedSize);
        try {
            try (FileInputStream input = new FileInputStream(file)) {
                // The stream is published before the first read so that cancel can close it at any
                // point in the loop.
                stream = input;
                check(deadline);
                int count;
                while ((count = input.read(buffer)) != -1) {
                    check(deadline);
                    read += count;
                    // A file that grows past the expected size is rejected at once instead of
                    // being read to its end.
                    if (read > expectedSize) throw new IOException("verification_size_mismatch");
                    digest.update(buffer, 0, count);
                    long now = clock.getAsLong();
                    // 125,000,000 ns is 125 ms, the minimum gap between progress callbacks.
                    if (now - lastProgress >= 125_000_000L) { lastProgress = now; progress.update(read, expectedSize); }
                }
            }
        } catch (IOException error) {
            // cancel() closes the stream, which fails the read: that is reported as the cancel.
            check(deadline);
            // An I/O error that is neither a cancel nor a timeout is rethrown unchanged.
            throw error;
        } finally { stream = null; }
        check(deadline);
        // Size and modification time are checked again after the read, together with the count of
        // bytes read.
        if (read != expectedSize || file.length() != expectedSize || file.lastModified() != originalModified) {
            throw new IOException("verification_size_mismatch");
        }
        byte[] actual = digest.digest();
        if (!MessageDigest.isEqual(actual, expectedSha512)) throw new IOException("verification_hash_mismatch");
        progress.update(read, expectedSize);
        return actual;
    }

    public void cancel() {
        cancelled.set(true);
        FileInputStream current = stream;
        if (current != null) try { current.close(); } catch (IOException ignored) { }
    }

    /**
     * Cancellation or thread interruption is checked first, so it is reported even when the
     * deadline has also passed.
     */
    private void check(long deadline) throws IOException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("verification_cancelled");
        }
        if (clock.getAsLong() >= deadline) throw new InterruptedIOException("verification_timeout");
    }
}
