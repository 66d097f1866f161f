package com.norroren.lingjing.mobile.calls

import android.content.Context
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's call store and its client of the app's server. The configuration, the installation id,
 * the active call, the receipts still to send and the diagnoses are kept in shared preferences, so
 * they survive a restart of the app. Every method that reads or writes them holds this object's
 * monitor, the same one that callers take with synchronized(CallStore) for several steps at once.
 */
object CallStore {
  /** How long an accepted call may wait for the server's own connect deadline. */
  private const val CONNECT_WINDOW_MS = 30_000L
  private const val MAX_DIAGNOSES = 50
  private val sending = Any()

  private fun preferences(context: Context) =
    context.getSharedPreferences("lingjing-calls", Context.MODE_PRIVATE)

  private fun read(context: Context, key: String): String? = preferences(context).getString(key, null)

  private fun write(context: Context, key: String, value: Any?) = check(
    preferences(context).edit()
      .apply { if (value == null) remove(key) else putString(key, value.toString()) }
      .commit(),
  )

  private fun list(context: Context, key: String) = JSONArray(read(context, key) ?: "[]")

  /** The account, space, token, expiry and server (apiBaseUrl) that JS configured, or null. */
  @Synchronized
  fun configuration(context: Context): JSONObject? = read(context, "configuration")?.let(::JSONObject)

  /** Stores the configuration; null wipes it. */
  @Synchronized
  fun configure(context: Context, configuration: JSONObject?) = write(context, "configuration", configuration)

  /** A random id made once for this installation of the app. */
  @Synchronized
  fun installation(context: Context): String =
    read(context, "installation") ?: UUID.randomUUID().toString().also { write(context, "installation", it) }

  @Synchronized
  fun active(context: Context): JSONObject? = read(context, "active")?.let(::JSONObject)

  @Synchronized
  fun saveActive(context: Context, call: JSONObject) = write(context, "active", call)

  /**
   * Stores a call that the server verified as the active call, in state received. Refuses while
   * another call is still live, and for a call that is already stored.
   */
  @Synchronized
  fun begin(context: Context, call: JSONObject): Boolean {
    val current = active(context)
    if (current != null && (current.optString("callId") == call.getString("callId") ||
        !CallTransitions.terminal(current.optString("state")))
    ) return false
    saveActive(context, JSONObject(call.toString()).put("state", "received"))
    return true
  }

  /**
   * Moves the active call to the requested state when CallTransitions allows it, and queues the
   * receipt that flush sends. Throws for another call or a refused transition.
   */
  @Synchronized
  fun transition(
    context: Context,
    callId: String,
    state: String,
    reason: String? = null,
    evidence: JSONObject? = null,
  ): JSONObject {
    val call = active(context)?.takeIf { it.optString("callId") == callId }
      ?: throw IllegalStateException("call_changed")
    require(CallTransitions.allows(call.optString("state"), state)) { "call_transition_refused" }
    val now = System.currentTimeMillis()
    call.put("state", state).put("updatedAt", now).putOpt("reason", reason)
    // Until the server confirms the accept with its own deadline, the call may connect this long.
    if (state == "accepted") call.put("connectUntil", now + CONNECT_WINDOW_MS)
    saveActive(context, call)
    write(
      context,
      "receipts",
      list(context, "receipts").put(
        JSONObject().put("callId", callId).put("state", state).put("at", now)
          .putOpt("reason", reason).putOpt("evidence", evidence),
      ),
    )
    return call
  }

  /**
   * Sends the queued receipts in order and keeps what the server confirms for the active call
   * (acceptConfirmed, connectUntil, leaseUntil). A receipt stays queued after a network error, 429
   * or 5xx, which are thrown; one that the server refuses otherwise is dropped, and its error is
   * thrown once the rest are sent. Without a configuration nothing can be sent, and they wait.
   */
  fun flush(context: Context) {
    synchronized(sending) {
      var refused: CallHttpError? = null
      while (true) {
        val configuration = configuration(context) ?: return
        val receipt = synchronized(this) { list(context, "receipts").optJSONObject(0) } ?: break
        val callId = receipt.getString("callId")
        val confirmed = try {
          request(context, "calls/$callId/receipt", receipt, configuration)
        } catch (error: CallHttpError) {
          if (error.status >= 500 || error.status == 429) throw error
          refused = error
          null
        }
        synchronized(this) {
          write(context, "receipts", list(context, "receipts").apply { remove(0) })
          val call = active(context)
          if (confirmed != null && call?.optString("callId") == callId) {
            for (key in listOf("acceptConfirmed", "connectUntil", "leaseUntil")) {
              if (confirmed.has(key)) call.put(key, confirmed.get(key))
            }
            saveActive(context, call)
          }
        }
      }
      refused?.let { throw it }
    }
  }

