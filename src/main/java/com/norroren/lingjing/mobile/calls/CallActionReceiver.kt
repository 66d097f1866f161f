/*
 * Handles the decline action from a call notification, either through the running
 * IncomingCallService or, when no service instance exists, by updating CallStore directly.
 */
package com.norroren.lingjing.mobile.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "decline") return
    val callId = intent.getStringExtra("callId") ?: return
    IncomingCallService.instance?.finishCall(callId, "declined", "user_declined")
      ?: CallStore.active(context)?.let { active ->
        if (active.optString("callId") != callId) return@let
        try { CallStore.transition(context, callId, "declined", "user_declined"); CallReceiptJob.schedule(context) } catch (_: Exception) {}
        IncomingCallService.stopIncomingAlert(context)
        IncomingCallService.notifyChanged(context)
      }
  }
}
