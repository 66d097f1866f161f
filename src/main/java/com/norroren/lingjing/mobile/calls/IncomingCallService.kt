/*
 * Admits an incoming-call push, verifies it with the server, persists it through CallStore, rings
 * with a call-style notification and follows the stored call state until it ends. receive() checks
 * the push and starts this foreground service. If the foreground start is refused, rejectedStart
 * verifies the call and rings from the companion object without a service. Network requests run on
 * CallReceiptJob.executor and their results are posted to the main handler. A shared generation
 * counter, raised only by cancel(), is captured at each start and checked before acting, so work
 * begun before a cancel is dropped. alertLock guards which call the ringing notification belongs
 * to, and CallStore's monitor guards reads and writes of the stored call.
 */
package com.norroren.lingjing.mobile.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import com.norroren.lingjing.mobile.MainActivity
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Each instance serves at most one call id, the first one accepted in onStartCommand, and
 * publishes itself through the companion's instance field while alive.
 */
class IncomingCallService : Service() {
    /**
     * Timers, watchdogs, heartbeats and the results of executor work are all posted here, so that
     * work runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * At most one watchdog is pending; armWatchdog removes the previous one before posting a new
     * one.
     */
    private var watchdog: Runnable? = null
    /**
     * Set once per instance when a start is accepted; starts for any other id are ignored while it
     * is set.
     */
    private var activeId: String? = null
    /**
     * Generation of the last start that passed the generation check, or -1 before any; cancel()
     * stops this instance when this value is lower than the new generation.
     */
    private var activeGeneration = -1L
    /**
     * Volatile because executor threads read it before rescheduling checks and heartbeats.
     */
    @Volatile
    private var destroyed = false
    /**
     * True once this instance has begun or adopted the stored call; onDestroy fails a still-open
     * call only when this is set.
     */
    private var owned = false
    /**
     * Set only when startForeground in onCreate succeeded; until then every start takes the
     * rejected path.
     */
    private var foregroundReady = false
    /**
     * Keeps keepMediaLease, which refresh calls repeatedly, from starting a second heartbeat
     * chain.
     */
    private var heartbeatScheduled = false

