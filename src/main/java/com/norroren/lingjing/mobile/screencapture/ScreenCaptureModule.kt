/*
 * Captures one still frame of the device screen for JavaScript using MediaProjection. authorize
 * opens the system consent screen and keeps its promise until the companion's onActivityResult
 * stores the granted result code and Intent, so results with this module's request code must be
 * routed there. grabFrame builds a projection from that stored grant the first time, mirrors the
 * screen into an ImageReader through a virtual display, reads one image on the main thread after
 * 150 ms and writes it as a PNG under the cache directory. The grant, projection and pending
 * promise live in the companion and are shared by every instance until release clears them.
 */
package com.norroren.lingjing.mobile.screencapture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * 屏幕截图原生模块（Screen Capture）。
 *
 * 工作流程：
 * 1. JS 调用 authorize() —— 触发 MediaProjection 权限弹窗
 * 2. JS 调用 grabFrame() —— 复用同一个 projection，抓取当前屏幕单帧
 * 3. 图片保存到 App cacheDir，返回 { path, width, height, sizeBytes }
 *
 * 注意：
 * - 设置了 FLAG_SECURE 的页面会导致 VirtualDisplay 捕获到全黑画面，属系统限制
 */
class ScreenCaptureModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  /**
   * Companion fields are static, so a consent given through one module instance is seen by all of
   * them for the life of the process.
   */
  companion object {
    private const val TAG = "LJScreenCapture"
    private const val REQUEST_CODE_SCREEN_CAPTURE = 7821
    private var projection: MediaProjection? = null
    /**
     * Starts at 0, which is Activity.RESULT_CANCELED, so nothing counts as authorized before a
     * grant arrives.
     */
    private var resultCode: Int = 0
    private var resultData: Intent? = null
    /**
     * Holds at most one authorize promise; it is cleared before being settled, so a repeated
     * result with the same code settles nothing.
     */
    private var pendingAuthPromise: Promise? = null

    /** 处理屏幕录制授权请求的 Activity 结果；非本模块的请求返回 false */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
      if (requestCode != REQUEST_CODE_SCREEN_CAPTURE) return false
      val promise = pendingAuthPromise
      pendingAuthPromise = null
      if (resultCode == Activity.RESULT_OK && data != null) {
        Companion.resultCode = resultCode
        Companion.resultData = data
        promise?.resolve(true)
      } else {
        promise?.reject("USER_DENIED", "用户拒绝了屏幕录制授权")
      }
      // Returns true on denial too, because the request code was still this module's.
      return true
    }
  }

  override fun getName(): String = "LJScreenCapture"

  @ReactMethod
  fun isAuthorized(promise: Promise) {
    // Reports true as soon as a grant is stored, even before any projection is built; after
    // release both checks fail.
    promise.resolve(projection != null || resultCode == Activity.RESULT_OK)
  }

  @ReactMethod
  fun authorize(promise: Promise) {
    try {
      // An existing projection means consent is already in hand, so no dialog is shown.
      if (projection != null) {
        promise.resolve(true)
        return
      }
      val act: Activity = ctx.currentActivity ?: run {
        promise.reject("NO_ACTIVITY", "当前无 Activity")
        return
      }
      val projMgr = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // An earlier request still waiting is settled, not dropped, when this one replaces it.
      pendingAuthPromise?.reject("ERR", "授权请求已被新的请求取代")
      pendingAuthPromise = promise
      // The promise is settled later by onActivityResult, not by this method.
      act.startActivityForResult(projMgr.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE)
    } catch (e: Exception) {
      // Clears the slot so that a late result cannot settle a promise already rejected here.
      pendingAuthPromise = null
      promise.reject("ERR", e.message)
    }
  }

  /**
   * Builds the projection lazily from the stored grant and reuses it for later grabs; returns null
   * when there is no grant.
   */
  private fun ensureProjection(): MediaProjection? {
    if (projection != null) return projection
    if (resultCode == Activity.RESULT_OK && resultData != null) {
      val projMgr = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      projection = projMgr.getMediaProjection(resultCode, resultData!!)
      // From Android 14 a projection starts no capture until a callback is registered.
      projection?.registerCallback(object : MediaProjection.Callback() {}, handler)
    }
    return projection
  }

  @ReactMethod
  fun grabFrame(promise: Promise) {
    try {
      val proj = ensureProjection() ?: run {
        promise.reject("NOT_AUTHORIZED", "未授权屏幕录制，请先调用 authorize()")
        return
      }
      val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      // getRealMetrics gives the full physical display size, including system bar areas, so the
      // capture matches the whole screen.
      val metrics = DisplayMetrics()
      @Suppress("DEPRECATION")
      wm.defaultDisplay.getRealMetrics(metrics)
      val w = metrics.widthPixels
      val h = metrics.heightPixels
      val dpi = metrics.densityDpi

      // RGBA_8888 gives the byte order that copyPixelsFromBuffer expects for an ARGB_8888 bitmap;
      // two buffers let acquireLatestImage skip an older frame.
      val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
      // Recorded only so that release can tear down the newest capture.
      imageReader = reader
      val display = proj.createVirtualDisplay(
        "LJScreenCapture", w, h, dpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        reader.surface, null, handler
      )
      virtualDisplay = display

      // The single read waits 150 ms for the mirrored display to deliver a frame; there is no
      // retry, so a late frame ends in NO_FRAME.
      handler.postDelayed({
        try {
          val image: Image? = reader.acquireLatestImage()
          if (image == null) {
            cleanupVirtualDisplay(display, reader)
            promise.reject("NO_FRAME", "未获取到屏幕帧（FLAG_SECURE 页面可能黑屏）")
            return@postDelayed
          }
          val plane = image.planes[0]
          val buffer: ByteBuffer = plane.buffer
          val pixelStride = plane.pixelStride
          val rowStride = plane.rowStride
          // Rows can be padded, e.g. w=1080, pixelStride=4, rowStride=4352 gives 4352-4320 = 32
          // padding bytes.
          val rowPadding = rowStride - pixelStride * w

          // Widening by rowPadding/pixelStride (32/4 = 8, so 1088 px) lets the buffer be copied
          // row for row without skew.
          val bitmap = Bitmap.createBitmap(
            w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888
          )
          bitmap.copyPixelsFromBuffer(buffer)
          // The image is closed as soon as its pixels are copied, before the slower PNG encoding.
          image.close()

          // Cuts the padding columns off again so the saved image is exactly w by h.
          val cropped = if (rowPadding > 0) {
            Bitmap.createBitmap(bitmap, 0, 0, w, h)
          } else bitmap

          val dir = File(ctx.cacheDir, "lj_screenshots").apply { if (!exists()) mkdirs() }
          val file = File(dir, "frame_${System.currentTimeMillis()}.png")
          FileOutputStream(file).use { out -> cropped.compress(Bitmap.CompressFormat.PNG, 100, out) }
          // When no crop was made, both names refer to one bitmap, which is recycled only once, on
          // the next line.
          if (cropped !== bitmap) cropped.recycle()
          bitmap.recycle()

          // Display and reader are freed after every frame, while the projection stays for the
          // next grab.
          cleanupVirtualDisplay(display, reader)
          promise.resolve(Arguments.createMap().apply {
            putString("path", file.absolutePath)
            putInt("width", w)
            putInt("height", h)
            putDouble("sizeBytes", file.length().toDouble())
          })
        } catch (e: Exception) {
          // Releases this capture's own display and reader rather than the latest ones.
          cleanupVirtualDisplay(display, reader)
          promise.reject("ERR", e.message)
        }
      }, 150L)
    } catch (e: Exception) {
      promise.reject("ERR", e.message)
    }
  }

  /**
   * Overwritten by each grab, so they refer only to the newest capture.
   */
  private var imageReader: ImageReader? = null
  private var virtualDisplay: VirtualDisplay? = null

  /**
   * Runs the delayed read and the virtual display callbacks on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Releases one capture's display and reader, by default the latest; the fields are cleared only
   * when they still hold that capture, so an earlier grab's read never tears down a later one.
   */
  private fun cleanupVirtualDisplay(display: VirtualDisplay? = virtualDisplay, reader: ImageReader? = imageReader) {
    // Release errors are swallowed so that the field clearing below still runs.
    try { display?.release() } catch (_: Exception) {}
    if (virtualDisplay === display) virtualDisplay = null
    try { reader?.close() } catch (_: Exception) {}
    if (imageReader === reader) imageReader = null
  }

  @ReactMethod
  fun release(promise: Promise) {
    try {
      cleanupVirtualDisplay()
      projection?.stop()
      projection = null
      // Setting CANCELED makes isAuthorized false and stops ensureProjection from rebuilding, so
      // the next grab needs authorize again.
      resultCode = Activity.RESULT_CANCELED
      resultData = null
      promise.resolve(true)
    } catch (e: Exception) { promise.reject("ERR", e.message) }
  }

  /**
   * No-op handlers for NativeEventEmitter's addListener and removeListeners calls.
   */
  @ReactMethod
  fun addListener(eventName: String) {}
  @ReactMethod
  fun removeListeners(count: Int) {}
}
