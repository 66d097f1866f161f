package com.norroren.lingjing.mobile.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.norroren.lingjing.mobile.R

import expo.modules.ReactActivityDelegateWrapper

import org.json.JSONObject

class LockedCallActivity : ReactActivity() {
  override fun getMainComponentName(): String = "lingjingLockedCall"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {
        // Passes the callId to the JS component as a launch option.
        override fun getLaunchOptions(): Bundle =
          Bundle().apply { putString("callId", this@LockedCallActivity.intent.getStringExtra("callId")) }
      },
    )
  }

  private var registered = false
  companion object {
    @Volatile private var activeCallId: String? = null
    fun reserve(callId: String) { activeCallId = callId }
    fun owns(callId: String) = activeCallId == callId
    /**
     * Clears only a matching id, so a stale release cannot drop a newer call's reservation.
     */
    fun release(callId: String?) { if (activeCallId == callId) activeCallId = null }
  }
  private val listener = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (validatedCall() == null) finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Reserves before validation so a direct launch passes the owns check, unless another call
    // screen holds the reservation.
    intent.getStringExtra("callId")?.let { if (activeCallId == null) reserve(it) }
    // Saved state is not passed on, so each launch starts from the current intent.
    super.onCreate(null)
    if (validatedCall() == null) {
      finish()
      return
    }
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    ContextCompat.registerReceiver(this, listener, IntentFilter("$packageName.PROACTIVE_CALL_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED)
    registered = true
  }

  /**
   * Returns the call only when all of these hold: it is reserved here, it matches the intent's id,
   * it is in the configured account and space, the configuration has not expired, and the media
   * can still be reused.
   */
  fun validatedCall(): JSONObject? {
    val callId = intent.getStringExtra("callId") ?: return null
    val call = CallStore.active(this) ?: return null
    val configuration = CallStore.configuration(this) ?: return null
    return call.takeIf {
      owns(callId) &&
      it.optString("callId") == callId &&
      it.optString("ownerId") == configuration.optString("account") &&
      it.optString("spaceId") == configuration.optString("spaceId") &&
      configuration.optLong("expiresAt") > System.currentTimeMillis() &&
      CallTransitions.canReuseMedia(
        it.optString("state"),
        it.optBoolean("acceptConfirmed"),
        it.optLong("connectUntil"),
        it.optLong("leaseUntil"),
        System.currentTimeMillis(),
      )
    }
  }

  override fun onResume() {
    super.onResume()
    if (validatedCall() == null) finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // A different call closes this screen rather than reusing it.
    if (intent.getStringExtra("callId") != this.intent.getStringExtra("callId")) finish() else setIntent(intent)
  }

  override fun onDestroy() {
    if (registered) unregisterReceiver(listener)
    // Clears the reservation only if it still names this activity's call.
    if (activeCallId == intent.getStringExtra("callId")) activeCallId = null
    super.onDestroy()
  }
}
