/*
 * Exposes GPS recording to the Capacitor web layer by turning plugin calls into intents and method
 * calls on LocationTrackingService, reads of TrackStore, uploads through TrackUploader and passes
 * of TrackSyncWorker. A start request goes through a chain of permission checks: startTracking is
 * re-entered from each permission callback until it reaches beginTracking, which launches the
 * foreground service. Pause, resume, stop, discard, status and sharing calls are posted to the
 * main thread and act on the running service instance; stopping then uploads on a background
 * thread and falls back to a queued sync pass. Pending-session calls work on the files on disk and
 * leave the session being recorded alone.
 */
package app.valnovik.gps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The aliases declared here are the names that getPermissionState and requestPermissionForAlias
 * look up below.
 */
@CapacitorPlugin(
    name = "ValnovikGps",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_FINE_LOCATION }
        ),
        @Permission(
            alias = "coarse",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
        ),
        // Requested on Android 13+ for the recording notification.
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        ),
        // Requested at runtime on API 29+.
        @Permission(
            alias = "activity",
            strings = { Manifest.permission.ACTIVITY_RECOGNITION }
        )
    }
)
public class ValnovikGpsPlugin extends Plugin {

    // Created on first use in getCurrentPosition and reused after that.
    private FusedLocationProviderClient fusedClient;
    // Service calls are posted through this handler so that they run on the main thread, whichever
    // thread delivered the plugin call.
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Register the listener unconditionally so updates from an already
        // running service reach the web layer.
        LocationTrackingService.setListener((JSObject update) ->
            notifyListeners("update", update)
        );
        // Drain whatever a previous process left on disk.
        if (TrackUploader.hasCredentials(getContext())) {
            // Passing false keeps any sync pass already queued instead of restarting it.
            TrackSyncWorker.enqueue(getContext(), false);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Detaches the plugin so the service stops sending updates to a destroyed plugin instance.
        LocationTrackingService.setListener(null);
    }

    // ── Upload credentials ────────────────────────────────────────────────────
    // The web layer hands over the API base and token so native code can upload.

    @PluginMethod
    public void configure(PluginCall call) {
        String apiBase = call.getString("apiBase");
        // The token may be absent; configure is still called with null, but no sync pass is queued
        // for it.
        String accessToken = call.getString("token");
        if (apiBase == null) {
            call.reject("apiBase is required");
            return;
        }
        TrackUploader.configure(getContext(), apiBase, accessToken);
        // With a token available, retry any sessions still pending on disk.
        if (accessToken != null) {
            // Replace mode swaps any pass waiting in backoff for a fresh one that can use the new
            // token as soon as the network allows.
            TrackSyncWorker.enqueue(getContext(), true);
        }
        call.resolve();
    }

    // ── Recording lifecycle ───────────────────────────────────────────────────

