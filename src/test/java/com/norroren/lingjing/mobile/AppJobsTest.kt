/*
 * Tests the app's call, capability and notification jobs under Robolectric against a local
 * CallServer, with ReactJsSide acting as JS and calling ProactiveCallModule by name. Each test
 * gets a fresh server and ReactJsSide on a device set up to ring. Helpers push a placed call
 * through CallJPushReceiver, run the IncomingCallService it asks for, and read the stored and
 * server-side call states, the shown notifications and the TextViews of the call screens. After
 * each test the service controllers are destroyed, the service cancelled, queued work settled, the
 * JPush registration id cleared and the server stopped, so no call or registration carries into
 * the next test.
 */
package com.norroren.lingjing.mobile

import android.Manifest
import android.app.*
import android.content.Intent
import android.os.*
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import callserver.CallServer
import cn.jpush.android.api.*
import com.facebook.react.bridge.WritableMap
import com.norroren.lingjing.mobile.calls.*
import com.norroren.lingjing.mobile.example.*
import com.norroren.lingjing.mobile.screencapture.ScreenCaptureModule
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

private const val ACCOUNT = "account-1"
private const val SPACE = "space-1"

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = CallServer.start()
  private val services = mutableListOf<ServiceController<IncomingCallService>>()
  private val js = ReactJsSide(app.also { deviceRings(it) })
  /**
   * The accountTag put in tapped payloads is the SHA-256 hex of ACCOUNT, the account that
   * pendingCapabilityRadar and pendingInsight are asked for.
   */
  private val tag = sha256(ACCOUNT)

  @After
  fun stop() {
    services.forEach { it.destroy() }
    IncomingCallService.cancel(app)
    settle()
    // The registration id is static state that some tests set; clearing it keeps pushRegistered
    // false for the tests that follow.
    JPushInterface.registrationId = ""
    server.stop()
  }

  private fun call(method: String, vararg args: Any?) = js.call("ProactiveCallModule", method, *args)
  /**
   * The token comes from the same server, with expiry an hour ahead and apiBaseUrl naming that
   * server, so CallStore's requests reach it and are accepted.
   */
  private fun configure() = call("configure", JSONObject().put("account", ACCOUNT).put("spaceId", SPACE)
    .put("token", server.token(ACCOUNT, SPACE)).put("expiresAt", System.currentTimeMillis() + 3_600_000).put("apiBaseUrl", server.baseUrl()).toString())
  /** The server places a call; JPush hands its push to the app, which asks for the service. */
  private fun push() = server.place(ACCOUNT, SPACE).also { CallJPushReceiver().onMessage(app, CustomMessage().apply { extra = "$it" }) }
    .getString("callId")
  /**
   * Takes the service start that the push requested; the controller is kept so that stop()
   * destroys it after the test.
   */
  private fun runService() {
    services += Robolectric.buildService(IncomingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  }
  /**
   * The call must reach ringing within settle's wait, or the test fails before the id is returned.
   */
  private fun ringingCall() = push().also { runService(); assertTrue(settle { state() == "ringing" }) }
  private fun state() = CallStore.active(app)?.optString("state")
  private fun serverState(callId: String) = server.call(callId).optString("state")
  private fun shown() = app.getSystemService(NotificationManager::class.java).activeNotifications.associate { it.id to it.notification }
  private fun ringing() = shown()[IncomingCallService.RINGING_NOTIFICATION]
  /**
   * Both intents are saved Intents read out of PendingIntents: contentIntent stands for a tap on
   * the notification body, and the answer intent for its accept action.
   */
  private fun openIntent() = shadowOf(ringing()!!.contentIntent).savedIntent
  private fun answerIntent() = shadowOf(ringing()!!.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)).savedIntent
  private fun incoming(intent: Intent) = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup()
  /**
   * Launches the incoming screen for a call id with an awaitCallUntil deadline waitMs ahead. Tests
   * use it before the service has stored the call, and with action accept for an accept tapped
   * that early.
   */
  private fun waiting(callId: String, waitMs: Long, action: String? = null) = incoming(Intent(app, IncomingCallActivity::class.java)
    .setAction(action).putExtra("callId", callId).putExtra("awaitCallUntil", System.currentTimeMillis() + waitMs)).get()
  private fun locked(intent: Intent) = Robolectric.buildActivity(LockedCallActivity::class.java, intent).setup()
  private fun lockScreen() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
  /**
   * The call screens are read by position: the first child of the content view is a ViewGroup of
   * TextViews. The status is the first of them, and tap clicks the single one whose text equals
   * the label.
   */
  private fun views(activity: Activity) = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
    .let { group -> (0 until group.childCount).map { group.getChildAt(it) as TextView } }
  private fun status(activity: Activity) = views(activity)[0].text.toString()
  private fun tap(activity: Activity, label: String) = views(activity).single { it.text == label }.performClick()
  /**
   * The start happens after queued work runs, so this waits for it with settle and fails the test
   * if none comes within that wait.
   */
  private fun opened(activity: Activity): Intent {
    var next: Intent? = null
    assertTrue(settle { shadowOf(activity).nextStartedActivity?.also { next = it } != null })
    return next!!
  }
  /**
   * An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK, so the flag is
   * checked along with the action.
   */
  private fun started(action: String): Intent = shadowOf(app).nextStartedActivity.also {
    assertEquals(action, it.action)
    assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }
  private fun capabilities() = (call("capabilities") as WritableMap).toHashMap()
  /**
   * Replaces the package's whole metaData with a bundle that holds only JPUSH_APPKEY, so
   * capabilities reads exactly the given key.
   */
  private fun appKey(value: String) = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    .applicationInfo!!.run { metaData = Bundle().apply { putString("JPUSH_APPKEY", value) } }
  private fun tapped(extras: JSONObject) =
    CallJPushReceiver().onNotifyMessageOpened(app, NotificationMessage().apply { notificationExtras = "$extras" })
  /**
   * digest is the lowercase SHA-256 hex of the proposal id; notificationNavigation passes an
   * uppercase copy as an invalid one.
   */
  private fun radar(digest: String = sha256("proposal-1")) = JSONObject().put("kind", "capability_radar_proposal")
    .put("proposalId", "proposal-1").put("digest", digest).put("accountTag", tag)
  private fun insight(delivery: String = "push") = JSONObject().put("kind", "proactive_insight").put("delivery", delivery)
    .put("insightId", "insight-1").put("spaceId", SPACE).put("accountTag", tag)
  /**
   * Lowercase hex with two digits per byte, so every digest is 64 characters.
   */
  private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  @Test
  fun job4_incomingCallAcceptOpensMainOnceServerConfirms() {
    configure()
    val callId = ringingCall()
    val screen = incoming(openIntent()).get()
    assertEquals("小灵有重要事项\n等待接听", status(screen))
    tap(screen, "接听")
    val main = opened(screen)
    assertEquals(listOf(MainActivity::class.java.name, callId), listOf(main.component!!.className, main.getStringExtra("callId")))
    assertTrue(screen.isFinishing)
    assertTrue(CallStore.active(app)!!.optBoolean("acceptConfirmed"))
    assertEquals(listOf("accepted", "accepted"), listOf(state(), serverState(callId)))
    assertNull(ringing())
  }

  @Test
  fun incomingCall_waitsForVerificationAndReplaysEarlyAccept() {
    configure()
    // The server never placed this call, so the screen shows its verifying status for the whole 5
    // s awaitCallUntil window and closes once the main looper has been advanced by those 5 s.
    val lost = waiting(UUID.randomUUID().toString(), 5_000)
    assertEquals("正在核实来电…", status(lost))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertTrue("closes once the wait is over", lost.isFinishing)

    val callId = push()
    // The accept arrives before the service has stored the call, so the screen has to keep it and
    // replay it once runService verifies the call and rings it.
    val early = waiting(callId, 10_000, "accept")
    assertFalse(early.isFinishing)
    assertNull(state())
    runService()
    assertEquals(MainActivity::class.java.name, opened(early).component!!.className)
    assertEquals(listOf("accepted", "accepted"), listOf(state(), serverState(callId)))
  }

  @Test
  fun incomingCall_earlyAcceptIsNotCarriedOntoAnotherCall() {
    configure()
    // The first launch waits for an unknown call and gets an accept tap; the same screen then
    // receives a new intent for a real pushed call.
    val launch = Intent(app, IncomingCallActivity::class.java).putExtra("callId", UUID.randomUUID().toString())
      .putExtra("awaitCallUntil", System.currentTimeMillis() + 10_000)
    val screen = incoming(launch)
    tap(screen.get(), "接听")
    val next = Intent(launch).putExtra("callId", push())
    screen.newIntent(next)
    launch.replaceExtras(next) // Android recreates the screen with the intent that it was last given
    runService()
    // Waits for either state, then settles once more, so that an accept wrongly carried over would
    // have time to move the call past ringing.
    assertTrue(settle { state() in setOf("ringing", "accepted") })
    settle()
    assertEquals("the new call waits for its own tap", "ringing", state())
  }

  @Test
  fun incomingCall_declinesAndClosesAsMissedAfterRingExpiry() {
    configure()
    val declined = ringingCall()
    val first = incoming(openIntent()).get()
    tap(first, "稍后查看")
    assertTrue(first.isFinishing)
    assertTrue(settle { state() == "declined" && serverState(declined) == "declined" })
    assertNull(ringing())
    // The declined call's controller is removed and destroyed, so stop() does not destroy it again
    // and the next ringingCall adds its own.
    services.removeAt(0).destroy()

    val missed = ringingCall()
    val second = incoming(openIntent())
    CallStore.saveActive(app, CallStore.active(app)!!.put("ringUntil", System.currentTimeMillis() - 1)) // the ring window has passed
    // Pausing and resuming makes the screen look at ringUntil again; with the window passed, it
    // closes the call as missed with reason ring_timeout.
    second.pause().resume()
    assertTrue(second.get().isFinishing)
    assertEquals(listOf("missed", "ring_timeout"), CallStore.active(app)!!.let { listOf(it["state"], it["reason"]) })
    assertNull(ringing())
    assertTrue(settle { serverState(missed) == "missed" })
  }

  @Test
  fun job9_lockedScreenShowsAcceptedCallAndFinishLockedCallFailsIt() {
    configure()
    val callId = ringingCall()
    // With the keyguard locked, the answer intent makes the incoming screen open
    // LockedCallActivity rather than MainActivity.
    lockScreen()
    val target = opened(incoming(answerIntent()).get())
    assertEquals(LockedCallActivity::class.java.name, target.component!!.className)
    val locked = locked(target)
    assertFalse(locked.get().isFinishing)
    // The locked screen hosts the lingjingLockedCall component, with the call id in its launch
    // properties.
    locked.get().reactActivityDelegate.run {
      assertEquals(listOf("lingjingLockedCall", callId), listOf(mainComponentName, appProperties!!.getString("callId")))
    }
    assertEquals(callId, JSONObject(call("lockedAcceptedCall") as String).getString("callId"))
    assertNull("left to the locked screen", call("pendingAccepted"))

    // For the shown call, finishLockedCall resolves true, finishes the screen and fails the call
    // with reason locked_call_unavailable, which the server then records as failed.
    assertEquals(true, call("finishLockedCall", callId))
    assertTrue(locked.get().isFinishing)
    assertEquals("locked_call_unavailable", CallStore.active(app)!!.optString("reason"))
    assertTrue(settle { serverState(callId) == "failed" })
    locked.pause().stop().destroy()
  }

  @Test
  fun lockedCall_refusesUnconfirmedIgnoresOtherIdsClosesOnEnd() {
    configure()
    val callId = ringingCall()
    // A locked screen opened for a call that is still ringing finishes at once. lockedAcceptedCall
    // then rejects with LOCKED_CALL_NOT_READY, read from the Rejection that ReactJsSide throws.
    val early = locked(Intent(app, LockedCallActivity::class.java).putExtra("callId", callId))
    assertTrue("a ringing call is not shown", early.get().isFinishing)
    assertEquals("LOCKED_CALL_NOT_READY", (runCatching { call("lockedAcceptedCall") }.exceptionOrNull() as Rejection).code)
    early.pause().stop().destroy()

    lockScreen()
    val locked = locked(opened(incoming(answerIntent()).get()))
    // Neither finishLockedCall for a random id nor a second locked screen, torn down, for a random
    // id may close the real locked screen. Only the ended report for its own call closes it, after
    // queued work runs.
    call("finishLockedCall", UUID.randomUUID().toString())
    assertFalse("another call's id leaves it open", locked.get().isFinishing)
    locked(Intent(app, LockedCallActivity::class.java).putExtra("callId", UUID.randomUUID().toString())).pause().stop().destroy()
    locked.pause().resume()
    assertFalse("a stale launch leaves the reservation", locked.get().isFinishing)
    assertEquals(true, call("report", callId, "ended", "{}"))
    assertTrue(settle { locked.get().isFinishing })
    locked.pause().stop().destroy()
  }

  @Test
  fun job11_capabilitiesAndSettingsScreens() {
    // Defaults before any setup: deviceRings makes ringing allowed. Without an app key,
    // configuration, registration id or microphone grant, those keys are false.
    assertEquals(mapOf("notifications" to true, "fullScreen" to false, "jpushConfigured" to false, "credentialsValid" to false,
      "pushRegistered" to false, "pushConnected" to false, "ringtoneConfigured" to true, "deviceAllowsRinging" to true,
      "microphone" to false), capabilities())
    // A 24-character hex key is taken as configured. The next test shows that 23 or 25 characters,
    // or a non-hex g, are not.
    appKey("0123456789abcdefABCDEF01")
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    configure()
    JPushInterface.registrationId = "1a0018970a2b3c4d"
    val after = capabilities()
    for (key in listOf("jpushConfigured", "credentialsValid", "pushRegistered", "microphone")) assertEquals(key, true, after[key])

    // openSettings(true) goes to the full-screen-intent page for this package; false goes to the
    // notification settings of the ring channel.
    call("openSettings", true)
    assertEquals("package:${app.packageName}", started(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).dataString)
    call("openSettings", false)
    started(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).let {
      assertEquals(listOf(app.packageName, IncomingCallService.RING_CHANNEL),
        listOf(it.getStringExtra(Settings.EXTRA_APP_PACKAGE), it.getStringExtra(Settings.EXTRA_CHANNEL_ID)))
    }
    call("openMicrophoneSettings")
    assertEquals("package:${app.packageName}", started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).dataString)
  }

  @Test
  fun capabilities_appKeyPushAndRingingRules() {
    for (key in listOf("0123456789abcdef0123456", "0123456789abcdef012345678", "0123456789abcdefg1234567"))
      assertEquals(key, false, appKey(key).let { capabilities()["jpushConfigured"] })
    JPushInterface.registrationId = "1a0018970a2b3c4d"
    assertEquals("a JPush id without a configuration", false, capabilities()["pushRegistered"])
    val notifications = app.getSystemService(NotificationManager::class.java)
    // Priority-only Do Not Disturb makes deviceAllowsRinging false, and notifications turned off
    // for the app make notifications false.
    notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    shadowOf(notifications).setNotificationsEnabled(false)
    assertEquals(listOf(false, false), capabilities().let { listOf(it["deviceAllowsRinging"], it["notifications"]) })
  }

  @Test
  fun job12_tappedNotificationsAreKeptForJsAndOpenTheApp() {
    // A tapped radar notification opens MainActivity and is kept for JS, which gets back the same
    // JSON once for the owning account. An insight is then read the same way with its account and
    // space.
    tapped(radar())
    assertEquals(MainActivity::class.java.name, started(Intent.ACTION_MAIN).component!!.className)
    assertEquals("${radar()}", "${JSONObject(call("pendingCapabilityRadar", ACCOUNT) as String)}")
    assertNull("taken once", call("pendingCapabilityRadar", ACCOUNT))
    tapped(insight())
    started(Intent.ACTION_MAIN)
    assertEquals("${insight()}", "${JSONObject(call("pendingInsight", ACCOUNT, SPACE) as String)}")
    assertNull("taken once", call("pendingInsight", ACCOUNT, SPACE))
    CallJPushReceiver().onNotifyMessageOpened(app, NotificationMessage())
    started(Intent.ACTION_MAIN) // a plain notification, with no extras, opens the app as the SDK does
  }

  @Test
  fun notificationNavigation_keepsOnlyValidEntriesForTheirOwner() {
    tapped(radar())
    // Asking as account-2 returns null and leaves the entry, as the next read for ACCOUNT shows.
    assertNull(call("pendingCapabilityRadar", "account-2"))
    assertNotNull("another account leaves it for its owner", call("pendingCapabilityRadar", ACCOUNT))
    tapped(radar())
    // The uppercase digest fails validation even though it names the same bytes, and that invalid
    // tap clears the valid entry stored just before it.
    tapped(radar(digest = sha256("proposal-1").uppercase()))
    assertNull("an invalid tap drops the pending one", call("pendingCapabilityRadar", ACCOUNT))
    tapped(insight())
    assertNull(call("pendingInsight", ACCOUNT, "space-2"))
    assertNull("a read for another space consumes it", call("pendingInsight", ACCOUNT, SPACE))
  }

  @Test
  fun job13_sdkNotificationClearedOnceTheCallShows() {
    configure()
    val payload = server.place(ACCOUNT, SPACE)
    // A notification with id 4711 on the jpush channel stands for the one the SDK showed for this
    // push; the message carries the same id.
    app.getSystemService(NotificationManager::class.java)
      .notify(4711, Notification.Builder(app, "jpush").setSmallIcon(android.R.drawable.stat_notify_chat).build())
    CallJPushReceiver().onNotifyMessageArrived(app, NotificationMessage().apply { notificationId = 4711; notificationExtras = "$payload" })
    // Half a second passes without the service running, so the call is not shown yet and the SDK's
    // notification must stay.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    assertTrue("kept while the call is not shown", 4711 in shown())
    runService()
    assertTrue(settle { state() == "ringing" })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    // Once the call rings, only the ringing notification is left beside the service's own
    // NOTIFICATION; the 4711 one has been cancelled.
    assertEquals(setOf(IncomingCallService.RINGING_NOTIFICATION), shown().keys - IncomingCallService.NOTIFICATION)
  }

  @Test
  fun job16_modulesFromPackagesAndMainActivityHostsThem() {
    // Exactly the three modules from MainApplication's packages, keyed by their module names.
    assertEquals(setOf("ApkIntegrity", "LJScreenCapture", "ProactiveCallModule"), js.modules.keys)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    assertEquals("main", main.reactActivityDelegate.mainComponentName)
    // The React context reports the MainActivity just set up as its current activity.
    assertSame(main, js.context.currentActivity)

    val consent = Answer()
    (js.modules.getValue("LJScreenCapture") as ScreenCaptureModule).authorize(consent)
    // authorize starts the consent activity for a result. MainActivity passes on a result with a
    // different request code without settling the promise, and a cancelled result for the real
    // request rejects it with USER_DENIED.
    val request = shadowOf(main).nextStartedActivityForResult
    shadowOf(main).callOnActivityResult(request.requestCode + 1, Activity.RESULT_OK, Intent())
    assertFalse("another result is not the consent", consent.settled)
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    assertEquals("USER_DENIED", consent.rejection?.code)
  }
}
