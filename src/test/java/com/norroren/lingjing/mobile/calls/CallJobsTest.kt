/*
 * Drives the app's proactive-call flow end to end under Robolectric against a local CallServer:
 * each test stores credentials through the JS module, delivers a push through a receiver, starts
 * IncomingCallService as Android would, then checks the stored active call, the ringing
 * notification, the diagnostics and the state the server records. Each test gets a fresh server,
 * application and ReactJsSide. configure has to run before anything that reads token or sends
 * receipts. ring needs configured credentials, and accept needs the ringing notification that ring
 * leaves behind. Receipts leave on CallReceiptJob's own executor, so server-side checks either
 * poll with expect or call drainReceipts first.
 */
package com.norroren.lingjing.mobile.calls

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import callserver.CallServer
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import com.google.firebase.messaging.RemoteMessage
import com.norroren.lingjing.mobile.MainActivity
import com.norroren.lingjing.mobile.MainApplication
import com.norroren.lingjing.mobile.example.ReactJsSide
import com.norroren.lingjing.mobile.example.Rejection
import com.norroren.lingjing.mobile.example.deviceRings
import com.norroren.lingjing.mobile.example.settle
import com.sun.net.httpserver.HttpServer
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

private const val A = "account-1"
private const val S = "space-1"
/**
 * Native module name that every call and rejection helper routes through js.call.
 */
private const val M = "ProactiveCallModule"

