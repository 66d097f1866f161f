/*
 * Checks a downloaded update APK in the cache directory against an expected size and a SHA-512
 * hash, on a background thread. verifyApk validates every argument, claims a single active-job
 * slot with compare-and-set, runs ApkFileVerifier.verify on a one-thread executor, emits progress
 * events while that job holds the slot and resolves with the Base64 digest. cancelVerification and
 * invalidate reach the running job through the same slot, so at most one verification runs at a
 * time.
 */
package com.norroren.lingjing.mobile.update

import android.net.Uri
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

class ApkIntegrityModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * Pairs the request id with its own verifier so that cancellation can be matched to a request.
   */
  private data class Job(val id: String, val verifier: ApkFileVerifier)

  /**
   * Null means idle; any other value is the one running job.
   */
  private val active = AtomicReference<Job?>(null)
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()

  override fun getName(): String = "ApkIntegrity"

  @ReactMethod
  fun verifyApk(
    requestId: String,
    fileUri: String,
    expectedSize: Double,
    expectedHash: String,
    timeoutMs: Double,
    promise: Promise,
  ) {
    val uri = Uri.parse(fileUri)
    // Canonical forms on both sides resolve links and ".." so that the parent check below compares
    // real locations.
    val cacheRoot = try {
      context.cacheDir.canonicalFile
    } catch (error: Exception) {
      promise.reject("verification_metadata_invalid", "无法读取安装包路径", error)
      return
    }
    val file = try {
      // A URI with no path leaves file null, which fails validation.
      uri.path?.let { File(it).canonicalFile }
    } catch (error: Exception) {
      promise.reject("verification_metadata_invalid", "无法读取安装包路径", error)
      return
    }

    // Only update APKs lying directly in the cache directory, with sane size, timeout and hash, are accepted.
    val valid = requestId.matches(Regex("""[a-zA-Z0-9-]{1,100}""")) &&
      uri.scheme == "file" &&
      uri.authority.isNullOrEmpty() &&
      uri.query == null &&
      uri.fragment == null &&
      file != null &&
      file.parentFile == cacheRoot &&
      file.name.matches(Regex("""lingjing-update-v[0-9]+\.apk""")) &&
      expectedSize.isFinite() &&
      expectedSize >= 1.0 &&
      expectedSize <= 1_073_741_824.0 &&
      expectedSize == expectedSize.toLong().toDouble() &&
      timeoutMs.isFinite() &&
      timeoutMs in 1_000.0..120_000.0 &&
      expectedHash.matches(Regex("""[A-Za-z0-9+/]{86}=="""))
    if (!valid) {
      promise.reject("verification_metadata_invalid", "安装包校验参数无效")
      return
    }

    val job = Job(requestId, ApkFileVerifier())
    // A second request is rejected outright while a job runs; there is no queue.
    if (!active.compareAndSet(null, job)) {
      promise.reject("verification_busy", "已有安装包正在校验")
      return
    }
    try {
      worker.execute {
        try {
          // The hash goes in as raw bytes and the size and timeout as longs; the lambda gets
          // verified and total byte counts.
          val digest = job.verifier.verify(
            file,
            expectedSize.toLong(),
            Base64.decode(expectedHash, Base64.NO_WRAP),
            timeoutMs.toLong(),
          ) { verified, total ->
            if (active.get() === job && context.hasActiveReactInstance()) {
              // Events are sent only while this job still holds the slot and the JS runtime is
              // alive.
              val event = Arguments.createMap().apply {
                putString("requestId", job.id)
                putDouble("verifiedBytes", verified.toDouble())
                putDouble("totalBytes", total.toDouble())
              }
              context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("apkVerificationProgress", event)
            }
          }
          promise.resolve(Arguments.createMap().apply {
            putString("sha512", Base64.encodeToString(digest, Base64.NO_WRAP))
            // Echoes the expected size; the file is not measured again here.
            putDouble("size", expectedSize)
          })
        } catch (error: Exception) {
          // An exception message starting with "verification_" becomes the rejection code; any
          // other failure is reported as verification_failed.
          val code = error.message?.takeIf { it.startsWith("verification_") } ?: "verification_failed"
          promise.reject(code, "安装包校验未完成", error)
        } finally {
          // Compare-and-set frees only this job's slot, never a newer one.
          active.compareAndSet(job, null)
        }
      }
    } catch (error: Exception) {
      // execute throws once invalidate has shut down the executor; the slot must be freed here or
      // every later request would be busy.
      active.compareAndSet(job, null)
      promise.reject("verification_failed", "无法启动安装包校验", error)
    }
  }

  @ReactMethod
  fun cancelVerification(requestId: String) {
    // An id that does not match the running job is ignored.
    active.get()?.takeIf { it.id == requestId }?.verifier?.cancel()
  }

  /**
   * No-op event emitter hooks; progress is emitted directly.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  override fun invalidate() {
    active.get()?.verifier?.cancel()
    // After shutdown, later verifyApk calls fail in execute and reject with verification_failed.
    worker.shutdownNow()
    super.invalidate()
  }
}
