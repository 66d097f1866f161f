/*
 * Bridges JPush callbacks to the call and navigation code. Arrived notifications and custom
 * messages are offered to IncomingCallService. For call pushes, the SDK's own notification id is
 * tracked in sdkNotificationCalls, and a SdkNotificationCheck is posted on the main looper to
 * clear that notification once native state confirms the call. Opened proposal or insight
 * notifications store a pending navigation record before launching the app. Registration ids go to
 * the server on the shared executor.
 */
package com.norroren.lingjing.mobile.calls

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap

class CallJPushReceiver : JPushMessageReceiver() {
  companion object {
    private const val TAG = "LingJingCallPush"
    /**
     * Maps a JPush notification id to its call id; a pending SdkNotificationCheck acts only while
     * its entry still matches.
     */
    internal val sdkNotificationCalls = ConcurrentHashMap<Int, String>()
  }

  /**
   * Returns whether IncomingCallService accepted the payload; null extras count as an empty
   * object, and parse errors are logged and return false.
   */
  private fun receiveCall(context: Context, extras: String?, source: String): Boolean {
    return try {
      val payload = JSONObject(extras ?: "{}")
      if (payload.optString("kind") == "proactive_insight" &&
        payload.optString("delivery") == "call"
      ) {
        // Any source besides the two notification ones, such as "custom_message", counts as a
        // message.
        val reason = when (source) {
          "notification_arrived" -> CallDiagnosticReason.JPUSH_NOTIFICATION
          "notification_opened" -> CallDiagnosticReason.JPUSH_OPENED
          else -> CallDiagnosticReason.JPUSH_MESSAGE
        }
        CallStore.diagnose(context, CallDiagnosticStage.PUSH, reason)
      }
      val handled = IncomingCallService.receive(context, payload)
      Log.i(TAG, "${source}_${if (handled) "handled" else "ignored"}")
      handled
    } catch (error: Exception) {
      Log.w(TAG, "${source}_invalid:${error.javaClass.simpleName}")
      false
    }
  }

  override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
    receiveCall(context, message.notificationExtras, "notification_arrived")
    clearSdkNotificationAfterNativeVerification(context.applicationContext, message)
    super.onNotifyMessageArrived(context, message)
  }

  private fun clearSdkNotificationAfterNativeVerification(
    context: Context,
    message: NotificationMessage,
  ) {
    val notificationId = message.notificationId
    // Dropping an earlier entry for this id first makes any stale check for a previous call stop
    // at its next run.
    sdkNotificationCalls.remove(notificationId)
    val payload = try {
      JSONObject(message.notificationExtras ?: "{}")
    } catch (_: Exception) {
      return
    }
    if (payload.optString("kind") != "proactive_insight" ||
      payload.optString("delivery") != "call"
    ) {
      sdkNotificationCalls.remove(notificationId)
      return
    }
    val callId = payload.optString("callId")
    // Only a 36-character lowercase hex-and-dash id is tracked; otherwise the SDK notification is
    // left alone.
    if (!Regex("[a-f0-9-]{36}").matches(callId)) return
    // Polling ends at the earlier of the call's expiry and 12 s from now; a missing callExpiresAt
    // reads as 0, so nothing is scheduled.
    val deadline = minOf(
      payload.optLong("callExpiresAt"),
      System.currentTimeMillis() + 12_000,
    )
    if (deadline <= System.currentTimeMillis()) return
    // The entry is stored before posting so the first run, 250 ms later, finds its own call id.
    sdkNotificationCalls[notificationId] = callId
    val handler = Handler(Looper.getMainLooper())
    handler.postDelayed(
      SdkNotificationCheck(notificationId, callId, context, deadline, handler),
      250,
    )
  }

  override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
    try {
      val payload = JSONObject(message.notificationExtras ?: "{}")
      // A proposal tap always clears any earlier pending record, and an invalid one leaves none
      // but still launches the app.
      if (payload.optString("kind") == "capability_radar_proposal") {
        val proposalId = payload.optString("proposalId")
        val digest = payload.optString("digest")
        val accountTag = payload.optString("accountTag")
        val preferences = context.getSharedPreferences("capability-radar-navigation", Context.MODE_PRIVATE)
        val stored = synchronized(CapabilityRadarNavigationPolicy::class.java) {
          val editor = preferences.edit().remove("pending")
          if (CapabilityRadarNavigationPolicy.valid(proposalId, digest, accountTag)) {
            editor.putString("pending", JSONObject().put("accountTag", accountTag)
              .put("receivedAt", System.currentTimeMillis()).put("data", JSONObject()
              .put("kind", "capability_radar_proposal")
              .put("proposalId", proposalId)
              .put("digest", digest)).toString())
          }
          editor.commit()
        }
        // A failed commit throws here and the outer catch swallows it, so the app is not launched
        // without its record.
        check(stored)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          context.startActivity(it)
        }
        IncomingCallService.notifyChanged(context)
        return
      }
      if (payload.optString("kind") != "proactive_insight") {
        super.onNotifyMessageOpened(context, message)
        return
      }
      val accountTag = payload.optString("accountTag")
      val spaceId = payload.optString("spaceId")
      // An invalid insight is dropped without launching the app or calling super.
      if (!InsightNotificationNavigationPolicy.valid(
          payload.optString("kind"),
          payload.optString("delivery"),
          payload.optString("insightId"),
          spaceId,
          accountTag,
        )) return
      val stored = context.getSharedPreferences("proactive-insight-navigation", Context.MODE_PRIVATE)
        .edit()
        .putString(
          "pending",
          JSONObject()
            .put("accountTag", accountTag)
            .put("spaceId", spaceId)
            .put("receivedAt", System.currentTimeMillis())
            .put("data", JSONObject()
              .put("kind", "proactive_insight")
              .put("delivery", payload.optString("delivery"))
              .put("insightId", payload.optString("insightId"))
              .put("spaceId", spaceId)
              .put("accountTag", accountTag)
            ).toString(),
        )
        .commit()
      check(stored)
      context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(it)
      }
      IncomingCallService.notifyChanged(context)
    } catch (_: Exception) {
    }
  }

  override fun onMessage(context: Context, message: CustomMessage) {
    receiveCall(context, message.extra, "custom_message")
  }

  override fun onRegister(context: Context, registrationId: String) {
    // Runs off the callback thread; a failed request is ignored, but notifyChanged still runs.
    CallReceiptJob.executor.execute {
      try {
        CallStore.request(
          context,
          "call-device/push",
          JSONObject().put("jpushId", registrationId),
        )
      } catch (_: Exception) {}
      IncomingCallService.notifyChanged(context)
    }
  }
}
