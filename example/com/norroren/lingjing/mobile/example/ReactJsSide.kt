package com.norroren.lingjing.mobile.example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.norroren.lingjing.mobile.calls.CallReceiptJob
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's JS side for the app under Robolectric: it creates the native modules
 * through the Application's own packages, as React Native does, starts the React instance that
 * receives their events, and calls their @ReactMethods by name.
 */
class ReactJsSide(application: Application) {
  private val host = (application as ReactApplication).reactNativeHost
  val context = host.reactApplicationContext
  val modules: Map<String, NativeModule> =
    host.packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    modules.values.forEach { it.initialize() }
    context.startReactInstance { name, data -> synchronized(events) { events += name to data } }
  }

  /** Calls a method as JS does, and answers what its promise resolves to, or throws its rejection. */
  fun call(module: String, method: String, vararg args: Any?): Any? {
    val target = modules.getValue(module)
    val function = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    if (function.parameterTypes.lastOrNull() != Promise::class.java) {
      function.invoke(target, *args)
      settle()
      return null
    }
    val answer = Answer()
    function.invoke(target, *args, answer)
    check(settle { answer.settled }) { "$module.$method never answered" }
    answer.rejection?.let { throw it }
    return answer.value
  }
}

class Rejection(val code: String, message: String?) : Exception("$code: $message")

class Answer : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var rejection: Rejection? = null

  override fun resolve(value: Any?) { this.value = value; settled = true }
  override fun reject(code: String, message: String?) { rejection = Rejection(code, message); settled = true }
  override fun reject(code: String, message: String?, error: Throwable?) = reject(code, message)
}

/**
 * Lets the app's queued work run, as Android would: the call executor's tasks and the main looper's
 * due messages, until the condition holds (about 5 s of waiting at most).
 */
fun settle(condition: () -> Boolean = { true }): Boolean {
  repeat(500) {
    CallReceiptJob.executor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return true
    Thread.sleep(10)
  }
  return false
}

/** Sets the device as a phone that rings: ringer at a normal volume, Do Not Disturb off. */
fun deviceRings(context: Context) {
  context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
  context.getSystemService(NotificationManager::class.java).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
}
