// Replacement for the app's call server, which can't be had here: a small HTTP server on 127.0.0.1
// (a free port) that serves the paths the app calls. It issues bearer tokens for an account and
// space, places calls (answering with the push payload the real server would send), keeps each
// call's state by the app's own CallTransitions table, confirms an accepted call with a connect
// deadline, grants a connected call a lease on connect and on each heartbeat, and keeps each
// installation's push id. Errors: 401 unknown token, 403 another account or space, 404 unknown
// call, 409 a state that allows no such step, 410 a call that is over or past its deadline.
package callserver;

import com.norroren.lingjing.mobile.calls.CallTransitions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallServer {
  public static final long RING_MS = 30_000L;
  public static final long CONNECT_MS = 30_000L;
  public static final long LEASE_MS = 45_000L;
  private static final Pattern CALL_PATH = Pattern.compile("/calls/([^/]+)/(receive|receipt|heartbeat)");

  private final HttpServer http;
  private final Map<String, String[]> tokens = new HashMap<>();
  private final Map<String, JSONObject> calls = new HashMap<>();
  private final Map<String, JSONObject> devices = new HashMap<>();

  private CallServer(HttpServer http) {
    this.http = http;
  }

  public static CallServer start() throws IOException {
    CallServer server = new CallServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    server.http.createContext("/", server::handle);
    server.http.start();
    return server;
  }

  public void stop() {
    http.stop(0);
  }

  /** The base URL that the app's configuration names as apiBaseUrl. */
  public String baseUrl() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  /** Signs an account in to a space: the bearer token that the app is configured with. */
  public synchronized String token(String account, String spaceId) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, new String[] {account, spaceId});
    return token;
  }

  /** Places a call for an account and space, and answers with the push payload for it. */
  public synchronized JSONObject place(String account, String spaceId) throws JSONException {
    String callId = UUID.randomUUID().toString();
    long ringUntil = System.currentTimeMillis() + RING_MS;
    calls.put(callId, new JSONObject().put("callId", callId).put("ownerId", account).put("spaceId", spaceId)
        .put("state", "received").put("ringUntil", ringUntil).put("callExpiresAt", ringUntil));
    return new JSONObject().put("kind", "proactive_insight").put("delivery", "call").put("callId", callId)
        .put("insightId", callId).put("spaceId", spaceId).put("accountTag", sha256(account))
        .put("callExpiresAt", ringUntil);
  }

  /** Ends a call from the server's side, whatever state it is in. */
  public synchronized void end(String callId) throws JSONException {
    calls.get(callId).put("state", "ended");
  }

  public synchronized JSONObject call(String callId) throws JSONException {
    return new JSONObject(calls.get(callId).toString());
  }

  /** The device record of an installation (account, jpushId, revoked), or null. */
  public synchronized JSONObject device(String installationId) {
    return devices.get(installationId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    JSONObject answer = new JSONObject();
    try (InputStream input = exchange.getRequestBody()) {
      JSONObject body = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      synchronized (this) {
        String[] scope = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        status = scope == null ? 401 : serve(exchange, scope, body, answer);
      }
    } catch (JSONException error) {
      status = 400;
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private int serve(HttpExchange exchange, String[] scope, JSONObject body, JSONObject answer) throws JSONException {
    String path = exchange.getRequestURI().getPath();
    String installation = exchange.getRequestHeaders().getFirst("X-Installation-Id");
    if (path.equals("/call-device/push") || path.equals("/call-device/revoke")) {
      if (installation == null) return 400;
      JSONObject device = devices.computeIfAbsent(installation, key -> new JSONObject());
      device.put("account", scope[0]).put("spaceId", scope[1]);
      if (path.endsWith("push")) device.put("jpushId", body.getString("jpushId")).put("revoked", false);
      else device.put("revoked", true);
      answer.put("ok", true);
      return 200;
    }
    Matcher match = CALL_PATH.matcher(path);
    if (!match.matches()) return 404;
    JSONObject call = calls.get(match.group(1));
    if (call == null) return 404;
    if (!call.getString("ownerId").equals(scope[0]) || !call.getString("spaceId").equals(scope[1])) return 403;
    long now = System.currentTimeMillis();
    String state = call.getString("state");
    if (CallTransitions.terminal(state)) return 410;
    switch (match.group(2)) {
      case "receive":
        if (!state.equals("received") && !state.equals("ringing")) return 409;
        if (now > call.getLong("ringUntil")) return over(call, "missed");
        break;
      case "heartbeat":
        if (!state.equals("connected")) return 409;
        if (now > call.getLong("leaseUntil")) return over(call, "failed");
        call.put("leaseUntil", now + LEASE_MS);
        break;
      default:
        String next = body.getString("state");
        if (next.equals(state)) break;
        if (!CallTransitions.allows(state, next)) return 409;
        if (next.equals("accepted")) {
          if (now > call.getLong("ringUntil")) return over(call, "missed");
          call.put("acceptConfirmed", true).put("connectUntil", now + CONNECT_MS);
        } else if (next.equals("connecting") || next.equals("connected")) {
          if (now > call.getLong("connectUntil")) return over(call, "failed");
          if (next.equals("connected")) call.put("leaseUntil", now + LEASE_MS);
        }
        call.put("state", next).putOpt("reason", body.opt("reason"));
    }
    for (Iterator<String> keys = call.keys(); keys.hasNext(); ) {
      String key = keys.next();
      answer.put(key, call.get(key));
    }
    return 200;
  }

  private static int over(JSONObject call, String state) throws JSONException {
    call.put("state", state);
    return 410;
  }

  private static String sha256(String value) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", item & 0xff));
      }
      return hex.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
}
