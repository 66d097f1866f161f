/*
 * Runs the whole incoming-call path once under Robolectric and prints each step, with no
 * assertions of its own. A local CallServer issues the token and places the call. ReactJsSide
 * stands in for JS to configure ProactiveCallModule, and the push is handed to CallJPushReceiver
 * as the SDK would hand it. The test then starts the requested IncomingCallService by hand and
 * waits with settle for the ringing state. It follows the notification's answer intent into
 * IncomingCallActivity, delivers the activity that screen opens to MainActivity, and asks JS for
 * pendingAccepted. The server is stopped in finally, whichever step throws.
 */
package com.norroren.lingjing.mobile.example

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import callserver.CallServer
import cn.jpush.android.api.NotificationMessage
import com.norroren.lingjing.mobile.MainActivity
import com.norroren.lingjing.mobile.calls.CallJPushReceiver
import com.norroren.lingjing.mobile.calls.CallStore
import com.norroren.lingjing.mobile.calls.IncomingCallActivity
import com.norroren.lingjing.mobile.calls.IncomingCallService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: the app in its host here, Robolectric, with the replacement server on 127.0.0.1. It
 * plays the JS side and the push SDK for one call, from the push to pendingAccepted.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  private fun step(name: String, result: Any?) = println("[start] $name -> $result")

  @Test
  fun start() {
    val server = CallServer.start()
    try {
      step("replacement server", server.baseUrl())
      val application = RuntimeEnvironment.getApplication()
      deviceRings(application)
      step("Application", application.javaClass.name)
      val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
      val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
      step("launcher activity", main.get().javaClass.name)

      val js = ReactJsSide(application)
      step("modules from the Application's packages", js.modules.keys.sorted())
      // expiresAt is one hour (3,600,000 ms) ahead, so CallStore.request does not refuse the
      // credentials as expired, and apiBaseUrl points every CallStore request at the local server.
      val configuration = JSONObject().put("account", "account-1").put("spaceId", "space-1")
        .put("token", server.token("account-1", "space-1"))
        .put("expiresAt", System.currentTimeMillis() + 3_600_000).put("apiBaseUrl", server.baseUrl())
      step("configure", js.call("ProactiveCallModule", "configure", configuration.toString()))

      val payload = server.place("account-1", "space-1")
      step("server placed a call; push payload", payload)
      // The server's payload travels as the message's notification extras, a JSON string, which is
      // what the receiver reads the call from.
      val message = NotificationMessage().apply { notificationId = 7; notificationExtras = payload.toString() }
      CallJPushReceiver().onNotifyMessageArrived(application, message)
      // Peeking leaves the requested service start in Robolectric's queue, so the next line can
      // still take it.
      step("push handed to CallJPushReceiver; service start requested", shadowOf(application).peekNextStartedService()?.component?.className)
      val start = shadowOf(application).nextStartedService
      // Robolectric does not run a started service by itself, so the service is built from the
      // intent the receiver requested and given one start command (flags 0, start id 1).
      Robolectric.buildService(IncomingCallService::class.java, start).create().startCommand(0, 1)
      settle { CallStore.active(application)?.optString("state") == "ringing" }
      val ringing = application.getSystemService(NotificationManager::class.java).activeNotifications
        .single { it.id == IncomingCallService.RINGING_NOTIFICATION }.notification
      step("ringing notification", "${ringing.extras.getString(Notification.EXTRA_TITLE)} (call ${CallStore.active(application)?.optString("state")})")

      // The notification carries its answer PendingIntent under EXTRA_ANSWER_INTENT; savedIntent
      // is the Intent inside it, used to launch the incoming screen directly.
      val answer = ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
      val accept = shadowOf(answer).savedIntent
      // MainActivity is paused while the incoming screen is in front, and is resumed below once it
      // has received the intent that screen opened.
      main.pause()
      val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java, accept).setup()
      step("accept on IncomingCallActivity", accept.action)
      // After the accept, the incoming screen starts another activity once queued work has run;
      // that intent is captured in the opened field from inside the condition.
      settle { shadowOf(incoming.get()).nextStartedActivity?.also { opened = it } != null }
      step("call after accept", CallStore.active(application)?.optString("state") + ", server: " + server.call(payload.getString("callId")).optString("state"))
      main.newIntent(opened).resume()
      step("opened ${opened?.component?.className} with call", opened?.getStringExtra("callId"))
      step("pendingAccepted", js.call("ProactiveCallModule", "pendingAccepted"))
    } finally {
      server.stop()
    }
  }

  /**
   * Set only from the settle condition in start().
   */
  private var opened: Intent? = null
}