/** The call jobs of the app, run through its own modules, receivers and services against CallServer. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
  private lateinit var server: CallServer
  private lateinit var app: MainApplication
  private lateinit var js: ReactJsSide
  private lateinit var token: String
  /**
   * Every controller made by startService is added here and removed by finish, so tearDown can
   * destroy whatever a test left running.
   */
  private val services = mutableListOf<ServiceController<IncomingCallService>>()
  /**
   * Created lazily by fixedServer and reused for the rest of the test; it always answers with
   * fixedStatus and fixedBody.
   */
  private var fixed: HttpServer? = null
  /**
   * Volatile because the HttpServer handler reads these on its own thread while the test thread
   * changes them between requests.
   */
  @Volatile private var fixedStatus = 200
  @Volatile private var fixedBody = "{}"

  @Before fun setUp() {
    server = CallServer.start()
    app = RuntimeEnvironment.getApplication() as MainApplication
    deviceRings(app)
    js = ReactJsSide(app)
  }

  @After fun tearDown() {
    // Iterates over a copy, because finish removes each controller from services as it goes.
    services.toList().forEach(::finish)
    server.stop()
    fixed?.stop(0)
    // Resets the push registration id, so an id set by one test (job1) is not reported by the
    // next.
    JPushInterface.registrationId = ""
  }

  // ---- helpers ----
  private fun call(method: String, vararg args: Any?) = js.call(M, method, *args)
  /**
   * Returns "resolved" when the promise resolves, or otherwise the Rejection code, so one
   * assertEquals covers both outcomes.
   */
  private fun rejection(method: String, vararg args: Any?) =
    try { call(method, *args); "resolved" } catch (error: Rejection) { error.code }

  /**
   * By default it uses a token the server issued for A and S, the server's base URL and an expiry
   * one hour ahead (3,600,000 ms). The module must resolve true. It then waits for the receipt
   * flush that configure starts.
   */
  private fun configure(token: String = server.token(A, S), base: String = server.baseUrl(), expiresAt: Long = now() + 3_600_000) {
    this.token = token
    assertEquals(true, call("configure", JSONObject().put("account", A).put("spaceId", S).put("token", token)
      .put("expiresAt", expiresAt).put("apiBaseUrl", base).toString()))
    drainReceipts()
  }

  /** Points the stored configuration at another server, without the module's immediate flush. */
  private fun retarget(base: String) = CallStore.configure(app, CallStore.configuration(app)!!.put("apiBaseUrl", base))

  private fun now() = System.currentTimeMillis()
  private fun active() = CallStore.active(app)
  private fun state() = active()?.optString("state")
  private fun serverState(id: String) = server.call(id).optString("state")
  /**
   * Finds the alert by IncomingCallService.RINGING_NOTIFICATION id and returns null once that
   * alert is cancelled.
   */
  private fun ringingNotification() = app.getSystemService(NotificationManager::class.java).activeNotifications
    .firstOrNull { it.id == IncomingCallService.RINGING_NOTIFICATION }?.notification
  /**
   * The message names the state that settle was waiting for when it returned false.
   */
  private fun expect(message: String, condition: () -> Boolean) = assertTrue(message, settle(condition))
  /**
   * Advances the main looper clock, so delayed work such as ring timeouts, heartbeats and polls
   * runs without real waiting.
   */
  private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
  /**
   * Flattens each diagnostic into "STAGE:REASON", for example "RINGING:POSTED", for the given
   * account and space S.
   */
  private fun diagnoses(account: String = A): List<String> = JSONArray(call("callDiagnostics", account, S) as String)
    .let { list -> (0 until list.length()).map { list.getJSONObject(it).let { d -> "${d.getString("stage")}:${d.getString("reason")}" } } }
  private fun lastDiagnosis(stage: String) = diagnoses().lastOrNull { it.startsWith("$stage:") }
  /**
   * Counts under the events list's monitor, so the count does not race with events being added
   * while it runs.
   */
  private fun changeEvents() = synchronized(js.events) { js.events.count { it.first == "ProactiveCallChanged" } }

  /** Runs the service start that the app requested, as Android would. */
  private fun startService(throwInForeground: Exception? = null): ServiceController<IncomingCallService> {
    // nextStartedService consumes the intent the app passed to its last service start, as the
    // system would deliver it.
    val controller = Robolectric.buildService(IncomingCallService::class.java, shadowOf(app).nextStartedService)
    // Makes startForeground throw the given exception, which mimics Android refusing a foreground
    // start.
    throwInForeground?.let { shadowOf(controller.get()).setThrowInStartForeground(it) }
    // Calls onCreate and then onStartCommand with flags 0 and startId 1, and records the
    // controller for teardown.
    return controller.create().startCommand(0, 1).also { services += it }
  }

  private fun finish(controller: ServiceController<IncomingCallService>) {
    services -= controller
    controller.destroy()
    // Lets work that onDestroy set off, such as failing the call and its receipt, finish before
    // the caller asserts.
    settle()
  }

  /** Places a call on the server, hands its push to JPush's receiver and runs the service until it rings. */
  private fun ring(): Pair<String, ServiceController<IncomingCallService>> {
    val payload = server.place(A, S)
    // Delivers the server's payload as JPush notification extras; the notification id 7 only has
    // to be non-zero.
    CallJPushReceiver().onNotifyMessageArrived(app, NotificationMessage().apply { notificationId = 7; notificationExtras = payload.toString() })
    val service = startService()
    expect("call rings") { state() == "ringing" && ringingNotification() != null }
    return payload.getString("callId") to service
  }

  /** Accepts from the ringing notification on IncomingCallActivity, which opens MainActivity once the server confirms. */
  private fun accept(confirmed: Boolean = true) {
    // The answer PendingIntent's savedIntent is the intent it wraps, so the activity starts
    // exactly as a tap on Answer would start it.
    val answer = ringingNotification()!!.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
    val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(answer).savedIntent).setup()
    // When the server is unreachable, the accept is only recorded locally, so this waits for that
    // and then drains the failed receipt.
    if (!confirmed) return expect("accepted locally") { state() == "accepted" }.also { drainReceipts() }
    var opened: Intent? = null
    // Captures the MainActivity intent inside the polled condition, because it is only started
    // after the server confirms.
    expect("accept opens the app") { shadowOf(incoming.get()).nextStartedActivity?.also { opened = it } != null }
    Robolectric.buildActivity(MainActivity::class.java, opened).setup()
  }

  /** A context whose foreground-service start Android refuses, as for a push received in the background. */
  private fun refusingContext() = object : ContextWrapper(app) {
    // ForegroundServiceStartNotAllowedException is the platform's refusal, available from API 31.
    override fun startForegroundService(service: Intent): ComponentName? =
      throw ForegroundServiceStartNotAllowedException("background")
  }

  private fun fixedServer(): String {
    // Port 0 lets the OS choose a free port, and the chosen port is read back from address when
    // the URL is built.
    val http = fixed ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        exchange.requestBody.readAllBytes()
        val bytes = fixedBody.toByteArray()
        // Declares the exact body length, so the client reads the whole body and then stops.
        exchange.sendResponseHeaders(fixedStatus, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
      }
      start()
    }.also { fixed = it }
    return "http://127.0.0.1:${http.address.port}/"
  }

  /**
   * Binds an ephemeral loopback port and closes it at once, leaving a URL where nothing listens,
   * so requests fail with a connection error.
   */
  private fun closedPort() = "http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }}/"

  /** Waits for CallReceiptJob.schedule's immediate flush, which runs on the job's own executor. */
  private fun drainReceipts() {
    (CallReceiptJob::class.java.getDeclaredField("receipts").apply { isAccessible = true }.get(null) as ExecutorService).submit {}.get()
  }

  /** Runs the scheduled CallReceiptJob as JobScheduler would, and answers whether it asked to be retried. */
  private fun runReceiptJob(): Boolean {
    // Builds the job service through Robolectric, so shadowOf can see whether jobFinished was
    // called and with what.
    val job = Robolectric.buildService(CallReceiptJob::class.java).create().get()
    // JobParameters has no public constructor, so an instance is allocated through sun.misc.Unsafe
    // without running a constructor, and all its fields keep their defaults.
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val parameters = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java)
    // onStartJob must return true, meaning the work continues off the calling thread and ends with
    // jobFinished.
    assertTrue(job.onStartJob(parameters as JobParameters))
    expect("receipt job finishes") { shadowOf(job).isJobFinished }
    // Reports the wantsReschedule flag that the job passed to jobFinished.
    return shadowOf(job).isRescheduleNeeded
  }

  // ---- one test per job ----

  @Test fun job1_credentialsAreStoredReadBackAndRevokedOnClear() {
    // Set before configure so the stored registration reports this value as jpushId.
    JPushInterface.registrationId = "1a0018970a"
    configure()
    val registration = JSONObject(call("getRegistration") as String)
    assertEquals(listOf(A, S, token, "1a0018970a"), listOf("account", "spaceId", "token", "jpushId").map(registration::getString))
    val installation = registration.getString("installationId")
    // The device id is a name-based (MD5, version 3) UUID of "<installationId>:account-1", so it
    // is stable for each installation and account pair.
    assertEquals(UUID.nameUUIDFromBytes("$installation:$A".toByteArray()).toString(), call("deviceId", A))
    assertEquals(true, call("clear"))
    assertFalse(JSONObject(call("getRegistration") as String).has("token"))
    // Revocation reaches the server asynchronously, so it is polled rather than asserted at once.
    expect("device revoked on the server") { server.device(installation)?.optBoolean("revoked") == true }
  }

  @Test fun job2_jpushRegistrationReachesServer() {
    configure()
    // A new JPush id after configuration is sent to the server, which keys it by this
    // installation.
    CallJPushReceiver().onRegister(app, "push-id-7")
    expect("push id stored by the server") { server.device(CallStore.installation(app))?.optString("jpushId") == "push-id-7" }
  }

  @Test fun job3_pushedCallIsVerifiedStoredAndRings() {
    configure()
    val (id, _) = ring()
    val call = active()!!
    assertEquals(listOf(id, A, S), listOf("callId", "ownerId", "spaceId").map(call::getString))
    val alert = ringingNotification()!!
    assertEquals(Notification.CATEGORY_CALL, alert.category)
    assertEquals(IncomingCallService.RING_CHANNEL, alert.channelId)
    assertNotNull(alert.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
    // Each listed diagnosis must appear somewhere in the history, in any order.
    assertTrue(diagnoses().containsAll(listOf("PUSH:JPUSH_NOTIFICATION", "VERIFICATION:VERIFIED", "RINGING:POSTED")))
    expect("server sees ringing") { serverState(id) == "ringing" }
  }

  @Test fun job5_declineFromNotificationEndsCallAndStopsAlert() {
    configure()
    val (id, service) = ring()
    // Fires the decline button's PendingIntent exactly as a tap on it would.
    ringingNotification()!!.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
    expect("declined") { state() == "declined" }
    assertEquals("user_declined", active()!!.getString("reason"))
    assertNull(ringingNotification())
    // isStoppedBySelf is true only when the service called stopSelf itself, not when the test
    // destroyed it.
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    expect("server declined") { serverState(id) == "declined" }
  }

  @Test fun job6_unansweredCallIsMissedAtRingTimeout() {
    configure()
    val (id, service) = ring()
    // Integer division drops any sub-second part of RING_MS, so the extra second makes sure the
    // clock passes the ring deadline.
    idle(CallServer.RING_MS / 1000 + 1)
    expect("missed") { state() == "missed" }
    assertEquals("ring_timeout", active()!!.getString("reason"))
    assertNull(ringingNotification())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    expect("server missed") { serverState(id) == "missed" }
  }

  @Test fun job7_acceptedCallConnectsAndKeepsItsLease() {
    configure()
    // Granted before ringing, because beginMedia rejects a call when the microphone permission is
    // missing.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val (id, _) = ring()
    accept()
    // pendingAccepted reports the call only after the server has confirmed the accept.
    assertEquals(id, JSONObject(call("pendingAccepted") as String).getString("callId"))
    assertEquals(true, call("beginMedia", id))
    assertEquals("connecting", state())
    // The third argument is the status detail reported with the connected state, passed as a JSON
    // string.
    assertEquals(true, call("report", id, "connected", "{\"audio\":\"flowing\"}"))
    expect("connected with a lease") { state() == "connected" && active()!!.optLong("leaseUntil") > now() }
    expect("server connected") { serverState(id) == "connected" }
    // Waits for the connected receipt, so a later receipt cannot overlap it during the heartbeat
    // steps.
    drainReceipts()
    // A lease about to lapse is renewed by the heartbeat 15 s on; a lapsed one fails the call.
    CallStore.saveActive(app, active()!!.put("leaseUntil", now() + 10_000))
    idle(15)
    expect("lease renewed") { active()!!.optLong("leaseUntil") > now() + 30_000 }
    // A lease already in the past cannot be renewed, so the next heartbeat fails the call.
    CallStore.saveActive(app, active()!!.put("leaseUntil", now() - 1))
    idle(15)
    expect("lapsed lease fails the call") { state() == "failed" }
    assertEquals("media_heartbeat_timeout", active()!!.getString("reason"))
  }

  @Test fun job8_receiptsAreSentAtOnceAndByTheScheduledJob() {
    configure()
    val (id, _) = ring()
    expect("sent at once") { serverState(id) == "ringing" }
    // The first receipt also leaves a CallReceiptJob pending with JobScheduler as a fallback.
    val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
    assertTrue(jobs.any { it.service.className == CallReceiptJob::class.java.name })
    // With the endpoint unreachable, the decline is stored locally but its receipt fails, so the
    // server keeps the call ringing until the scheduled job delivers it.
    retarget(closedPort())
    CallActionReceiver().onReceive(app, Intent("decline").putExtra("callId", id))
    drainReceipts()
    assertEquals("declined", state())
    assertEquals("ringing", serverState(id))
    retarget(server.baseUrl())
    // false means the job delivered the receipt and did not ask to be rescheduled.
    assertFalse(runReceiptJob())
    assertEquals("declined", serverState(id))
  }

  @Test fun job10_jsSeesActiveCallChangesAndScopedDiagnostics() {
    configure()
    assertNull(call("activeCall"))
    // Takes a baseline, because configure or earlier steps may already have emitted change events.
    val before = changeEvents()
    val (id, _) = ring()
    assertEquals("ringing", JSONObject(call("activeCall") as String).getString("state"))
    val ringing = changeEvents()
    assertTrue(ringing > before)
    CallActionReceiver().onReceive(app, Intent("decline").putExtra("callId", id))
    expect("change event after decline") { changeEvents() > ringing }
    assertEquals("declined", JSONObject(call("activeCall") as String).getString("state"))
    assertTrue(diagnoses().contains("RINGING:POSTED"))
    // Diagnostics are scoped to their account, so another account sees an empty list.
    assertEquals(emptyList<String>(), diagnoses("account-2"))
  }

  // ---- rules the jobs rest on ----

  @Test fun changedTokenCancelsTheRunningCallAndClearWorksOffline() {
    configure()
    val (id, service) = ring()
    // Same token with only a later expiry: the running call must survive.
    configure(token, expiresAt = now() + 7_200_000)
    assertEquals("ringing", state())
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    // Fetches a newly issued token; storing a different token stops the ringing service and
    // cancels its alert.
    configure()
    expect("service stopped") { shadowOf(service.get()).isStoppedBySelf }
    assertNull(ringingNotification())
    // Destroying the stopped service is what records failed with the reason service_stopped.
    finish(service)
    assertEquals("failed" to "service_stopped", state() to active()!!.getString("reason"))
    expect("server failed") { serverState(id) == "failed" }
    // clear still resolves and wipes the local account when the server cannot be reached.
    configure(base = closedPort())
    assertEquals(true, call("clear"))
    assertFalse(JSONObject(call("getRegistration") as String).has("account"))
  }

  @Test fun admissionIgnoresPushesWithTheirDiagnosis() {
    configure()
    // A callId that the server never issued fails payload validation before any request is made.
    CallJPushReceiver().onMessage(app, CustomMessage().apply { extra = server.place(A, S).put("callId", "NOT-A-CALL-ID").toString() })
    assertEquals("ADMISSION:INVALID_PAYLOAD", lastDiagnosis("ADMISSION"))
    // FCM data carries only strings, so every payload value is stringified. The space-2 payload
    // then mismatches the configured space S.
    val data = server.place(A, "space-2").let { p -> p.keys().asSequence().associateWith { p.get(it).toString() } }
    Robolectric.buildService(CallFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build())
    // takeLast(3) also checks the order: push, then admission requested, then the refusal.
    assertEquals(listOf("PUSH:FCM", "ADMISSION:REQUESTED", "ADMISSION:SPACE_MISMATCH"), diagnoses().takeLast(3))
    // An expired call still resolves true, because receive only reports whether the push was a
    // call; the refusal shows up in the diagnostics.
    assertEquals(true, call("receive", server.place(A, S).put("callExpiresAt", now() - 1).toString()))
    assertEquals("ADMISSION:EXPIRED", lastDiagnosis("ADMISSION"))
    // A proactive insight delivered as a notification is not a call, so receive resolves false and
    // no service starts.
    assertEquals(false, call("receive", JSONObject().put("kind", "proactive_insight").put("delivery", "notification").toString()))
    assertNull(shadowOf(app).peekNextStartedService())
    val (id, _) = ring()
    // Replays the record of the call that is already ringing, shaped as a call push.
    assertEquals(true, call("receive", JSONObject(server.call(id).toString()).put("kind", "proactive_insight").put("delivery", "call").toString()))
    assertEquals("ADMISSION:ALREADY_HANDLED", lastDiagnosis("ADMISSION"))
    // A second live call is refused while the first keeps ringing, and no service is started for
    // it.
    assertEquals(true, call("receive", server.place(A, S).toString()))
    assertEquals("ADMISSION:ANOTHER_CALL_ACTIVE", lastDiagnosis("ADMISSION"))
    assertNull(shadowOf(app).peekNextStartedService())
    assertEquals(id to "ringing", active()!!.getString("callId") to state())
    assertEquals(true, call("clear"))
    // With no configuration left after clear, the push resolves true but starts no service.
    assertEquals(true, call("receive", server.place(A, S).toString()))
    assertNull(shadowOf(app).peekNextStartedService())
  }

  @Test fun refusedForegroundStartStillRingsAndALaterCallReplacesIt() {
    configure()
    val payload = server.place(A, S)
    val first = payload.getString("callId")
    // The context's foreground-service start throws, yet the call rings through the notification
    // path without a service.
    CallJPushReceiver().onMessage(refusingContext(), CustomMessage().apply { extra = payload.toString() })
    expect("rings without the service") { state() == "ringing" && ringingNotification() != null }
    assertNull(shadowOf(app).peekNextStartedService())
    assertTrue(diagnoses().contains("FOREGROUND:FOREGROUND_RESTRICTED"))
    expect("server ringing") { serverState(first) == "ringing" }
    // The next call finds the first one live with no service: it fails it, and its own service's
    // foreground start is refused too, so it rings through the same path.
    val second = server.place(A, S)
    assertEquals(true, call("receive", second.toString()))
    assertEquals("failed" to "process_restarted", state() to active()!!.getString("reason"))
    // The second call's own service fails in startForeground and is then destroyed.
    finish(startService(ForegroundServiceStartNotAllowedException("background")))
    expect("second call rings") { active()!!.getString("callId") == second.getString("callId") && state() == "ringing" }
    assertTrue(diagnoses().contains("FOREGROUND:FOREGROUND_ERROR"))
    // Opening the screen starts the service again; the ringing alert's buttons keep their call.
    IncomingCallService.resumeVisible(app, second.getString("callId"))
    startService()
    settle()
    // The answer intent in the rebuilt alert carries the second call's id.
    assertEquals(second.getString("callId"), shadowOf(ringingNotification()!!.extras
      .getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)).savedIntent.getStringExtra("callId"))
  }

  @Test fun deviceThatCannotRingFailsTheCallWithItsReason() {
    configure()
    val manager = app.getSystemService(NotificationManager::class.java)
    // With notifications disabled the call cannot alert, so the service fails it instead of
    // ringing silently.
    shadowOf(manager).setNotificationsEnabled(false)
    call("receive", server.place(A, S).toString())
    val off = startService()
    expect("notifications off fails") { state() == "failed" }
    assertEquals("notifications_disabled", active()!!.getString("reason"))
    assertEquals("RINGING:NOTIFICATIONS_DISABLED", lastDiagnosis("RINGING"))
    finish(off)
    shadowOf(manager).setNotificationsEnabled(true)
    // A do-not-disturb filter of NONE fails the next call with its own reason, and no alert is
    // posted.
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE)
    val payload = server.place(A, S)
    call("receive", payload.toString())
    startService()
    expect("do not disturb fails") { state() == "failed" && active()!!.getString("callId") == payload.getString("callId") }
    assertEquals("device_silent_or_dnd", active()!!.getString("reason"))
    assertNull(ringingNotification())
    expect("server failed") { serverState(payload.getString("callId")) == "failed" }
  }

  @Test fun verificationFailuresAreDiagnosedAndNeverRing() {
    // A token the server never issued makes verification return 401, so nothing is stored or rung.
    configure(token = "token-the-server-never-issued")
    call("receive", server.place(A, S).toString())
    val refused = startService()
    expect("401 diagnosed") { lastDiagnosis("VERIFICATION") == "VERIFICATION:HTTP_401" }
    assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    assertNull(active())
    finish(refused)
    // The server vouches for a call of another owner: the scope check refuses it.
    val id = UUID.randomUUID().toString()
    // The fixed server answers with 200 and a call whose ownerId differs from the configured
    // account A.
    fixedBody = JSONObject().put("callId", id).put("ownerId", "someone-else").put("spaceId", S).put("state", "received")
      .put("ringUntil", now() + 30_000).toString()
    configure(base = fixedServer())
    call("receive", JSONObject().put("kind", "proactive_insight").put("delivery", "call").put("callId", id)
      .put("spaceId", S).put("callExpiresAt", now() + 30_000).toString())
    startService()
    expect("scope diagnosed") { lastDiagnosis("VERIFICATION") == "VERIFICATION:SCOPE_CHANGED" }
    assertNull(active())
    assertNull(ringingNotification())
    // Every other kind of failure, as the app's own requests meet it.
    fun failure(): CallDiagnosticReason = CallStore.diagnosticFailure(
      runCatching { CallStore.request(app, "calls/$id/receive", JSONObject()) }.exceptionOrNull()!!)
    // Each status maps to a reason: 500 and 503 share HTTP_5XX, and 418, which is not listed,
    // falls into HTTP_OTHER.
    for ((status, reason) in listOf(403, 404, 409, 410, 429, 500, 503, 418).zip(listOf("HTTP_403", "HTTP_404", "HTTP_409",
        "HTTP_410", "HTTP_429", "HTTP_5XX", "HTTP_5XX", "HTTP_OTHER"))) {
      fixedStatus = status
      assertEquals("status $status", reason, failure().name)
    }
    fixedStatus = 200
    // A 200 response whose body is not JSON counts as an invalid response.
    fixedBody = "<html>captive portal</html>"
    assertEquals(CallDiagnosticReason.INVALID_RESPONSE, failure())
    retarget(closedPort())
    assertEquals(CallDiagnosticReason.NETWORK_UNAVAILABLE, failure())
    // Expired credentials and a missing configuration are each reported with their own reason.
    CallStore.configure(app, CallStore.configuration(app)!!.put("expiresAt", now() - 1))
    assertEquals(CallDiagnosticReason.CREDENTIALS_EXPIRED, failure())
    CallStore.configure(app, null)
    assertEquals(CallDiagnosticReason.NO_CONFIGURATION, failure())
    // The exception mapping is also checked directly for a timeout and an interrupted transfer.
    assertEquals(CallDiagnosticReason.NETWORK_TIMEOUT, CallStore.diagnosticFailure(SocketTimeoutException()))
    assertEquals(CallDiagnosticReason.LOCAL_CANCELLED, CallStore.diagnosticFailure(InterruptedIOException()))
  }

  @Test fun serviceEndsItsCallOnRevocationSystemTimeoutAndDestruction() {
    configure()
    val (revoked, first) = ring()
    // Ends the call on the server; the service's periodic authorization check notices it within
    // the five idle seconds.
    server.end(revoked)
    idle(5)
    expect("authorization poll ends the call") { state() == "failed" }
    assertEquals("authorization_revoked", active()!!.getString("reason"))
    assertNull(ringingNotification())
    finish(first)
    val (_, second) = ring()
    // Simulates the system's service-timeout callback; the call fails at once with
    // service_timeout.
    second.get().onTimeout(1)
    assertEquals("failed" to "service_timeout", state() to active()!!.getString("reason"))
    finish(second)
    val (destroyed, third) = ring()
    // Destroying a ringing service fails its call with service_stopped, and the server is told as
    // well.
    finish(third)
    assertEquals("failed" to "service_stopped", state() to active()!!.getString("reason"))
    assertNull(ringingNotification())
    expect("server failed") { serverState(destroyed) == "failed" }
  }

  @Test fun storeRefusesBadTransitionsAndASecondLiveCall() {
    configure()
    val (id, _) = ring()
    // ringing to connected skips accepted, so the store refuses it and the module rejects with
    // PROACTIVE_CALL_FAILED.
    assertEquals("PROACTIVE_CALL_FAILED", rejection("report", id, "connected", "{}"))
    assertEquals("PROACTIVE_CALL_FAILED", rejection("report", UUID.randomUUID().toString(), "ended", "{}"))
    assertEquals("ringing", state())
    // ownerId is set explicitly so the record passes the ownership check; begin is refused only
    // because a call is live.
    val other = server.place(A, S).put("ownerId", A)
    assertFalse(CallStore.begin(app, other))
    CallActionReceiver().onReceive(app, Intent("decline").putExtra("callId", id))
    assertEquals("declined", state())
    // declined is terminal, so transition throws IllegalArgumentException instead of moving the
    // call back.
    assertTrue(runCatching { CallStore.transition(app, id, "accepted") }.exceptionOrNull() is IllegalArgumentException)
    // A call that already ended cannot be begun again, even from a copy of its own record.
    assertFalse(CallStore.begin(app, JSONObject(active()!!.toString())))
    assertEquals("declined", state())
    // Once the live call is terminal, a new call can begin, and it starts at received.
    assertTrue(CallStore.begin(app, other))
    assertEquals("received", state())
    drainReceipts()
    assertEquals("declined", serverState(id))
  }

  @Test fun mediaNeedsMicrophoneActivityAndAConfirmedAcceptThatConnectsInTime() {
    configure()
    val (id, _) = ring()
    // Ringing is not accepted, so there is nothing for JS to pick up yet.
    assertNull(call("pendingAccepted"))
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Without the microphone permission, beginMedia rejects while the activity is resumed.
    assertEquals("MICROPHONE_PERMISSION_REQUIRED", rejection("beginMedia", id))
    main.pause()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The permission alone is not enough: with MainActivity paused, beginMedia still rejects with
    // the same code.
    assertEquals("MICROPHONE_PERMISSION_REQUIRED", rejection("beginMedia", id))
    main.resume()
    // Accepted offline: not confirmed by the server, so JS gets no call and media may not start.
    retarget(closedPort())
    accept(confirmed = false)
    assertNull(call("pendingAccepted"))
    assertEquals("CALL_MEDIA_START_DENIED", rejection("beginMedia", id))
    assertEquals("accepted", state())
    retarget(server.baseUrl())
    // The receipt job confirms the accept, after which pendingAccepted returns the call.
    assertFalse(runReceiptJob())
    assertEquals(id, JSONObject(call("pendingAccepted") as String).getString("callId"))
    // Passes the connect deadline without beginMedia, so the call fails with media_timeout.
    idle(CallServer.CONNECT_MS / 1000 + 1)
    expect("connect deadline fails the call") { state() == "failed" }
    assertEquals("media_timeout", active()!!.getString("reason"))
    expect("server failed") { serverState(id) == "failed" }
  }

  @Test fun receiptJobRetriesOnlyServerBusyAndNetworkFailures() {
    // The fixed server starts at 200 with "{}" until a status is set below.
    configure(base = fixedServer())
    val id = server.place(A, S).getString("callId")
    // The call's own server record starts the local call, and moving it to ringing queues a
    // receipt.
    assertTrue(CallStore.begin(app, server.call(id)))
    CallStore.transition(app, id, "ringing")
    // 503 and 429 ask for a retry, as does a refused connection below.
    for (status in listOf(503, 429)) {
      fixedStatus = status
      assertTrue("retry on $status", runReceiptJob())
    }
    retarget(closedPort())
    assertTrue("retry on network error", runReceiptJob())
    retarget(server.baseUrl())
    // Delivered to the real server, so the job finishes without asking for a retry.
    assertFalse(runReceiptJob())
    assertEquals("ringing", serverState(id))
    CallStore.transition(app, id, "declined", "user_declined")
    fixedStatus = 404
    retarget(fixedServer())
    // A 404 is not retried, and the receipt is discarded rather than kept for later.
    assertFalse("no retry on 404", runReceiptJob())
    retarget(server.baseUrl())
    // A flush against the real server finds nothing to send, so the server stays at ringing.
    CallStore.flush(app)
    assertEquals("a refused receipt is dropped", "ringing", serverState(id))
  }
}
