/*
 * Bridges React Native to the incoming-call machinery: stored call configuration, push
 * registration, pending navigation targets, locked-screen calls and device readiness checks. Most
 * methods hand their work to CallReceiptJob.executor through operation, which resolves the promise
 * with the result or rejects with one fixed code. A receiver registered in initialize and removed
 * in invalidate forwards the app's PROACTIVE_CALL_CHANGED broadcast to JS as a
 * ProactiveCallChanged event. An epoch counter, guarded by the module's monitor, lets clear() void
 * configure calls already queued. Work that touches activities, the call service or notifications
 * is posted to the main looper.
 */
package com.norroren.lingjing.mobile.calls

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.jpush.android.api.JPushInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID
import org.json.JSONObject

class ProactiveCallModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * Only clear() increments this, under the module's monitor. configure reads it without the lock
   * before queuing, so the field is volatile to make that read see the latest value.
   */
  @Volatile private var epoch = 0
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(receivedContext: Context, intent: Intent) {
      // With no running JS instance the event is dropped, not queued.
      if (context.hasActiveReactInstance()) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("ProactiveCallChanged", null)
      }
    }
  }

  override fun initialize() {
    super.initialize()
    // RECEIVER_NOT_EXPORTED together with the package-prefixed action limits this receiver to
    // broadcasts sent from inside the app.
    ContextCompat.registerReceiver(
      context,
      receiver,
      IntentFilter("${context.packageName}.PROACTIVE_CALL_CHANGED"),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun invalidate() {
    context.unregisterReceiver(receiver)
    super.invalidate()
  }
  override fun getName() = "ProactiveCallModule"

  /**
   * Runs off the JS thread. Any Exception, including failed check() calls and the
   * call_scope_changed throw, becomes the same PROACTIVE_CALL_FAILED rejection, so JS cannot tell
   * the causes apart. A null result resolves as null.
   */
  private fun operation(promise: Promise, work: () -> Any?) {
    CallReceiptJob.executor.execute {
      try {
        promise.resolve(work())
      } catch (_: Exception) {
        promise.reject("PROACTIVE_CALL_FAILED", "来电状态未确认，请检查网络和来电权限")
      }
    }
  }

  @ReactMethod
  fun getRegistration(promise: Promise) {
    operation(promise) {
      // Starts from the stored configuration, or an empty object when none exists, and always adds
      // installationId. jpushId is JSON null when the registration ID is empty or the SDK throws.
      val value = (CallStore.configuration(context) ?: JSONObject())
        .put("installationId", CallStore.installation(context))
      value.put("jpushId", try { JPushInterface.getRegistrationID(context).ifEmpty { null } ?: JSONObject.NULL } catch (_: Exception) { JSONObject.NULL })
      value.toString()
    }
  }

  @ReactMethod
  fun deviceId(account: String, promise: Promise) {
    operation(promise) {
      // Builds a name-based UUID from "installation:account", so the same installation and account
      // always give the same ID, and two accounts on one installation get different IDs.
      UUID.nameUUIDFromBytes(
        "${CallStore.installation(context)}:$account".toByteArray()
      ).toString()
    }
  }

  @ReactMethod
  fun configure(value: String, promise: Promise) {
    // The epoch is captured on the calling thread before queuing, so a clear() that runs while
    // this work waits is still detected.
    val configurationEpoch = epoch
    operation(promise) {
      val next = JSONObject(value)
      val current = CallStore.configuration(context)
      // A token change cancels any call in progress. With no stored configuration, optString
      // yields null, so the first configure also cancels. A missing token makes getString throw,
      // and the call rejects before anything is stored.
      if (current?.optString("token") != next.getString("token")) IncomingCallService.cancel(context)
      // Same monitor as clear(): a scope cleared after this call started is not written back.
      synchronized(this@ProactiveCallModule) {
        // Throwing here rejects the promise, so a configuration cleared in the meantime is not
        // restored.
        if (configurationEpoch != epoch) throw IllegalArgumentException("call_scope_changed")
        CallStore.configure(context, next)
      }
      // JPush init failures are ignored, so the saved configuration stands and the receipt job is
      // still scheduled.
      try { JPushInterface.init(context) } catch (_: Exception) {}
      CallReceiptJob.schedule(context)
      true
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    try {
      // The epoch bump and the wipe of the stored configuration happen atomically with respect to
      // configure's check-and-write. The old configuration is kept for the revoke request.
      val previous = synchronized(this) {
        epoch += 1
        CallStore.configuration(context).also { CallStore.configure(context, null) }
      }
      IncomingCallService.cancel(context)
      // Cancelling the notification and announcing the change are done on the main thread.
      Handler(Looper.getMainLooper()).post {
        NotificationManagerCompat.from(context).cancel(IncomingCallService.NOTIFICATION)
        IncomingCallService.notifyChanged(context)
      }
      // The revoke is fire-and-forget with the previous credentials. It runs only if a
      // configuration existed, and the promise resolves before it finishes.
      if (previous != null) CallReceiptJob.executor.execute {
        try { CallStore.request(context, "call-device/revoke", JSONObject(), previous) } catch (_: Exception) {}
      }
      promise.resolve(true)
    } catch (_: Exception) { promise.reject("CALL_CLEAR_FAILED", "来电权限清理失败") }
  }

  @ReactMethod
  fun receive(value: String, promise: Promise) {
    operation(promise) {
      IncomingCallService.receive(context, JSONObject(value))
    }
  }

  @ReactMethod
  fun pendingCapabilityRadar(account: String, promise: Promise) {
    operation(promise) {
      // Reading and removing the pending entry happen under this class's monitor, so two callers
      // cannot both take the same proposal.
      synchronized(CapabilityRadarNavigationPolicy::class.java) {
        val preferences = context.getSharedPreferences("capability-radar-navigation", Context.MODE_PRIVATE)
        // Unparseable JSON is treated as if there were no entry, and the else branch then deletes
        // it.
        val pending = try { preferences.getString("pending", null)?.let(::JSONObject) } catch (_: Exception) { null }
        val body = pending?.optJSONObject("data")
        // There are three outcomes. A stale or invalid entry is deleted and null returned. A valid
        // entry owned by this account is removed and returned as a reduced object. A valid entry
        // for another account is left untouched.
        if (pending != null && body != null && CapabilityRadarNavigationPolicy.fresh(
            pending.optLong("receivedAt"),
            System.currentTimeMillis()
          ) && CapabilityRadarNavigationPolicy.valid(
            body.optString("proposalId"),
            body.optString("digest"),
            pending.optString("accountTag")
          )
        ) {
          // A proposal for another account stays pending for that account.
          if (CapabilityRadarNavigationPolicy.owns(
              pending.optString("accountTag"),
              account
            )
          ) {
            // check() throws if the commit fails, so a proposal is never handed to JS while it is
            // still stored.
            check(preferences.edit().remove("pending").commit())
            JSONObject()
              .put("kind", "capability_radar_proposal")
              .put("proposalId", body.getString("proposalId"))
              .put("digest", body.getString("digest"))
              .put("accountTag", pending.getString("accountTag"))
              .toString()
          } else null
        } else {
          check(preferences.edit().remove("pending").commit())
          null
        }
      }
    }
  }

  @ReactMethod
  fun pendingInsight(account: String, spaceId: String, promise: Promise) {
    operation(promise) {
      val preferences = context.getSharedPreferences("proactive-insight-navigation", Context.MODE_PRIVATE)
      // Nothing pending resolves the promise with null.
      val raw = preferences.getString("pending", null) ?: return@operation null
      // Unlike the radar path, malformed JSON throws here before removal, so the call rejects and
      // the entry stays stored.
      val pending = JSONObject(raw)
      val body = pending.optJSONObject("data")
      // Removal comes before validation, so any entry is consumed exactly once, even a stale one
      // or one for another account or space.
      check(preferences.edit().remove("pending").commit())
      if (body != null && InsightNotificationNavigationPolicy.fresh(
          pending.optLong("receivedAt"),
          System.currentTimeMillis()
        ) && InsightNotificationNavigationPolicy.valid(
          body.optString("kind"),
          body.optString("delivery"),
          body.optString("insightId"),
          body.optString("spaceId"),
          body.optString("accountTag")
        ) && InsightNotificationNavigationPolicy.owns(
          pending.optString("accountTag"),
          account,
          pending.optString("spaceId"),
          spaceId
        )
      ) body.toString() else null
    }
  }

  @ReactMethod
  fun pendingAccepted(promise: Promise) {
    operation(promise) {
      // The active call is returned only when no locked-screen activity owns it and
      // CallTransitions allows starting media now. Otherwise the result is null.
      CallStore.active(context)
        ?.takeIf {
          val callId = it.optString("callId")
          !LockedCallActivity.owns(callId) &&
            CallTransitions.canStartMedia(
              it.optString("state"),
              it.optBoolean("acceptConfirmed"),
              it.optLong("connectUntil"),
              System.currentTimeMillis()
            )
        }?.toString()
    }
  }

  @ReactMethod
  fun lockedAcceptedCall(promise: Promise) {
    val main = Handler(Looper.getMainLooper())
    // read inspects the current activity, so it must start on the main thread.
    main.post { read(main, promise, 0) }
  }

  // Polls for the locked-screen activity up to 30 times, 50 ms apart.
  private fun read(main: Handler, promise: Promise, attempt: Int) {
    // attempt runs from 0 and retries while below 30, giving up to 31 lookups over about 1500 ms.
    // It rejects if no activity appears or validatedCall returns null.
    val activity = context.getCurrentActivity() as? LockedCallActivity
    if (activity == null && attempt < 30) main.postDelayed({ read(main, promise, attempt + 1) }, 50) else {
      val value = activity?.validatedCall()
      if (value == null) promise.reject(
        "LOCKED_CALL_NOT_READY",
        "locked_call_not_visible_or_expired"
      ) else promise.resolve(value.toString())
    }
  }

  @ReactMethod
  fun finishLockedCall(callId: String, promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      val activity = context.getCurrentActivity() as? LockedCallActivity
      // Nothing happens unless the visible locked activity shows this callId, yet the promise
      // still resolves true.
      if (activity?.intent?.getStringExtra("callId") == callId) {
        // If the service is not running, the call is not marked failed, but the activity is still
        // finished.
        IncomingCallService.instance?.finishCall(
          callId,
          "failed",
          "locked_call_unavailable"
        )
        activity?.finish()
      }
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun activeCall(promise: Promise) {
    operation(promise) { CallStore.active(context)?.toString() }
  }

  @ReactMethod
  fun report(callId: String, stage: String, evidence: String, promise: Promise) {
    operation(promise) {
      val active = CallStore.active(context)
      // This rejects when there is no active call or it is a different one. After this check,
      // active is known to be non-null.
      if (active?.optString("callId") != callId) throw IllegalStateException("call_changed")
      // The transition happens only when the stage differs, so repeated reports do not rewrite
      // state. Evidence that is not valid JSON rejects the call.
      if (active.optString("state") != stage) CallStore.transition(context, callId, stage, evidence = JSONObject(evidence))
      Handler(Looper.getMainLooper()).post { IncomingCallService.instance?.refresh() }
      CallReceiptJob.schedule(context)
      true
    }
  }

  @ReactMethod
  fun beginMedia(callId: String, promise: Promise) {
    // Both checks run on the calling thread before anything is posted. Without a foreground
    // activity or the microphone permission, the call rejects immediately.
    if (context.currentActivity == null || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("MICROPHONE_PERMISSION_REQUIRED", "请解锁手机并允许麦克风后接听")
    } else Handler(Looper.getMainLooper()).post {
      try {
        // A missing service instance raises an error, so the promise rejects with
        // CALL_MEDIA_START_DENIED.
        IncomingCallService.instance?.beginMedia(callId) ?: error("call_service_missing")
        promise.resolve(true)
      } catch (_: Exception) {
        promise.reject("CALL_MEDIA_START_DENIED", "系统未允许启动通话，请回到灵境重试")
      }
    }
  }

  @ReactMethod
  fun capabilities(promise: Promise) {
    // This runs synchronously rather than through operation. Any exception rejects with
    // CALL_CAPABILITIES_UNAVAILABLE.
    try {
      IncomingCallService.ensureChannel(context)
      val manager = context.getSystemService(NotificationManager::class.java)
      val metadata = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
      val appKey = metadata?.getString("JPUSH_APPKEY")
      val value = Arguments.createMap().apply {
        putBoolean("notifications", IncomingCallService.canNotify(context))
        // Below Android 14 this reports true without asking the system.
        putBoolean("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent())
        // The app key must be exactly 24 hex characters. A missing key gives false.
        putBoolean("jpushConfigured", appKey?.matches(Regex("[a-fA-F0-9]{24}")) == true)
        val configuration = CallStore.configuration(context)
        // A missing expiresAt defaults to 0 and no configuration gives null, so both report false.
        putBoolean("credentialsValid", configuration?.optLong("expiresAt", 0L)?.let { it > System.currentTimeMillis() } == true)
        // A stored expoToken is enough. Otherwise a non-empty JPush registration ID plus a stored
        // configuration is needed, and JPush exceptions count as false.
        val pushCredentialReady = !configuration?.optString("expoToken").isNullOrEmpty() || runCatching {
          JPushInterface.getRegistrationID(context).isNotEmpty() && configuration != null
        }.getOrElse { false }
        putBoolean("pushRegistered", pushCredentialReady)
        // If the SDK throws, pushConnected is null rather than false.
        runCatching { putBoolean("pushConnected", JPushInterface.getConnectionState(context)) }.getOrElse { putNull("pushConnected") }
        putBoolean("ringtoneConfigured", manager.getNotificationChannel(IncomingCallService.RING_CHANNEL)?.sound != null)
        val audio = context.getSystemService(AudioManager::class.java)
        // All four conditions must hold: normal audio mode, normal ringer, ring volume above 0,
        // and no Do Not Disturb filtering.
        putBoolean("deviceAllowsRinging", audio.mode == AudioManager.MODE_NORMAL && audio.ringerMode == AudioManager.RINGER_MODE_NORMAL && audio.getStreamVolume(AudioManager.STREAM_RING) > 0 && manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL)
        putBoolean("microphone", ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
      }
      promise.resolve(value)
    } catch (_: Exception) { promise.reject("CALL_CAPABILITIES_UNAVAILABLE", "无法读取来电权限") }
  }

  @ReactMethod
  fun callDiagnostics(account: String, spaceId: String, promise: Promise) {
    operation(promise) {
      // Diagnostics are returned only when the stored configuration matches both account and
      // spaceId. Otherwise the result is "[]".
      synchronized(CallStore) {
        CallStore.configuration(context)
          ?.takeIf { it.optString("account") == account && it.optString("spaceId") == spaceId }
          ?.let { CallStore.diagnostics(context).toString() } ?: "[]"
      }
    }
  }

  @ReactMethod
  fun openSettings(fullScreen: Boolean) {
    // The full-screen permission page exists only on Android 14 and later. Otherwise, or when
    // fullScreen is false, the ringing channel's notification settings open.
    val intent = if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}")) else
      Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).putExtra(Settings.EXTRA_CHANNEL_ID, IncomingCallService.RING_CHANNEL)
    // NEW_TASK is required because this starts from the application context, not an activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  @ReactMethod
  fun openMicrophoneSettings() {
    // Opens the app details page, where the microphone permission can be granted, with NEW_TASK
    // for the same reason.
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}
