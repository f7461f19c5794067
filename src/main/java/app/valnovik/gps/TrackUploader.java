/*
 * Uploads a recorded session's locally queued GPS points to a tracking HTTP API and reports the
 * result as an Outcome. configure stores the API base and bearer token in private preferences, and
 * sync and deleteSession read them from there. sync holds a class-wide lock while it creates the
 * session on the server, pushes any pending sharing change, posts queued points in batches and may
 * finish the session. Session state is loaded from and saved to TrackStore after each accepted
 * step, so a later sync resumes where a failure stopped it. Every call goes through request, and
 * fail turns a non-2xx response into an error string and a retry flag.
 */
package app.valnovik.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes pending recorder points to the Valnovik tracking API over HttpURLConnection.
 * The queue only advances after the server has accepted a batch.
 */
public final class TrackUploader {
  /**
   * Preferences file shared by configure, hasCredentials, sync and deleteSession.
   */
  private static final String PREFS = "valnovik_tracking";
  /**
   * Upper bound on points per POST; for example, 1,200 queued points go out as 500, 500 and 200.
   */
  private static final int BATCH_SIZE = 500;
  /**
   * Static, so at most one sync runs at a time across all callers in the process.
   */
  private static final Object SYNC_LOCK = new Object();

  /**
   * Result of sync. error is "not_signed_in", "network", "unauthorized", "forbidden",
   * "http_<code>" or a JSON exception message.
   */
  public static final class Outcome {
    public boolean ok;
    public String error;
    /** True when retrying later (network loss / 5xx) could succeed; false = permanent. */
    public boolean retryable;
    /**
     * Set only by the offline check and by an IOException, which separates a lost connection from
     * a retryable HTTP status.
     */
    public boolean networkError;
    public boolean finished;
    public String activityId;
  }

  private TrackUploader() {}

  /**
   * A null token removes the stored token, so hasCredentials returns false and sync reports
   * not_signed_in; apply() writes asynchronously.
   */
  public static void configure(Context ctx, String apiBase, String token) {
    SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    editor.putString("apiBase", apiBase);
    if (token != null) editor.putString("token", token);
    else editor.remove("token");
    editor.apply();
  }

  public static boolean hasCredentials(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return prefs.getString("apiBase", null) != null && prefs.getString("token", null) != null;
  }