  /**
   * Posts the body to the server that the configuration names, with its bearer token, and returns
   * the JSON answer. Throws CallHttpError for an HTTP error status.
   */
  fun request(
    context: Context,
    path: String,
    body: JSONObject,
    configuration: JSONObject = configuration(context) ?: throw IllegalStateException("not_configured"),
  ): JSONObject {
    if (configuration.optLong("expiresAt") <= System.currentTimeMillis()) {
      throw IllegalStateException("credentials_expired")
    }
    val connection = URL(URL(configuration.getString("apiBaseUrl")), path).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = 10_000
      connection.readTimeout = 15_000
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Authorization", "Bearer ${configuration.getString("token")}")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("X-Installation-Id", installation(context))
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
      if (connection.responseCode !in 200..299) throw CallHttpError(connection.responseCode)
      return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
      connection.disconnect()
    }
  }

  /** The account and space that diagnoses are taken in, or null without a configuration. */
  @Synchronized
  fun diagnosticScope(context: Context): String? =
    configuration(context)?.let { "${it.optString("account")}/${it.optString("spaceId")}" }

  /** Records a diagnosis in the scope it was taken in, keeping the latest MAX_DIAGNOSES. */
  @Synchronized
  fun diagnose(
    context: Context,
    stage: CallDiagnosticStage,
    reason: CallDiagnosticReason,
    scope: String? = diagnosticScope(context),
  ) {
    scope ?: return
    val entries = list(context, "diagnostics").put(
      JSONObject().put("scope", scope).put("stage", stage.name).put("reason", reason.name)
        .put("at", System.currentTimeMillis()),
    )
    while (entries.length() > MAX_DIAGNOSES) entries.remove(0)
    write(context, "diagnostics", entries)
  }

  /** The diagnoses taken in the current scope, oldest first. */
  @Synchronized
  fun diagnostics(context: Context): JSONArray {
    val scope = diagnosticScope(context)
    val entries = list(context, "diagnostics")
    return JSONArray().apply {
      for (index in 0 until entries.length()) {
        val entry = entries.getJSONObject(index)
        if (entry.remove("scope") == scope) put(entry)
      }
    }
  }

  fun diagnosticFailure(error: Throwable): CallDiagnosticReason = when (error) {
    is CallHttpError -> when (error.status) {
      401 -> CallDiagnosticReason.HTTP_401
      403 -> CallDiagnosticReason.HTTP_403
      404 -> CallDiagnosticReason.HTTP_404
      409 -> CallDiagnosticReason.HTTP_409
      410 -> CallDiagnosticReason.HTTP_410
      429 -> CallDiagnosticReason.HTTP_429
      in 500..599 -> CallDiagnosticReason.HTTP_5XX
      else -> CallDiagnosticReason.HTTP_OTHER
    }
    is SocketTimeoutException -> CallDiagnosticReason.NETWORK_TIMEOUT
    is InterruptedIOException, is InterruptedException -> CallDiagnosticReason.LOCAL_CANCELLED
    is IOException -> CallDiagnosticReason.NETWORK_UNAVAILABLE
    is JSONException -> CallDiagnosticReason.INVALID_RESPONSE
    is IllegalStateException -> when (error.message) {
      "not_configured" -> CallDiagnosticReason.NO_CONFIGURATION
      "credentials_expired" -> CallDiagnosticReason.CREDENTIALS_EXPIRED
      else -> CallDiagnosticReason.UNKNOWN
    }
    // The server named another owner or space than the configured scope.
    is IllegalArgumentException -> CallDiagnosticReason.SCOPE_CHANGED
    else -> CallDiagnosticReason.UNKNOWN
  }
}