    @PluginMethod
    public void startTracking(PluginCall call) {
        // Fine location is mandatory; locationPermsCallback calls back into this method after the
        // prompt, or rejects.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermsCallback");
            return;
        }
        // Optional permissions are asked once each; refusing them does not
        // block the recording.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED
            && !call.getData().optBoolean("_askedNotifications")) {
            // The marker is stored in the call's own data, so when optionalPermsCallback re-enters
            // this method the prompt is skipped. Without it, a refused permission would be
            // requested again on every pass.
            call.getData().put("_askedNotifications", true);
            requestPermissionForAlias("notifications", call, "optionalPermsCallback");
            return;
        }
        if (Build.VERSION.SDK_INT >= 29 && getPermissionState("activity") != PermissionState.GRANTED
            && !call.getData().optBoolean("_askedActivity")) {
            // Same once-only pattern as the notification prompt, for activity recognition.
            call.getData().put("_askedActivity", true);
            requestPermissionForAlias("activity", call, "optionalPermsCallback");
            return;
        }
        beginTracking(call);
    }

    @PermissionCallback
    private void locationPermsCallback(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            // Re-entering here, rather than calling beginTracking, lets the optional permission
            // steps still run after location is granted.
            startTracking(call);
        } else {
            call.reject("Location permission denied");
        }
    }

    @PermissionCallback
    private void optionalPermsCallback(PluginCall call) {
        // Proceed whether or not these were granted — see startTracking.
        startTracking(call);
    }

    private void beginTracking(PluginCall call) {
        if (
            ActivityCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A second check, made directly against the platform, just before the service is
            // started.
            call.reject("Location permission not granted");
            return;
        }

        // Only one recording at a time: a non-null id means the service already holds a session.
        if (LocationTrackingService.activeSessionId() != null) {
            call.reject("A recording is already in progress");
            return;
        }

        // The caller may supply its own id; otherwise a random UUID is made here and returned in
        // the result so the web layer learns it.
        String sessionId = call.getString("sessionId", UUID.randomUUID().toString());
        Context context = getContext();
        Intent intent = new Intent(context, LocationTrackingService.class);
        intent.setAction(LocationTrackingService.ACTION_START);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra(
            "activityType",
            call.getString("activityType", "run")
        );
        intent.putExtra(
            "shareLive",
            Boolean.TRUE.equals(call.getBoolean("shareLive", false))
        );
        intent.putExtra(
            "visibility",
            call.getString("visibility", "followers")
        );
        intent.putExtra("teamId", call.getString("teamId"));
        Double strideM = call.getDouble("stepLengthM");
        // The extra is left out entirely when no stride is given, rather than sent as zero.
        if (strideM != null) {
            intent.putExtra("stepLengthM", strideM.doubleValue());
        }
        // The body profile is only passed on when a weight is known.
        JSObject body = call.getObject("body");
        // A missing weight reads as 0 and fails the test, so no body extras are sent at all. For
        // example, {age: 30} alone passes nothing on.
        if (body != null && body.optDouble("weightKg", 0) > 0) {
            intent.putExtra("weightKg", body.optDouble("weightKg"));
            if (body.has("age")) intent.putExtra("age", body.optInt("age"));
            if (body.has("heightCm")) {
                intent.putExtra("heightCm", body.optInt("heightCm"));
            }
            if (body.has("gender")) {
                intent.putExtra("gender", body.optString("gender"));
            }
        }
        // A non-positive target is treated as no goal.
        JSObject goal = call.getObject("goal");
        // For example, {kind: "distance", target: 0} sends no goal extras, the same as having no
        // goal object.
        if (goal != null && goal.optDouble("target", 0) > 0) {
            intent.putExtra("goalKind", goal.optString("kind"));
            intent.putExtra("goalTarget", goal.optDouble("target"));
        }
        // A foreground-service start, so the recording can keep running while the app is in the
        // background.
        ContextCompat.startForegroundService(context, intent);

        JSObject result = new JSObject();
        result.put("sessionId", sessionId);
        // Resolves as soon as the intent is sent, without waiting for the service to report
        // anything.
        call.resolve(result);
    }

    @PluginMethod
    public void pauseTracking(PluginCall call) {
        main.post(() -> {
            LocationTrackingService service = activeService(call);
            // activeService has already rejected the call, so returning here leaves nothing
            // unresolved.
            if (service == null) return;
            service.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void resumeTracking(PluginCall call) {
        main.post(() -> {
            LocationTrackingService service = activeService(call);
            if (service == null) return;
            service.resume();
            call.resolve();
        });
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        main.post(() -> {
            LocationTrackingService service = activeService(call);
            if (service == null) return;
            // Stopping happens on the main thread; the returned snapshot supplies the session id
            // and final metrics for the upload step.
            JSObject stopped = service.stopRecording();
            finishStopped(call, stopped);
        });
    }

    private void finishStopped(PluginCall call, JSObject stopped) {
        String sessionId = stopped.getString("sessionId");
        // The application context is used because the upload thread may outlive the plugin's
        // current context.
        Context context = getContext().getApplicationContext();
        // The upload does network work, so it runs on its own thread, and the call resolves only
        // once the sync attempt has returned.
        new Thread(
            () -> {
                TrackUploader.Outcome outcome = TrackUploader.sync(
                    context,
                    sessionId,
                    false,
                    true
                );
                JSObject result = new JSObject();
                result.put("sessionId", sessionId);
                result.put("metrics", stopped.getJSObject("metrics"));
                // Counts as synced only when the session finished and an activity id came back;
                // otherwise pendingSync is reported as true and a replacing sync pass is queued.
                if (outcome.finished && outcome.activityId != null) {
                    result.put("activityId", outcome.activityId);
                    result.put("pendingSync", false);
                } else {
                    // Left on disk and retried by the WorkManager sweep.
                    result.put("pendingSync", true);
                    TrackSyncWorker.enqueue(context, true);
                }
                call.resolve(result);
            }
        ).start();
    }

    @PluginMethod
    public void discardTracking(PluginCall call) {
        // Same main-thread lookup as pause; the service handles what discarding removes.
        main.post(() -> {
            LocationTrackingService service = activeService(call);
            if (service == null) return;
            service.discard();
            call.resolve();
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Never rejects: with no instance, or an instance that is not tracking, it resolves with
        // active false and no status.
        main.post(() -> {
            LocationTrackingService service = LocationTrackingService.getInstance();
            JSObject result = new JSObject();
            boolean active = service != null && service.isTracking();
            result.put("active", active);
            if (active) {
                result.put("status", service.status());
            }
            call.resolve(result);
        });
    }

    // ── Sharing ───────────────────────────────────────────────────────────────

    @PluginMethod
    public void setSharing(PluginCall call) {
        // Parameters are read on the calling thread before posting, so the posted task needs only
        // these final copies.
        boolean shareLive = Boolean.TRUE.equals(call.getBoolean("shareLive", false));
        String visibility = call.getString("visibility", "followers");
        String teamId = call.getString("teamId");
        main.post(() -> {
            LocationTrackingService service = activeService(call);
            if (service == null) return;
            service.setSharing(shareLive, visibility, teamId);
            call.resolve();
        });
    }

    // ── Pending sessions ──────────────────────────────────────────────────────

    @PluginMethod
    public void getPendingSessions(PluginCall call) {
        Context context = getContext();
        String active = LocationTrackingService.activeSessionId();
        JSArray sessions = new JSArray();
        // Sessions whose metadata is missing or unreadable are skipped, as is the one being
        // recorded.
        for (String id : TrackStore.listIds(context)) {
            if (id.equals(active)) continue;
            TrackStore.Meta meta = TrackStore.loadMeta(context, id);
            if (meta == null) continue;
            JSObject session = new JSObject();
            session.put("sessionId", meta.id);
            session.put("activityType", meta.activityType);
            session.put("startedAt", meta.startedAt);
            session.put(
                "distanceMeters",
                meta.lastMetrics != null ? meta.lastMetrics.optDouble("distanceMeters", 0) : 0.0
            );
            session.put(
                "elapsedSeconds",
                meta.lastMetrics != null ? meta.lastMetrics.optInt("elapsedSeconds", 0) : 0
            );
            // Uses the cached queue count, so listing several sessions rereads a queue file only
            // the first time its count is needed.
            session.put("pendingPoints", TrackStore.queueSize(context, id));
            // True only for status "stopped"; any other value is reported as unfinished.
            session.put("finished", "stopped".equals(meta.status));
            if (meta.lastError != null) {
                session.put("lastError", meta.lastError);
            }
            sessions.put(session);
        }
        JSObject result = new JSObject();
        result.put("sessions", sessions);
        call.resolve(result);
    }

    @PluginMethod
    public void syncPending(PluginCall call) {
        Context context = getContext().getApplicationContext();
        new Thread(
            () -> {
                // syncAll performs uploads, so it runs off the calling thread.
                JSArray results = TrackSyncWorker.syncAll(context);
                boolean retryable = false;
                for (int i = 0; i < results.length(); i++) {
                    JSONObject row = results.optJSONObject(i);
                    if (row != null && row.optBoolean("retryable")) retryable = true;
                }
                // Any retryable row queues a replacing pass so retries continue in the background
                // after this call resolves.
                if (retryable) TrackSyncWorker.enqueue(context, true);
                JSObject result = new JSObject();
                result.put("results", results);
                call.resolve(result);
            }
        ).start();
    }

    @PluginMethod
    public void discardPending(PluginCall call) {
        String id = call.getString("sessionId");
        // A missing id and the session being recorded are both rejected.
        if (id == null || id.equals(LocationTrackingService.activeSessionId())) {
            call.reject("Unknown or active session");
            return;
        }
        Context context = getContext().getApplicationContext();
        // Loaded before delete, because delete removes the file that holds the created flag needed
        // below.
        TrackStore.Meta meta = TrackStore.loadMeta(context, id);
        TrackStore.delete(context, id);
        // Remove the server-side session too, if one was created.
        if (meta != null && meta.created) {
            // The server-side delete runs on its own thread, and the call resolves without waiting
            // for it.
            new Thread(() -> TrackUploader.deleteSession(context, id)).start();
        }
        call.resolve();
    }

    // ── One-shot position ─────────────────────────────────────────────────────
    // Independent of recording.

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // Only checks permission; unlike startTracking, it never prompts for it.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission denied");
            return;
        }
        if (fusedClient == null) {
            // Built lazily so the location client exists only once a position is actually
            // requested.
            fusedClient = LocationServices.getFusedLocationProviderClient(getContext());
        }
        if (
            ActivityCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A second check, made directly against the platform, before the location client is
            // used.
            call.reject("Permission missing");
            return;
        }
        // getLastLocation returns the most recent cached fix without starting a new request, and
        // it can be null when none exists.
        fusedClient
            .getLastLocation()
            .addOnSuccessListener(
                location -> {
                    if (location == null) {
                        call.reject("No location available");
                        return;
                    }
                    call.resolve(locationToJson(location));
                }
            )
            .addOnFailureListener(e -> call.reject(e.getMessage()));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private LocationTrackingService activeService(PluginCall call) {
        // Rejects on the caller's behalf and returns null, so callers only need to return.
        LocationTrackingService service = LocationTrackingService.getInstance();
        if (service == null || !service.isTracking()) {
            call.reject("Tracking session not active");
            return null;
        }
        return service;
    }

    private JSObject locationToJson(Location location) {
        JSObject json = new JSObject();
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        // Optional readings are sent as null when the fix lacks them, rather than as zero.
        json.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
        json.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
        json.put("speed", location.hasSpeed() ? location.getSpeed() : null);
        json.put("heading", location.hasBearing() ? location.getBearing() : null);
        json.put("timestamp", location.getTime());
        return json;
    }
}