  /**
   * Returns true when no ConnectivityManager is available, so sync still tries and lets the
   * request fail. Returns false when there is no active network or it lacks the INTERNET
   * capability.
   */
  public static boolean isOnline(Context ctx) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) return true;
    Network network = connectivityManager.getActiveNetwork();
    NetworkCapabilities capabilities =
        network != null ? connectivityManager.getNetworkCapabilities(network) : null;
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  /**
   * Drains the stored queue for a session: ensure the session exists server-side, flush any
   * pending sharing change, push pending batches in order (advancing the queue after each
   * accepted batch), and finish when requested and the session has stopped.
   */
  public static Outcome sync(Context ctx, String sessionId, boolean force, boolean allowFinish) {
    synchronized (SYNC_LOCK) {
    Outcome outcome = new Outcome();
    TrackStore.Meta meta = TrackStore.loadMeta(ctx, sessionId);
    // An unknown session counts as having nothing to upload and returns ok.
    if (meta == null) {
      outcome.ok = true;
      return outcome;
    }

    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String apiBase = prefs.getString("apiBase", null);
    String token = prefs.getString("token", null);
    if (apiBase == null || token == null) {
      outcome.error = "not_signed_in";
      return outcome;
    }
    if (!isOnline(ctx)) {
      outcome.error = "network";
      outcome.retryable = true;
      outcome.networkError = true;
      return outcome;
    }

    // Trailing slashes are stripped so a base given with or without them yields a single slash
    // before /api.
    String base = apiBase.replaceAll("/+$", "") + "/api/Tracking/sessions";
    try {
      if (!meta.created) {
        JSONObject create = new JSONObject();
        create.put("id", meta.id);
        create.put("activityType", meta.activityType);
        create.put("startedAt", iso(meta.startedAt));
        create.put("shareLive", meta.shareLive);
        create.put("visibility", meta.visibility);
        if (meta.teamId != null) create.put("teamId", meta.teamId);
        Response res = request("POST", base, token, create.toString());
        if (!res.ok()) return fail(ctx, meta, outcome, res);
        meta.created = true;
        // The create body already carries the sharing fields, so a pending sharing change is
        // cleared along with the creation.
        meta.shareDirty = false;
        TrackStore.saveMeta(ctx, meta);
      }

      if (meta.shareDirty) {
        JSONObject sharing = new JSONObject();
        sharing.put("shareLive", meta.shareLive);
        sharing.put("visibility", meta.visibility);
        if (meta.teamId != null) sharing.put("teamId", meta.teamId);
        Response res = request("PUT", base + "/" + meta.id + "/sharing", token, sharing.toString());
        if (!res.ok()) return fail(ctx, meta, outcome, res);
        meta.shareDirty = false;
        TrackStore.saveMeta(ctx, meta);
      }

      // A forced sync of an active session sends at least one (possibly empty) batch so the
      // latest metrics reach the server.
      boolean emptyAllowed = force && "active".equals(meta.status);
      boolean first = true;
      while (true) {
        List<JSONObject> batch = TrackStore.readQueue(ctx, meta.id, BATCH_SIZE);
        // Stops on an empty queue, except on the first pass of a forced sync of an active session,
        // where one empty batch is still posted.
        if (batch.isEmpty() && !(emptyAllowed && first)) break;
        first = false;
        JSONArray points = new JSONArray();
        for (JSONObject point : batch) points.put(toWire(point));
        JSONObject body = new JSONObject();
        body.put("points", points);
        if (meta.lastMetrics != null) body.put("metrics", meta.lastMetrics);
        Response res = request("POST", base + "/" + meta.id + "/points", token, body.toString());
        // A 404 still falls through to fail below; only the stored created flag changes.
        if (!res.ok() && res.code == 404) {
          // Server no longer knows the session: re-create it on the next sync.
          meta.created = false;
          TrackStore.saveMeta(ctx, meta);
        }
        // A 409 is handled like success, so its batch is acknowledged and the loop goes on.
        if (!res.ok() && res.code != 409) return fail(ctx, meta, outcome, res);
        if (!batch.isEmpty()) {
          JSONObject last = batch.get(batch.size() - 1);
          // Acknowledges through the seq of the batch's last point, so the next readQueue returns
          // the points after it.
          TrackStore.ackThrough(ctx, meta.id, last.optInt("seq"));
        }
        // An empty batch is only posted on the forced first pass; breaking here stops the loop
        // from posting empty batches forever.
        if (batch.isEmpty()) break;
      }
      meta.lastSyncAt = System.currentTimeMillis();
      meta.lastError = null;
      TrackStore.saveMeta(ctx, meta);

      // Finishing needs allowFinish, a stopped session and a stored finish payload. After
      // that the local session is deleted, so a later sync returns ok at once.
      if (allowFinish && "stopped".equals(meta.status) && meta.finish != null) {
        Response res = request("POST", base + "/" + meta.id + "/finish", token, meta.finish.toString());
        if (!res.ok()) return fail(ctx, meta, outcome, res);
        try {
          // The body must parse as JSON to yield an activity id; if it does not, the finish still
          // counts as done.
          JSONObject summary = new JSONObject(res.body);
          outcome.activityId = summary.optString("id", null);
        } catch (JSONException ignored) { /* activity id is optional */ }
        outcome.finished = true;
        TrackStore.delete(ctx, meta.id);
      }
      outcome.ok = true;
      return outcome;
    } catch (IOException io) {
      outcome.error = "network";
      outcome.retryable = true;
      outcome.networkError = true;
      return outcome;
    } catch (JSONException json) {
      outcome.error = json.getMessage();
      return outcome;
    }
    }
  }

  /** Best effort: remove the live session for a discarded recording. */
  public static void deleteSession(Context ctx, String sessionId) {
    // Does nothing without credentials; the response status is ignored and only an IOException is
    // swallowed.
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String apiBase = prefs.getString("apiBase", null);
    String token = prefs.getString("token", null);
    if (apiBase == null || token == null) return;
    try {
      request("DELETE", apiBase.replaceAll("/+$", "") + "/api/Tracking/sessions/" + sessionId, token, null);
    } catch (IOException ignored) { /* best effort */ }
  }

  /**
   * Records the error on the session meta as well, so it outlives this Outcome.
   */
  private static Outcome fail(Context ctx, TrackStore.Meta meta, Outcome outcome, Response res) {
    if (res.code == 401) outcome.error = "unauthorized";
    else if (res.code == 403) outcome.error = "forbidden";
    else outcome.error = "http_" + res.code;
    // Only timeouts, rate limits and server errors are worth retrying.
    outcome.retryable = res.code == 408 || res.code == 429 || res.code >= 500;
    meta.lastError = outcome.error;
    TrackStore.saveMeta(ctx, meta);
    return outcome;
  }

  /** Stored point -> wire format with ISO timestamps. */
  private static JSONObject toWire(JSONObject point) throws JSONException {
    JSONObject wire = new JSONObject();
    wire.put("seq", point.optInt("seq"));
    wire.put("timestamp", iso(point.optLong("timestamp")));
    wire.put("latitude", point.optDouble("latitude"));
    wire.put("longitude", point.optDouble("longitude"));
    copyNumber(point, wire, "altitude");
    copyNumber(point, wire, "accuracy");
    copyNumber(point, wire, "speed");
    copyNumber(point, wire, "heading");
    // Points with no stored source or moving flag are sent as "fused" and moving.
    wire.put("source", point.optString("source", "fused"));
    wire.put("moving", point.optBoolean("moving", true));
    return wire;
  }

  /**
   * A key that is absent, JSON null or not numeric (optDouble gives NaN) is left out of the wire
   * object rather than sent as null.
   */
  private static void copyNumber(JSONObject from, JSONObject to, String key) throws JSONException {
    if (from.has(key) && !from.isNull(key)) {
      double value = from.optDouble(key);
      if (!Double.isNaN(value)) to.put(key, value);
    }
  }

  /**
   * Formats epoch milliseconds as UTC with a millisecond field; 0 becomes
   * 1970-01-01T00:00:00.000Z. A new formatter is built on each call because SimpleDateFormat is
   * not thread-safe.
   */
  static String iso(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static final class Response {
    int code;
    String body;

    boolean ok() {
      return code >= 200 && code < 300;
    }
  }

  private static Response request(String method, String url, String token, String bodyJson)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod(method);
      // Connect times out after 15 s and each read after 20 s; either throws an IOException, which
      // sync reports as a network error.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      if (bodyJson != null) {
        connection.setDoOutput(true);
        byte[] payload = bodyJson.getBytes(StandardCharsets.UTF_8);
        // A fixed length sends the payload with a Content-Length header instead of buffering or
        // chunking it.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(payload);
        }
      }
      Response response = new Response();
      response.code = connection.getResponseCode();
      // Status 400 and above have their body on the error stream, which can be null, so the body
      // then becomes an empty string.
      InputStream stream = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      response.body = stream != null ? readAll(stream) : "";
      return response;
    } finally {
      // Runs after the body has been read in full, on success and on error.
      connection.disconnect();
    }
  }

  private static String readAll(InputStream stream) throws IOException {
    try (InputStream in = stream) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
      return buffer.toString("UTF-8");
    }
  }
}
