/*
 * Robolectric tests of the ApkIntegrity module and its ApkFileVerifier against a seeded
 * 200,000-byte file in the cache directory and its SHA-512 digest. Checks run three ways: through
 * the JS bridge with verifyApk, straight on the module with Answer objects, and on a verifier
 * given a fake nanosecond clock. Holding the js.events monitor lets a test start a second request
 * or a cancel while the first is still running. Every outcome is reduced by failure() to one error
 * code, so each case needs only one assertion.
 */
package com.norroren.lingjing.mobile.update

import android.net.Uri
import com.facebook.react.bridge.WritableMap
import com.norroren.lingjing.mobile.example.*
import java.io.*
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.function.LongSupplier
import kotlin.random.Random
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ApkIntegrityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val js = ReactJsSide(app)
  private val module = js.modules.getValue("ApkIntegrity") as ApkIntegrityModule
  // The fixed seed gives the same bytes on every run, so the digest and size below stay stable.
  private val bytes = Random(15).nextBytes(200_000)
  private val size = bytes.size.toLong()
  private val apk = File(app.cacheDir, "lingjing-update-v7.apk").apply { writeBytes(bytes) }
  private val sha512 = MessageDigest.getInstance("SHA-512").digest(bytes)
  // The module takes the digest as Base64 text, 88 characters for 64 bytes, while the verifier
  // takes the raw bytes.
  private val hash = Base64.getEncoder().encodeToString(sha512)
  private val uri = Uri.fromFile(apk).toString()
  private val quiet = ApkFileVerifier.Progress { _, _ -> }

  // The defaults form a request that passes, so each refused case changes exactly one argument;
  // numbers are Doubles as JS would send them.
  private fun verify(id: String = "r", uri: String = this.uri, size: Double = this.size.toDouble(), hash: String = this.hash, timeoutMs: Double = 30_000.0) =
    js.call("ApkIntegrity", "verifyApk", id, uri, size, hash, timeoutMs)
  private fun start(id: String, answer: Answer) = module.verifyApk(id, uri, size.toDouble(), hash, 30_000.0, answer)
  // A bridge rejection yields its code, a verifier exception yields its message (which holds the
  // code), and success yields null.
  private fun failure(block: () -> Any?) = runCatching(block).exceptionOrNull()
    .let { (it as? Rejection)?.code ?: it?.message }
  private fun progress() = js.events.filter { it.first == "apkVerificationProgress" }.map { (it.second as WritableMap).toHashMap() }
  /** A nanosecond clock, stepMs on at every reading. */
  private fun clock(stepMs: Long): LongSupplier { var now = 0L; return LongSupplier { now.also { now += stepMs * 1_000_000 } } }

  @Test
  fun job15_verifyApkChecksTheDownloadOneAtATimeWithProgress() {
    val first = Answer()
    val second = Answer()
    synchronized(js.events) { // holds the running check at its first progress event
      start("update-7", first)
      start("update-8", second)
      assertEquals("verification_busy", second.rejection?.code)
      module.cancelVerification("update-8") // not the running request: ignored
    }
    assertTrue(settle { first.settled })
    assertEquals(mapOf("sha512" to hash, "size" to size.toDouble()), (first.value as WritableMap).toHashMap())
    val total = size.toDouble()
    assertEquals(listOf(0.0, total), progress().map { it["verifiedBytes"] }.let { listOf(it.first(), it.last()) })
    // With verifiedBytes removed, all events are identical, so the refused update-8 never emitted
    // progress.
    assertEquals(setOf(mapOf("requestId" to "update-7", "totalBytes" to total)), progress().map { it - "verifiedBytes" }.toSet())
  }

  @Test
  fun verifyApk_cancelVerificationStopsTheRunningRequest() {
    val answer = Answer()
    synchronized(js.events) {
      start("update-7", answer)
      module.cancelVerification("update-7")
    }
    assertTrue(settle { answer.settled })
    assertEquals("verification_cancelled", answer.rejection?.code)
  }

  @Test
  fun verifyApk_refusesArgumentsOutsideItsRules() {
    val outside = File(app.filesDir, "lingjing-update-v7.apk").apply { writeBytes(bytes) }
    val link = File(app.cacheDir, "lingjing-update-v8.apk").also { Files.createSymbolicLink(it.toPath(), outside.toPath()) }
    // Covered: a bad or 101-character id, a content, host, query or fragment URI, a file outside
    // the cache, a path escaping via .. or a symlink, an odd name, a size of zero, a fraction or
    // 2^30+1, timeouts just outside 1,000 to 120,000, a short hash and a non-Base64 character.
    val refused = listOf<() -> Any?>(
      { verify("update 7") }, { verify("u".repeat(101)) },
      { verify(uri = "content://${app.packageName}${apk.path}") }, { verify(uri = "file://host${apk.path}") },
      { verify(uri = "$uri?v=7") }, { verify(uri = "$uri#v7") },
      { verify(uri = Uri.fromFile(outside).toString()) }, { verify(uri = "file://${app.cacheDir.path}/../files/lingjing-update-v7.apk") },
      { verify(uri = Uri.fromFile(link).toString()) }, { verify(uri = Uri.fromFile(File(app.cacheDir, "lingjing-update-7.apk")).toString()) },
      { verify(size = 0.0) }, { verify(size = 1.5) }, { verify(size = 1_073_741_825.0) },
      { verify(timeoutMs = 999.0) }, { verify(timeoutMs = 120_001.0) },
      { verify(hash = hash.drop(4) + "==") }, { verify(hash = "-" + hash.drop(1)) },
    )
    refused.forEachIndexed { case, call -> assertEquals("case $case", "verification_metadata_invalid", failure(call)) }
    // No progress means every argument check comes before the file is opened.
    assertEquals("no file was read", emptyList<Any>(), progress())
  }

  @Test
  fun verifier_refusesBadMetadataWrongSizeAChangedFileAndAWrongHash() {
    val verifier = ApkFileVerifier()
    fun check(expected: String, file: File = apk, size: Long = this.size, sha: ByteArray = sha512, timeoutMs: Long = 1_000,
              progress: ApkFileVerifier.Progress = quiet) = assertEquals(expected, failure { verifier.verify(file, size, sha, timeoutMs, progress) })
    check("verification_metadata_invalid", size = 0)
    check("verification_metadata_invalid", timeoutMs = 0)
    // A 63-byte digest is one byte short of SHA-512.
    check("verification_metadata_invalid", sha = sha512.copyOf(63))
    check("verification_size_mismatch", size = size + 1)
    // A missing file counts as a size mismatch.
    check("verification_size_mismatch", file = File(app.cacheDir, "lingjing-update-v9.apk"))
    check("verification_size_mismatch") { read, _ -> if (read == 0L) apk.appendBytes(byteArrayOf(1)) } // grows while read
    // Restores the original bytes after the previous case grew the file.
    apk.writeBytes(bytes)
    // Only the modification time changes here, yet it still counts as a changed file.
    check("verification_size_mismatch") { read, _ -> if (read == 0L) apk.setLastModified(apk.lastModified() - 60_000) } // touched
    // Reversing keeps the length valid, so only the hash comparison can catch it.
    check("verification_hash_mismatch", sha = sha512.reversedArray())
  }

  @Test
  fun verifier_stopsAtTheDeadlineWhenCancelledOrInterrupted() {
    val seen = mutableListOf<Long>()
    // With 200 ms per reading, the 1,000 ms deadline passes after the read-0 report and one
    // partial report.
    assertEquals("verification_timeout", failure { ApkFileVerifier(clock(200)).verify(apk, size, sha512, 1_000) { read, _ -> seen += read } })
    assertTrue("timed out part way through: $seen", seen.size == 2 && seen[1] in 1 until size)
    seen.clear()
    // With 1,000 ms per reading, the deadline is already due before the first report.
    assertEquals("verification_timeout", failure { ApkFileVerifier(clock(1_000)).verify(apk, size, sha512, 1_000) { read, _ -> seen += read } })
    assertEquals("never started", emptyList<Long>(), seen)

    val cancelled = ApkFileVerifier().apply { cancel() }
    assertEquals("verification_cancelled", failure { cancelled.verify(apk, size, sha512, 1_000, quiet) })
    // The interrupt flag alone makes the verifier report cancellation; Thread.interrupted() then
    // clears it so the flag does not reach later tests.
    Thread.currentThread().interrupt()
    assertEquals("verification_cancelled", failure { ApkFileVerifier().verify(apk, size, sha512, 1_000, quiet) }.also { Thread.interrupted() })
  }

  /** cancel() closes the open stream; the read that this ends must still report the cancel. */
  @Test
  fun verifier_cancelDuringTheReadIsReportedAsCancelled() {
    val verifier = ApkFileVerifier(clock(200))
    // At 200 ms per reading the 60 s deadline is far away, so only the cancel issued inside the
    // callback can end the read.
    val error = runCatching { verifier.verify(apk, size, sha512, 60_000) { read, _ -> if (read > 0) verifier.cancel() } }.exceptionOrNull()
    assertEquals("verification_cancelled", error?.message)
    assertTrue(error is InterruptedIOException)
  }
}
