/*
 * Parses each FCM message into JSON and records a push diagnostic for call-delivered insights. It
 * lets IncomingCallService claim the message, and otherwise defers to the Expo handler.
 */
package com.norroren.lingjing.mobile.calls

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

import org.json.JSONObject

class CallFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = try {
      // A JSON string in data["body"] takes precedence over the flat data map, and unparsable
      // input becomes an empty object.
      remoteMessage.data["body"]?.let(::JSONObject) ?: JSONObject(remoteMessage.data)
    } catch (_: Exception) {
      JSONObject()
    }
    if (data.optString("kind") == "proactive_insight" && data.optString("delivery") == "call") {
      CallStore.diagnose(
        this,
        CallDiagnosticStage.PUSH,
        CallDiagnosticReason.FCM,
      )
    }
    if (!IncomingCallService.receive(this, data)) super.onMessageReceived(remoteMessage)
  }
}
