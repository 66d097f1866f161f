/*
 * Re-posts itself every 250 ms for one tracked JPush notification until the stored active call
 * matches this call id, account and space. The state must also be ringing, in progress or
 * terminal. The map entry is dropped on success or once the deadline passes.
 */
package com.norroren.lingjing.mobile.calls

import android.content.Context
import android.os.Handler

import cn.jpush.android.api.JPushInterface

// Polls until the native call state confirms the call, then clears the SDK's own notification.
class SdkNotificationCheck(
  private val notificationId: Int,
  private val callId: String,
  private val context: Context,
  private val deadline: Long,
  private val handler: Handler,
) : Runnable {
  override fun run() {
    // A removed or replaced entry ends this run without rescheduling.
    if (CallJPushReceiver.sdkNotificationCalls[notificationId] != callId) return
    val configuration = CallStore.configuration(context)
    val active = CallStore.active(context)
    if (configuration != null && active != null &&
      active.optString("callId") == callId &&
      active.optString("ownerId") == configuration.optString("account") &&
      active.optString("spaceId") == configuration.optString("spaceId") &&
      (active.optString("state") in listOf("ringing", "accepted", "connecting", "connected") ||
        CallTransitions.terminal(active.optString("state")))
    ) {
      try {
        JPushInterface.clearNotificationById(context, notificationId)
      } catch (_: Exception) {}
      // The two-argument remove deletes the entry only if it still maps to this call.
      CallJPushReceiver.sdkNotificationCalls.remove(notificationId, callId)
      return
    }
    if (System.currentTimeMillis() < deadline) {
      handler.postDelayed(this, 250)
    } else {
      CallJPushReceiver.sdkNotificationCalls.remove(notificationId, callId)
    }
  }
}