    override fun onCreate() {
        super.onCreate()
        // Published before the foreground attempt, so receive and resumeVisible see a live service
        // even while it is starting; onDestroy clears it only if it still points here.
        instance = this
        try {
            ensureChannel(this)
            // On API 34 and above this uses the short-service type, after which the system calls
            // onTimeout; the placeholder text says the call is being verified.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION,
                notification(null, "正在核实来电…", false),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0,
            )
            foregroundReady = true
            CallStore.diagnose(this, CallDiagnosticStage.FOREGROUND, CallDiagnosticReason.READY)
            Log.i(TAG, "foreground_ready")
        } catch (error: Exception) {
            CallStore.diagnose(this, CallDiagnosticStage.FOREGROUND, CallDiagnosticReason.FOREGROUND_ERROR)
            Log.e(TAG, "foreground_start_failed:${error::class.java.simpleName}")
            // Stops without touching any call; later starts see foregroundReady false and fall
            // back to rejectedStart.
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives after a failed foreground start still gets a verified ring through
        // rejectedStart, provided it carries a well-formed id.
        if (!foregroundReady) {
            val id = intent?.getStringExtra("callId")
                ?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) }
            // A missing generation extra defaults to the current generation, so it counts as
            // fresh.
            if (id != null && intent != null) rejectedStart(this, id, intent.getLongExtra("generation", generation.get()))
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A null intent has no call to work on, so the service stops.
        intent ?: return stopSelf().let { START_NOT_STICKY }
        val expected = generation.get()
        val startGeneration = intent.getLongExtra("generation", expected)
        // A start from before a cancel is stale; it stops the service only if no call is active,
        // otherwise the current call keeps running.
        if (startGeneration != generation.get()) {
            if (activeId == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        // Recorded for dismiss and refresh starts too, so later posts compare against the newest
        // accepted start.
        activeGeneration = startGeneration
        val id = intent.getStringExtra("callId") ?: return stopSelf().let { START_NOT_STICKY }
        // Dismiss stops ringing and the service only for the active call; a dismiss for any other
        // id is dropped.
        if (intent.action == "dismiss") {
            if (activeId == id) {
                stopRinging()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return START_NOT_STICKY
        }
        // One call per instance: a different id is ignored while a call is active.
        if (activeId != null && activeId != id) return START_NOT_STICKY
        // With activeId still null, refresh returns at once because the stored id cannot match
        // null.
        if (intent.action == "refresh") {
            refresh()
            return START_NOT_STICKY
        }
        // A repeated start for the same call would otherwise verify and ring twice.
        if (activeId == id) return START_NOT_STICKY
        activeId = id
        // Taken once here and passed to every diagnose call of this attempt, including those made
        // from the executor.
        val scope = CallStore.diagnosticScope(this)
        Log.i(TAG, "receive_started")
        // Verification is a network request, so it runs off the main thread; every result is
        // posted back through the handler.
        CallReceiptJob.executor.execute {
            try {
                val config = CallStore.configuration(this)
                    ?: throw IllegalStateException("not_configured")
                CallStore.diagnose(
                    this,
                    CallDiagnosticStage.VERIFICATION,
                    CallDiagnosticReason.REQUESTED,
                    scope,
                )
                // Verification fails unless the server's owner and space equal the configured
                // account and space; require throws, and the outer catch records the failure and
                // stops the service.
                val data = CallStore.request(this, "calls/$id/receive", JSONObject(), config)
                require(
                    data.getString("ownerId") == config.getString("account") &&
                        data.getString("spaceId") == config.getString("spaceId"),
                )
                CallStore.diagnose(
                    this,
                    CallDiagnosticStage.VERIFICATION,
                    CallDiagnosticReason.VERIFIED,
                    scope,
                )
                // Dropped if the service was destroyed, if a later start replaced
                // activeGeneration, or if cancel() raised the generation while the request was in
                // flight.
                handler.post {
                    if (destroyed || activeGeneration != startGeneration ||
                        generation.get() != startGeneration
                    ) return@post
                    // Held with the same lock as showIncomingAlert, rejectedStart and the
                    // heartbeat, so the configuration check and begin happen as one step.
                    val call = synchronized(CallStore) {
                        // The account, space or token changed, or the configuration expired, since
                        // the request was sent; the verified data no longer applies.
                        if (!configurationMatches(this, config)) {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            return@post
                        }
                        val persisted = CallStore.active(this)
                        // A stored call with the same id that is still received or ringing is
                        // adopted (for example one begun by rejectedStart before resumeVisible
                        // restarted the service); otherwise begin stores the server data, and a
                        // refused begin ends the service.
                        val created = persisted?.takeIf {
                            it.optString("callId") == id &&
                                it.optString("state") in setOf("received", "ringing")
                        } ?: if (CallStore.begin(this, data)) {
                            data
                        } else {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            return@post
                        }
                        // Set on both the adopt path and the begin path, so onDestroy can fail
                        // either one.
                        owned = true
                        created
                    }
                    // With notifications blocked the call could not ring, so it is failed;
                    // finishCall then calls refresh, which stops the service if the new state is
                    // terminal.
                    if (!canNotify(this)) {
                        CallStore.diagnose(
                            this,
                            CallDiagnosticStage.RINGING,
                            CallDiagnosticReason.NOTIFICATIONS_DISABLED,
                            scope,
                        )
                        finishCall(id, "failed", "notifications_disabled")
                        return@post
                    }
                    try {
                        val audio = getSystemService(AudioManager::class.java)
                        val manager = getSystemService(NotificationManager::class.java)
                        // Any non-normal audio mode, a silent or vibrate ringer, a zero ring
                        // volume or any interruption filter other than ALL fails the call instead
                        // of letting it ring unheard.
                        if (audio.mode != AudioManager.MODE_NORMAL ||
                            audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
                            audio.getStreamVolume(AudioManager.STREAM_RING) == 0 ||
                            manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
                        ) {
                            CallStore.diagnose(
                                this,
                                CallDiagnosticStage.RINGING,
                                CallDiagnosticReason.DEVICE_SILENT_OR_DND,
                                scope,
                            )
                            finishCall(id, "failed", "device_silent_or_dnd")
                            return@post
                        }
                        // Marks the call missed when ringUntil passes; armWatchdog clamps the
                        // delay to 60 seconds.
                        armWatchdog(
                            call.getLong("ringUntil"),
                            "missed",
                            "ring_timeout",
                        )
                        // True when the alert was posted or was already posted for this
                        // generation; only then does the 5-second authorization polling start.
                        if (showIncomingAlert(this, call, startGeneration)) {
                            checkAuthorization(id)
                        }
                    } catch (error: Exception) {
                        // Reached when showIncomingAlert throws (notifications disabled or the
                        // call expired) or a system service lookup fails.
                        CallStore.diagnose(
                            this,
                            CallDiagnosticStage.RINGING,
                            CallDiagnosticReason.RINGTONE_FAILED,
                            scope,
                        )
                        finishCall(id, "failed", "ringtone_failed")
                    }
                }
            } catch (error: Exception) {
                // Covers a missing configuration, request errors and the owner or space mismatch
                // thrown by require.
                CallStore.diagnose(
                    this,
                    CallDiagnosticStage.VERIFICATION,
                    CallStore.diagnosticFailure(error),
                    scope,
                )
                Log.w(TAG, "receive_failed:${error::class.java.simpleName}")
                // Tears down only if no later start has replaced this one.
                handler.post {
                    if (!destroyed && activeGeneration == startGeneration) {
                        stopRinging()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The delay is clamped to 1 ms through 60 s. For example, a deadline 90 s away fires after 60
     * s, and a deadline already past fires after 1 ms; the runnable finishes whichever call is
     * active when it fires.
     */
    private fun armWatchdog(deadline: Long, finalState: String, reason: String) {
        watchdog?.let(handler::removeCallbacks)
        watchdog = Runnable {
            activeId?.let { finishCall(it, finalState, reason) }
        }
        // The non-null assertion holds because the field was assigned just above on the same
        // thread.
        handler.postDelayed(
            watchdog!!,
            (deadline - System.currentTimeMillis()).coerceIn(1L, 60_000L),
        )
    }

    /**
     * Brings the service and its notification in line with the stored call state; it also sends
     * the change broadcast on every path except the two early returns.
     */
    fun refresh() {
        val call = CallStore.active(this) ?: return
        // Another call is stored, or none is accepted yet; nothing here belongs to this service.
        if (call.optString("callId") != activeId) return
        val state = call.getString("state")
        // Still waiting for an answer: the ringing notification stays, and listeners are only told
        // to reload.
        if (state in setOf("received", "ringing")) {
            notifyChanged(this)
            return
        }
        if (state != "ringing") stopRinging()
        // A terminal state removes the notification and ends the service; onDestroy will not fail
        // the call again because its state is already terminal.
        if (CallTransitions.terminal(state)) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            notifyChanged(this)
            return
        }
        // Each refresh in these states re-arms the watchdog toward connectUntil, replacing any
        // ring or earlier media watchdog.
        if (state == "accepted" || state == "connecting")
            armWatchdog(call.getLong("connectUntil"), "failed", "media_timeout")
        // Once connected, no deadline watchdog runs; the media lease heartbeat takes over.
        if (state == "connected") {
            watchdog?.let(handler::removeCallbacks)
            watchdog = null
            keepMediaLease(call.getString("callId"))
        }
        // Reposts under the foreground notification id, so the status notification now carries
        // this call id and its accept and decline intents are updated.
        NotificationManagerCompat.from(this).notify(
            NOTIFICATION,
            notification(
                call.getString("callId"),
                if (state == "connected") "语音已接通" else "正在连接语音…",
                false,
            ),
        )
        notifyChanged(this)
    }

    /**
     * Called before media starts. It checks that this service still owns the call for the current
     * generation and that CallTransitions allows media for the stored state, lease and deadlines;
     * otherwise require throws.
     */
    fun beginMedia(callId: String) {
        require(!destroyed && activeGeneration == generation.get() && activeId == callId)
        val call = CallStore.active(this)
            ?: throw IllegalStateException("call_missing")
        require(
            CallTransitions.canReuseMedia(
                call.optString("state"),
                call.optBoolean("acceptConfirmed"),
                call.optLong("connectUntil"),
                call.optLong("leaseUntil"),
                System.currentTimeMillis(),
            ),
        ) { "call_not_accepted" }
        // Restarts the foreground with the microphone type, replacing the short-service type used
        // while ringing.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION,
            notification(callId, "正在连接语音…", false),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        // Only the first media start moves accepted to connecting; a repeated start in a later
        // state leaves the stored state unchanged.
        if (call.optString("state") == "accepted") {
            CallStore.transition(this, callId, "connecting")
            CallReceiptJob.schedule(this)
        }
        // Arms the media watchdog or starts the heartbeat according to the state just written.
        refresh()
    }

    /**
     * Passes this service's call and generation, so a ringing alert for another call or generation
     * is left alone.
     */
    private fun stopRinging() {
        activeId?.let { stopIncomingAlert(this, it, activeGeneration) }
    }

    /**
     * Every 5 s while the call is still received or ringing, re-requests it; a terminal server
     * state or one of the listed HTTP statuses fails the call as revoked.
     */
    private fun checkAuthorization(callId: String) {
        handler.postDelayed({
            // Read on the main thread when the delay ends; once the call is answered, ended or
            // replaced, the chain stops here.
            val call = CallStore.active(this)
            if (!destroyed && call?.optString("callId") == callId &&
                call.optString("state") in setOf("received", "ringing")
            ) {
                // The request runs on the executor; each finishCall is posted back to the main
                // thread.
                CallReceiptJob.executor.execute {
                    try {
                        val state = CallStore.request(
                            this,
                            "calls/$callId/receive",
                            JSONObject(),
                        ).optString("state")
                        if (CallTransitions.terminal(state)) handler.post {
                            finishCall(callId, "failed", "authorization_revoked")
                        }
                    } catch (error: CallHttpError) {
                        if (error.status in setOf(401, 403, 404, 409, 410))
                            handler.post {
                                finishCall(callId, "failed", "authorization_revoked")
                            }
                    } catch (error: Exception) {
                        // Transient failures are retried on the next check.
                    }
                    // Reschedules after every attempt, success or failure, so one check is pending
                    // at a time.
                    if (!destroyed) handler.post { checkAuthorization(callId) }
                }
            }
        }, 5_000)
    }

    /**
     * Does nothing unless the call is both this service's call and the stored active call. A
     * failed transition is swallowed, and refresh then applies whatever state is stored.
     */
    fun finishCall(callId: String, stage: String, reason: String) {
        if (activeId != callId) return
        val latest = CallStore.active(this)
        if (latest?.optString("callId") != callId) return
        stopRinging()
        // The receipt job is scheduled only after a successful transition.
        try {
            CallStore.transition(this, callId, stage, reason)
            CallReceiptJob.schedule(this)
        } catch (error: Exception) {
        }
        refresh()
    }
    /**
     * Every 15 s while connected, flushes CallStore and renews the lease with a heartbeat request;
     * a lease already expired at check time fails the call instead.
     */
    private fun keepMediaLease(callId: String) {
        if (heartbeatScheduled || destroyed) return
        heartbeatScheduled = true
        handler.postDelayed({
            // Cleared before the checks, so a later call can schedule the next round even when
            // this one exits early.
            heartbeatScheduled = false
            val call = CallStore.active(this)
            if (destroyed || call?.optString("callId") != callId ||
                call.optString("state") != "connected"
            ) return@postDelayed
            // Example: a leaseUntil that passed 1 s ago ends the call with media_heartbeat_timeout
            // without contacting the server.
            if (call.optLong("leaseUntil") <= System.currentTimeMillis()) {
                finishCall(callId, "failed", "media_heartbeat_timeout")
                return@postDelayed
            }
            CallReceiptJob.executor.execute {
                try {
                    CallStore.flush(this)
                    val data = CallStore.request(
                        this,
                        "calls/$callId/heartbeat",
                        JSONObject(),
                    )
                    // The new lease is stored only if the same call is still stored and connected,
                    // so a call that ended during the request is not written back.
                    synchronized(CallStore) {
                        val latest = CallStore.active(this)
                        if (latest?.optString("callId") == callId &&
                            latest.optString("state") == "connected"
                        ) CallStore.saveActive(
                            this,
                            latest.put(
                                "leaseUntil",
                                data.getLong("leaseUntil"),
                            ),
                        )
                    }
                } catch (error: CallHttpError) {
                    // These statuses end the call; other errors leave the lease as it is until the
                    // next round.
                    if (error.status in setOf(401, 403, 404, 409, 410))
                        handler.post {
                            finishCall(
                                callId,
                                "failed",
                                "authorization_revoked",
                            )
                        }
                } catch (error: Exception) {
                    // Transient failures are retried on the next heartbeat.
                }
                // Reschedules after each request; heartbeatScheduled is false by then, so exactly
                // one new round is queued.
                handler.post { if (!destroyed) keepMediaLease(callId) }
            }
        }, 15_000)
    }

    /**
     * Builds the status notification used for the foreground service. It never makes a sound and
     * changes only its text and call id.
     */
    private fun notification(callId: String?, text: String, ringing: Boolean): Notification {
        // The request codes match those in showIncomingAlert. With FLAG_UPDATE_CURRENT, each build
        // replaces the extras of the same PendingIntent; a build without a call id leaves them, so
        // a ringing alert's accept and decline keep their call.
        val update = if (callId != null) PendingIntent.FLAG_UPDATE_CURRENT else 0
        // Opens the call screen for a known call, or the main activity when no call id exists yet.
        val open = PendingIntent.getActivity(
            this,
            47022,
            callId?.let {
                Intent(this, IncomingCallActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                    .putExtra("callId", it)
            } ?: Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val accept = PendingIntent.getActivity(
            this,
            47023,
            Intent(this, IncomingCallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setAction("accept").putExtra("callId", callId),
            PendingIntent.FLAG_IMMUTABLE or update,
        )
        val decline = PendingIntent.getBroadcast(
            this,
            47024,
            Intent(this, CallActionReceiver::class.java)
                .setAction("decline").putExtra("callId", callId),
            PendingIntent.FLAG_IMMUTABLE or update,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("灵境 · 小灵来电")
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setOnlyAlertOnce(!ringing)
            .also {
                // Sound comes only from the separate ringing alert on RING_CHANNEL, never from
                // this status notification.
                it.setSilent(true)
                it.setContentIntent(open)
            }
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Called when the short-service time limit runs out; the call is failed, and refresh stops the
     * service once the stored state is terminal.
     */
    override fun onTimeout(startId: Int) {
        activeId?.let { finishCall(it, "failed", "service_timeout") }
    }


    /**
     * Ends the service. A call it owns that is still open is marked failed with service_stopped,
     * and listeners are told to reload.
     */
    override fun onDestroy() {
        Log.i(TAG, "service_destroyed")
        // Set first, so posts already queued and executor callbacks still running drop their work.
        destroyed = true
        watchdog?.let(handler::removeCallbacks)
        stopRinging()
        val call = CallStore.active(this)
        // Fails the call only if this service owns it, it is still the stored call, and it has not
        // already ended.
        if (owned && call != null && call.optString("callId") == activeId &&
            !CallTransitions.terminal(call.optString("state"))
        ) {
            try {
                CallStore.transition(this, activeId!!, "failed", "service_stopped")
                CallReceiptJob.schedule(this)
            } catch (error: Exception) {
            }
        }
        // A newer instance may already have replaced the reference, so only this object is
        // cleared.
        if (instance === this) instance = null
        notifyChanged(this)
        super.onDestroy()
    }

    /**
     * Process-wide state shared by service instances and by the paths that run without one, such
     * as receive, rejectedStart and cancel.
     */
    companion object {
        private const val TAG = "LingJingCall"
        /**
         * The status channel is silent; RING_CHANNEL carries the ringtone and vibration.
         */
        const val CHANNEL = "lingjing-proactive-calls-v1"
        /**
         * The foreground status notification and the ringing alert use separate ids, so cancelling
         * the ringing alert keeps the service notification.
         */
        const val NOTIFICATION = 47020
        const val RINGING_NOTIFICATION = 47021
        const val RING_CHANNEL = "lingjing-proactive-call-alert-v2"
        @Volatile
        var instance: IncomingCallService? = null
            private set
        /**
         * Raised only by cancel(). Every start carries the value read when it was requested, so
         * anything begun before a cancel fails its generation check.
         */
        private val generation = AtomicLong()

        /**
         * Guards ringingCallId, ringingGeneration and locallyStoppedCallId; cancel() also holds it
         * while raising the generation.
         */
        private val alertLock = Any()
        /**
         * Identify the call and generation the posted ringing alert belongs to; both are null and
         * -1 while nothing rings.
         */
        private var ringingCallId: String? = null
        private var ringingGeneration = -1L
        /**
         * The call whose alert was stopped here; showIncomingAlert will not post for that id
         * again, so a late verification cannot re-ring it.
         */
        private var locallyStoppedCallId: String? = null

        /**
         * Safe to call repeatedly; creating a channel that already exists does not reset the
         * importance or sound the user chose.
         */
        fun ensureChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "小灵语音来电",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "来电核实及语音连接状态，不播放提示音"
                    // No sound on the status channel, so the foreground notification never rings.
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    RING_CHANNEL,
                    "小灵语音来电响铃",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "重要事项来电横幅与锁屏接听；接听、拒接或超时后停止响铃"
                    // The ringing channel plays the default ringtone with ringtone usage.
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(
                                AudioAttributes.CONTENT_TYPE_SONIFICATION,
                            )
                            .build(),
                    )
                    enableVibration(true)
                    // Starts at once, then vibrates 600 ms and pauses 400 ms.
                    vibrationPattern = longArrayOf(0, 600, 400)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
        }

        /**
         * True only when app notifications are on, the status channel is not blocked, and the
         * ringing channel is still at least high importance so the alert can pop up.
         */
        fun canNotify(context: Context): Boolean {
            ensureChannel(context)
            return NotificationManagerCompat.from(context).areNotificationsEnabled() &&
                context.getSystemService(NotificationManager::class.java)
                    .getNotificationChannel(CHANNEL)
                    .importance != NotificationManager.IMPORTANCE_NONE &&
                context.getSystemService(NotificationManager::class.java)
                    .getNotificationChannel(RING_CHANNEL)
                    .importance >= NotificationManager.IMPORTANCE_HIGH
        }

        /**
         * Verified data is used only while the configuration is unexpired and has the same
         * account, space and token it was verified with.
         */
        private fun configurationMatches(
            context: Context,
            expected: JSONObject,
        ): Boolean {
            val current = CallStore.configuration(context) ?: return false
            return current.optLong("expiresAt") > System.currentTimeMillis() &&
                current.optString("account") == expected.optString("account") &&
                current.optString("spaceId") == expected.optString("spaceId") &&
                current.optString("token") == expected.optString("token")
        }

        /**
         * Cancels the ringing alert. With an expected id or generation, it leaves an alert for
         * another call or generation untouched; with neither, as cancel() calls it, it stops
         * whatever rings.
         */
        fun stopIncomingAlert(
            context: Context,
            expectedCallId: String? = null,
            expectedGeneration: Long? = null,
        ) {
            synchronized(alertLock) {
                // Example: call A rings under generation 3, and stopping B with generation 3
                // returns here without cancelling.
                if (expectedCallId != null && ringingCallId != null &&
                    ringingCallId != expectedCallId
                ) return
                if (expectedGeneration != null && ringingCallId != null &&
                    ringingGeneration != expectedGeneration
                ) return
                // Recorded even when nothing is ringing, so stopping a call before its alert is
                // posted still blocks that alert.
                locallyStoppedCallId = expectedCallId ?:
                    CallStore.active(context)?.optString("callId") ?: ringingCallId
                NotificationManagerCompat.from(context).cancel(RINGING_NOTIFICATION)
                ringingCallId = null
                ringingGeneration = -1L
            }
        }

        /**
         * Posts the ringing alert and moves a received call to ringing. It returns false when the
         * call is stale and throws when notifications are off or the ring time is over.
         */
        private fun showIncomingAlert(
            context: Context,
            call: JSONObject,
            expectedGeneration: Long,
        ): Boolean {
            // The lock order is alertLock, then CallStore; no path shown here takes them in the
            // opposite order.
            synchronized(alertLock) {
            synchronized(CallStore) {
                    // Checked under alertLock, so a concurrent cancel() either comes first and is
                    // seen here or comes after and cancels this alert.
                    if (generation.get() != expectedGeneration) return false
                    if (!canNotify(context)) throw IllegalArgumentException("notifications_disabled")
                    val id = call.getString("callId")
                    val persisted = CallStore.active(context)
                    val config = CallStore.configuration(context)
                    // The stored call must be this call, still received or ringing, not stopped
                    // locally, and owned by the configured account and space under an unexpired
                    // configuration.
                    if (persisted == null || config == null || locallyStoppedCallId == id ||
                        persisted.optString("callId") != id ||
                        persisted.optString("state") !in setOf("received", "ringing") ||
                        persisted.optString("ownerId") != config.optString("account") ||
                        persisted.optString("spaceId") != config.optString("spaceId") ||
                        config.optLong("expiresAt") <= System.currentTimeMillis()
                    ) return false
                    // Already posted for this call and generation; nothing is reposted and the
                    // caller still continues.
                    if (ringingCallId == id && ringingGeneration == expectedGeneration) return true
                    // Example: 45 s left gives a 45 s alert timeout, while 120 s left is capped at
                    // 60 s.
                    val remaining = call.getLong("ringUntil") - System.currentTimeMillis()
                    if (remaining <= 0L) throw IllegalArgumentException("call_expired")
                    val intent = Intent(context, IncomingCallActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("callId", id)
                    // These request codes match notification(), so both builders update the same
                    // three PendingIntents.
                    val open = PendingIntent.getActivity(context, 47022, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // Copies the open intent, including its call id and flags, and adds the accept
                    // action.
                    val accept = PendingIntent.getActivity(
                        context,
                        47023,
                        Intent(intent).setAction("accept"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    val decline = PendingIntent.getBroadcast(
                        context,
                        47024,
                        Intent(context, CallActionReceiver::class.java)
                            .setAction("decline").putExtra("callId", id),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    // CallStyle needs a caller Person; marking it important can keep the alert
                    // from being hidden.
                    val person = Person.Builder().setName("灵境 · 小灵来电").setImportant(true).build()
                    val notification = NotificationCompat.Builder(context, RING_CHANNEL)
                        .setSmallIcon(android.R.drawable.sym_call_incoming)
                        .setContentTitle("灵境 · 小灵来电")
                        .setContentText("小灵有重要事项，请接听")
                        .setCategory(Notification.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(
                            NotificationCompat.CallStyle.forIncomingCall(
                                person,
                                decline,
                                accept,
                            ),
                        )
                        .setContentIntent(open)
                        .setFullScreenIntent(open, true)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setTimeoutAfter(remaining.coerceAtMost(60_000))
                        .build()
                    // FLAG_INSISTENT repeats the ringtone until the alert is cancelled or times
                    // out.
                    notification.flags =
                        notification.flags or Notification.FLAG_INSISTENT
                    // The state changes before the post, so listeners that reload on the broadcast
                    // already see ringing.
                    if (persisted.optString("state") == "received")
                        CallStore.transition(context, id, "ringing")
                    NotificationManagerCompat.from(context)
                        .notify(RINGING_NOTIFICATION, notification)
                    CallStore.diagnose(
                        context,
                        CallDiagnosticStage.RINGING,
                        CallDiagnosticReason.POSTED,
                    )
                    // Recorded only after a successful post, so stopIncomingAlert matches calls
                    // against the alert that is actually shown.
                    ringingCallId = id
                    ringingGeneration = expectedGeneration
                    Log.i(TAG, "ringing_notification_posted")
                    notifyChanged(context)
                    CallReceiptJob.schedule(context)
                }
            }
            return true
        }

        /**
         * Returns false only when the push is not a call; every other outcome, ignored ones
         * included, returns true as consumed.
         */
        fun receive(context: Context, data: JSONObject): Boolean {
            // Read before any checks, so a cancel() during admission invalidates this start.
            val acceptedGeneration = generation.get()
            if (data.optString("kind") != "proactive_insight" ||
                data.optString("delivery") != "call"
            ) return false
            CallStore.diagnose(
                context,
                CallDiagnosticStage.ADMISSION,
                CallDiagnosticReason.REQUESTED,
            )
            val callId = data.optString("callId")
            // The same format check onStartCommand applies.
            if (!callId.matches(Regex("[a-f0-9-]{36}"))) return ignored(
                context,
                CallDiagnosticReason.INVALID_PAYLOAD,
            )
            val config = CallStore.configuration(context) ?: return ignored(
                context,
                CallDiagnosticReason.NO_CONFIGURATION,
            )
            if (data.optString("spaceId") != config.optString("spaceId"))
                return ignored(context, CallDiagnosticReason.SPACE_MISMATCH)
            if (data.optLong("callExpiresAt") <= System.currentTimeMillis())
                return ignored(context, CallDiagnosticReason.EXPIRED)
            // A stored call still open here decides whether this push is a duplicate, a restart or
            // a conflict.
            val active = CallStore.active(context)
            if (active != null) {
                val state = active.optString("state")
                // The same call is a duplicate if a service is running or the call is past
                // ringing; a still-ringing call with no service falls through to be started again.
                if (active.optString("callId") == callId &&
                    (instance != null || state !in setOf("received", "ringing"))
                ) return ignored(context, CallDiagnosticReason.ALREADY_HANDLED)
                // Another call is still open. A running service means it is live, so this push is
                // refused.
                if (active.optString("callId") != callId &&
                    !CallTransitions.terminal(state)
                ) {
                    if (instance != null) return ignored(
                        context,
                        CallDiagnosticReason.ANOTHER_CALL_ACTIVE,
                    )
                    // With no service the stored call cannot be active any more, so it is failed
                    // as process_restarted; if that fails, the new call is not admitted.
                    try {
                        CallStore.transition(
                            context,
                            active.getString("callId"),
                            "failed",
                            "process_restarted",
                        )
                        CallReceiptJob.schedule(context)
                    } catch (error: Exception) {
                        return ignored(
                            context,
                            CallDiagnosticReason.PREVIOUS_CALL_UNAVAILABLE,
                        )
                    }
                }
            }
            val intent = Intent(context, IncomingCallService::class.java)
                .putExtra("callId", callId)
                .putExtra("generation", acceptedGeneration)
            try {
                CallStore.diagnose(
                    context,
                    CallDiagnosticStage.FOREGROUND,
                    CallDiagnosticReason.REQUESTED,
                )
                Log.i(TAG, "push_start_requested")
                // This call can throw when the system refuses a foreground start from the
                // background; the catch below then rings through rejectedStart instead.
                context.startForegroundService(intent)
            } catch (error: Exception) {
                CallStore.diagnose(
                    context,
                    CallDiagnosticStage.FOREGROUND,
                    CallDiagnosticReason.FOREGROUND_RESTRICTED,
                )
                Log.w(TAG, "push_start_rejected:${error::class.java.simpleName}")
                // Uses the generation captured at admission, so a cancel() meanwhile still
                // suppresses the ring.
                rejectedStart(context, callId, acceptedGeneration)
            }
            return true
        }

        /**
         * Rings without a service. It verifies on the executor, then on the main thread rechecks
         * the generation and configuration, stores or reuses the call, and posts the alert.
         */
        private fun rejectedStart(
            context: Context,
            callId: String,
            acceptedGeneration: Long,
        ) {
            // Read before going to the executor, so every diagnostic of this attempt carries the
            // same scope.
            val scope = CallStore.diagnosticScope(context)
            CallReceiptJob.executor.execute {
                try {
                    val config = CallStore.configuration(context) ?: run {
                        CallStore.diagnose(
                            context,
                            CallDiagnosticStage.VERIFICATION,
                            CallDiagnosticReason.NO_CONFIGURATION,
                            scope,
                        )
                        return@execute
                    }
                    CallStore.diagnose(
                        context,
                        CallDiagnosticStage.VERIFICATION,
                        CallDiagnosticReason.REQUESTED,
                        scope,
                    )
                    val call = CallStore.request(
                        context,
                        "calls/$callId/receive",
                        JSONObject(),
                        config,
                    )
                    CallStore.diagnose(
                        context,
                        CallDiagnosticStage.VERIFICATION,
                        CallDiagnosticReason.VERIFIED,
                        scope,
                    )
                    // A new main-thread handler, because no service handler exists on this path.
                    Handler(Looper.getMainLooper()).post {
                        if (generation.get() != acceptedGeneration ||
                            !configurationMatches(context, config)
                        ) return@post
                        try {
                            synchronized(CallStore) {
                                // Checked again under the lock, because the configuration may have
                                // changed between the first check and taking the lock.
                                if (!configurationMatches(context, config)) return@post
                                // A refused begin is fine only if the same call is already stored,
                                // for example begun by a service.
                                if (!CallStore.begin(context, call)) {
                                    val persisted = CallStore.active(context)
                                    if (persisted?.optString("callId") != callId) return@post
                                }
                            }
                            // Blocked notifications fail the stored call directly, since no
                            // service exists to run finishCall.
                            if (!canNotify(context)) {
                                CallStore.diagnose(
                                    context,
                                    CallDiagnosticStage.RINGING,
                                    CallDiagnosticReason.NOTIFICATIONS_DISABLED,
                                    scope,
                                )
                                CallStore.transition(
                                    context,
                                    callId,
                                    "failed",
                                    "notifications_disabled",
                                )
                                CallReceiptJob.schedule(context)
                                return@post
                            }
                            // Its owner, space and state checks apply here as well; a false result
                            // just leaves the alert unposted.
                            showIncomingAlert(context, call, acceptedGeneration)
                        } catch (error: Exception) {
                            CallStore.diagnose(
                                context,
                                CallDiagnosticStage.RINGING,
                                CallDiagnosticReason.RINGTONE_FAILED,
                                scope,
                            )
                        }
                    }
                } catch (error: Exception) {
                    CallStore.diagnose(
                        context,
                        CallDiagnosticStage.VERIFICATION,
                        CallStore.diagnosticFailure(error),
                        scope,
                    )
                }
            }
        }

        /**
         * Records why admission stopped and reports the push as consumed.
         */
        private fun ignored(
            context: Context,
            reason: CallDiagnosticReason,
        ): Boolean {
            CallStore.diagnose(context, CallDiagnosticStage.ADMISSION, reason)
            return true
        }

        /**
         * Restarts the service for a stored call that is still received or ringing when none is
         * running; onStartCommand then adopts the stored call instead of beginning a new one.
         */
        fun resumeVisible(context: Context, callId: String) {
            val acceptedGeneration = generation.get()
            // A running service already owns the call.
            if (instance != null) return
            val call = CallStore.active(context)
            if (call?.optString("callId") != callId ||
                call.optString("state") !in setOf("received", "ringing")
            ) return
            // Removes any status notification left over from an earlier instance before the new
            // service posts its own.
            NotificationManagerCompat.from(context).cancel(NOTIFICATION)
            context.startForegroundService(
                Intent(context, IncomingCallService::class.java)
                    .putExtra("callId", callId)
                    .putExtra("generation", acceptedGeneration),
            )
        }

        /**
         * Invalidates every start in progress by raising the generation, stops any ringing alert,
         * and stops the running service if it was started under an older generation.
         */
        fun cancel(context: Context) {
            // Both steps happen under alertLock, so showIncomingAlert cannot post between the
            // increment and the cancel.
            val cancelled = synchronized(alertLock) {
                generation.incrementAndGet().also {
                    stopIncomingAlert(context)
                }
            }
            // Service calls must run on the main thread. Example: a service started under
            // generation 4 is stopped when cancel() raises the generation to 5.
            Handler(Looper.getMainLooper()).post {
                instance?.takeIf { it.activeGeneration < cancelled }?.run {
                    stopRinging()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                notifyChanged(context)
            }
        }

        /**
         * Limited to this package, so only this app's receivers learn that the stored call
         * changed.
         */
        fun notifyChanged(context: Context) =
            context.sendBroadcast(
                Intent("${context.packageName}.PROACTIVE_CALL_CHANGED")
                    .setPackage(context.packageName),
            )

    }
}
