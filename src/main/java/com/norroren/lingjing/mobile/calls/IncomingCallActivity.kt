package com.norroren.lingjing.mobile.calls

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.norroren.lingjing.mobile.MainActivity

import org.json.JSONObject

class IncomingCallActivity : Activity() {
  private lateinit var status: TextView
  private val handler = Handler(Looper.getMainLooper())
  private var registered = false
  private var accepting = false
  private var acceptWhenReady = false
  private val listener = object : BroadcastReceiver() { override fun onReceive(context: Context, receivedIntent: Intent) { refreshVisible() } }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setShowWhenLocked(true)
    setTurnScreenOn(true)

    status = TextView(this).apply {
      text = "正在核实来电…"
      textSize = 26f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
    }
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(36, 48, 36, 48)
      setBackgroundColor(Color.rgb(13, 17, 23))
      addView(status)
      addView(Button(this@IncomingCallActivity).apply {
        text = "接听"
        setOnClickListener { unlockAndAccept() }
      })
      addView(Button(this@IncomingCallActivity).apply {
        text = "稍后查看"
        setOnClickListener {
          decline()
          finish()
        }
      })
    }
    setContentView(content)

    ContextCompat.registerReceiver(this, listener, IntentFilter("$packageName.PROACTIVE_CALL_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED)
    registered = true
    // Waits until the awaitCallUntil deadline, capped at 12 s and never negative. A deadline 5 s
    // ahead waits 5000 ms, one 30 s ahead waits 12000 ms, and a missing extra (0) waits 0 ms, so
    // the expiry check runs at once.
    val waitFor = (intent.getLongExtra("awaitCallUntil", 0L) - System.currentTimeMillis()).coerceIn(0L, 12_000L)
    handler.postDelayed({ refreshVisible(waitExpired = true) }, waitFor)
    refreshVisible()
    // Auto-accepts when launched with the "accept" action, or when restored after a recreate that
    // happened while an accept was pending.
    if (!isFinishing && (intent.action == "accept" || savedInstanceState?.getBoolean("acceptWhenReady") == true)) unlockAndAccept()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Also saves an in-flight accept, so a recreate resumes accepting instead of dropping the tap.
    outState.putBoolean("acceptWhenReady", acceptWhenReady || accepting)
    super.onSaveInstanceState(outState)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A different call clears the pending accept and gets a full recreate, so the accepting,
    // acceptWhenReady and expiry-timer state from the old call never carries over.
    if (this.intent.getStringExtra("callId") != intent.getStringExtra("callId")) {
      acceptWhenReady = false
      accepting = false
      setIntent(intent)
      recreate()
      return
    }
    setIntent(intent)
    refreshVisible()
    if (!isFinishing && intent.action == "accept") unlockAndAccept()
  }

  private fun refreshVisible(waitExpired: Boolean = false) {
    val callId = intent.getStringExtra("callId")
    if (callId == null) { finish(); return }
    val configuration = CallStore.configuration(this)
    if (configuration == null) { finish(); return }
    val call = CallStore.active(this)
    if (call == null || call.optString("callId") != callId) {
      // Keeps waiting only before the deadline and only while no other live call is in the store.
      // A different non-terminal call closes this screen.
      if (!waitExpired && intent.getLongExtra("awaitCallUntil", 0L) > System.currentTimeMillis() &&
        (call == null || CallTransitions.terminal(call.optString("state")))) {
        status.text = "正在核实来电…"
      } else {
        finish()
      }
      return
    }
    // The call must belong to the configured account and space, otherwise it is not shown.
    if (call.optString("ownerId") != configuration.optString("account") || call.optString("spaceId") != configuration.optString("spaceId")) {
      finish()
      return
    }
    val currentState = call.optString("state")
    if (CallTransitions.terminal(currentState)) { finish(); return }
    if (currentState == "received" || currentState == "ringing") {
      if (call.optLong("ringUntil") <= System.currentTimeMillis()) {
        // A failed "missed" transition is ignored. The alert is still stopped and the screen still
        // closes.
        try {
          CallStore.transition(this, callId, "missed", "ring_timeout")
          CallReceiptJob.schedule(this)
        } catch (_: Exception) {}
        IncomingCallService.stopIncomingAlert(this)
        IncomingCallService.instance?.refresh()
        finish()
        return
      }
      status.text = if (currentState == "ringing") "小灵有重要事项\n等待接听" else "正在准备来电…"
      // Replays an accept tapped during "received". The flag is cleared first so the replay fires
      // once.
      if (currentState == "ringing" && acceptWhenReady) {
        acceptWhenReady = false
        unlockAndAccept()
      }
      return
    }
    if (CallTransitions.canReuseMedia(
        currentState,
        call.optBoolean("acceptConfirmed"),
        call.optLong("connectUntil"),
        call.optLong("leaseUntil"),
        System.currentTimeMillis(),
      )) {
      openMain()
      return
    }
    if (currentState in setOf("accepted", "connecting")) status.text = "正在确认接听…" else finish()
  }

  override fun onResume() {
    super.onResume()
    if (!isFinishing && ::status.isInitialized) {
      refreshVisible()
      if (!isFinishing) intent.getStringExtra("callId")?.let { id ->
        try { IncomingCallService.resumeVisible(this, id) }
        catch (_: Exception) { status.text = "系统未允许来电，请从灵境中查看提醒" }
      }
    }
  }

  private fun unlockAndAccept() {
    if (accepting || isFinishing || isDestroyed) return
    // Reserves the call before accepting, so that LockedCallActivity.owns passes if openMain
    // routes there while locked.
    if ((getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) intent.getStringExtra("callId")?.let { LockedCallActivity.reserve(it) }
    accept()
  }

  private fun accept() {
    if (accepting || isFinishing || isDestroyed) return
    val callId = intent.getStringExtra("callId") ?: return
    val active = CallStore.active(this)
    // The call is not yet ringing here. The accept is deferred, and refreshVisible retries it when
    // a change broadcast shows "ringing".
    if (active == null || active.optString("callId") != callId || active.optString("state") == "received") {
      acceptWhenReady = true
      status.text = "正在准备来电…"
      return
    }
    if (active.optString("state") !in setOf("ringing", "accepted", "connecting", "connected")) { finish(); return }
    IncomingCallService.stopIncomingAlert(this)
    accepting = true
    status.text = "正在确认接听…"
    val activity = this
    CallReceiptJob.executor.execute {
      try {
        // Re-checks identity, scope and state under the store lock, because the call may have
        // changed since the UI-thread check.
        synchronized(CallStore) {
          val current = CallStore.active(activity)
          if (current?.optString("callId") != callId) throw IllegalArgumentException("call_replaced")
          val currentConfiguration = CallStore.configuration(activity)
          if (currentConfiguration == null) throw IllegalStateException("call_not_configured")
          if (current.optString("ownerId") != currentConfiguration.optString("account") || current.optString("spaceId") != currentConfiguration.optString("spaceId")) {
            throw IllegalArgumentException("call_scope_changed")
          }
          when (current.optString("state")) {
            "ringing" -> {
              if (current.optLong("ringUntil") <= System.currentTimeMillis()) throw IllegalArgumentException("call_expired")
              CallStore.transition(activity, callId, "accepted")
            }
            "accepted", "connecting", "connected" -> Unit
            else -> throw IllegalArgumentException("call_not_answerable")
          }
        }
        activity.runOnUiThread { IncomingCallService.instance?.refresh() }
        // Flushes the transition, then re-reads. require throws into the catch unless the stored
        // call can now reuse media.
        CallStore.flush(activity)
        val verified = CallStore.active(activity)
        require(verified?.optString("callId") == callId && CallTransitions.canReuseMedia(
          verified.optString("state"),
          verified.optBoolean("acceptConfirmed"),
          verified.optLong("connectUntil"),
          verified.optLong("leaseUntil"),
          System.currentTimeMillis(),
        ))
        activity.runOnUiThread {
          // Opens the main screen only if this activity still shows the same call. onNewIntent may
          // have swapped it.
          if (!activity.isFinishing && !activity.isDestroyed && activity.intent.getStringExtra("callId") == callId) activity.openMain()
        }
      } catch (_: Exception) {
        // Any failure, including replaced, expired or unconfigured calls, schedules the receipt
        // job and re-enables accepting.
        CallReceiptJob.schedule(activity)
        activity.runOnUiThread {
          if (!activity.isFinishing && !activity.isDestroyed && activity.intent.getStringExtra("callId") == callId) {
            accepting = false
            refreshVisible()
            if (!activity.isFinishing) status.text = "接听未确认，请联网后重试"
          }
        }
      }
    }
  }

  private fun openMain() {
    if (isFinishing || isDestroyed) return
    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val target = if (keyguard.isKeyguardLocked) LockedCallActivity::class.java else MainActivity::class.java
    // The device is unlocked, so the lock-screen reservation for this call is dropped.
    if (target == MainActivity::class.java) LockedCallActivity.release(intent.getStringExtra("callId"))
    startActivity(Intent(this, target)
      .putExtra("callId", intent.getStringExtra("callId"))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    finish()
  }

  private fun decline() {
    val active = CallStore.active(this)
    // Declines only a call that is still ringing or received. Answered calls are left alone.
    if (active != null && active.optString("callId") == intent.getStringExtra("callId") && active.optString("state") in setOf("received", "ringing")) {
      sendBroadcast(Intent(this, CallActionReceiver::class.java).setAction("decline").putExtra("callId", intent.getStringExtra("callId")))
    }
  }

  override fun onDestroy() {
    // Drops the pending expiry check so it cannot run after destroy.
    handler.removeCallbacksAndMessages(null)
    if (registered) unregisterReceiver(listener)
    super.onDestroy()
  }
}
