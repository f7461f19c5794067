/*
 * Runs a recording session as a foreground service. An ACTION_START intent sets the body profile
 * and goal, then begin() resets per-session state, saves session meta through TrackStore, and
 * starts location updates, sensors, a network callback and a once-a-second tick. Location fixes
 * and sensor events feed a FusionEngine. Each fused point is numbered, kept in memory, appended to
 * TrackStore and pushed to the static UpdateListener. The tick persists a metrics snapshot, checks
 * the goal, refreshes the notification and starts background syncs on a single-thread executor.
 * Callers reach the running instance through getInstance() to pause, resume, change sharing, stop
 * or discard. teardown() releases callbacks, listeners and the wake lock before the service stops.
 */
package app.valnovik.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that owns active recording (GPS + sensors).
 * Points are kept in memory and streamed to the JS layer; a partial wake
 * lock keeps the CPU running for the session.
 */
public class LocationTrackingService extends Service implements SensorEventListener {

    /** Sink for live updates. */
    public interface UpdateListener {
        /**
         * Receives the object built by publish(): sessionId, an optional point, and the metrics,
         * sensors, sync and optional goal snapshots.
         */
        void onUpdate(JSObject update);
    }

    /**
     * Only intents with this action start a recording in onStartCommand. Any other intent,
     * including a null one, is handled as a stop-if-idle request.
     */
    public static final String ACTION_START = "app.valnovik.gps.START";
    /**
     * The channel is created in onCreate on Android O and later and is used by every notification
     * this service builds.
     */
    public static final String CHANNEL_ID = "valnovik_tracking";
    /**
     * A fixed id, so startForeground and each updateNotification post replace the same
     * notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 4821;

    /** The running service instance. Null when idle. */
    private static volatile LocationTrackingService instance;

    /**
     * The instance is set in onCreate and cleared in onDestroy. It can therefore be non-null while
     * tracking is false, for example after a stop and before the system destroys the service.
     */
    public static LocationTrackingService getInstance() {
        return instance;
    }

    /** The active session id, if a recording is in progress. */
    public static String activeSessionId() {
        // The volatile field is read once into a local, so the null check and the field reads
        // below use the same instance even if onDestroy clears it meanwhile.
        LocationTrackingService s = instance;
        return s != null && s.tracking ? s.sessionId : null;
    }

    // --- shared state -------------------------------------------------------
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The listener is static so it is independent of any service instance. publish() copies it
     * into a local before calling it.
     */
    private static volatile UpdateListener listener;
    public static void setListener(UpdateListener l) { listener = l; }

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    private NotificationManagerCompat notificationManager;
    private SensorManager sensorManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * A new engine is created in begin() for each recording. It is null until the first start,
     * which metricsJson, sensorsJson and buildNotification check for.
     */
    private FusionEngine engine;
    /**
     * Fallback step counter fed from accelerometer samples. It is used only when hardwareSteps is
     * false and the engine reports that it uses steps.
     */
    private FusionEngine.StepDetector softwareSteps;
    /**
     * True when the platform step detector was registered. It disables the software detector in
     * onSensorChanged so the same steps are not counted twice.
     */
    private boolean hardwareSteps;
    /** Body profile + optional goal, set per recording from the start intent. */
    private CalorieEstimator.Body body;
    /**
     * goalKind is compared with "time" and "distance"; any other non-null value is treated as
     * calories in goalValue and goalLabel. Null means no goal.
     */
    private String goalKind;
    /**
     * The target is in seconds, meters or kcal depending on goalKind. Zero or below disables the
     * goal everywhere it is checked.
     */
    private double goalTarget;
    /**
     * Wall time of the first goal hit. Zero means not reached yet, which checkGoal, goalJson and
     * the notification progress bar all test.
     */
    private long goalReachedAt = 0L;

    private String sessionId;
    private String activityType = "run";
    private long startedAt;
    /** Wall time when the current pause began, or -1 when not paused. */
    private long pausedAt = -1;
    /** Total paused wall-time so far; excluded from elapsedSeconds. */
    private long pausedTotalMs = 0;
    /**
     * seq - 1 is always the number of the last written point; it is stored as lastSeq in the meta.
     */
    private int seq = 0; // external monotonic sequence
    /**
     * Holds every point of the session so status() can return the whole track to a reattached JS
     * layer.
     */
    private final List<JSObject> points = new ArrayList<>();
    /**
     * Guards the location, sensor and tick callbacks. begin() sets it and teardown() clears it
     * first, so late events are dropped.
     */
    private boolean tracking = false;

    @Override
    public void onCreate() {
        // The instance is published before any start intent is handled, so static callers can
        // reach it. The channel must exist before startForeground posts on Android O and later.
        super.onCreate();
        instance = this;
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        notificationManager = NotificationManagerCompat.from(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            // Not a start request: if nothing is recording, don't linger.
            if (!tracking) stopSelf();
            return START_NOT_STICKY;
        }
        if (tracking) return START_NOT_STICKY; // already recording; ignore duplicate starts

        // Missing string extras arrive as null; begin() supplies defaults for the activity type,
        // and for visibility in the stored meta.
        String id = intent.getStringExtra("sessionId");
        String type = intent.getStringExtra("activityType");
        boolean share = intent.getBooleanExtra("shareLive", false);
        String visibility = intent.getStringExtra("visibility");
        String teamId = intent.getStringExtra("teamId");
        // getDoubleExtra returns the NaN default when the extra is not stored as a double. Both a
        // missing and a mistyped step length therefore reach FusionEngine as null.
        Double stepLength = intent.hasExtra("stepLengthM")
                ? intent.getDoubleExtra("stepLengthM", Double.NaN) : null;
        if (stepLength != null && stepLength.isNaN()) stepLength = null;

        // Optional body profile for calorie estimation + optional goal.
        double weightKg = intent.getDoubleExtra("weightKg", Double.NaN);
        // Without a weight no body is built, and the calorie estimate receives null. Age and
        // height become null Integers when their extras are absent.
        if (Double.isNaN(weightKg)) {
            body = null;
        } else {
            body = new CalorieEstimator.Body(
                    weightKg,
                    intent.hasExtra("age") ? intent.getIntExtra("age", 0) : null,
                    intent.getStringExtra("gender"),
                    intent.hasExtra("heightCm") ? intent.getIntExtra("heightCm", 0) : null);
        }
        // Goal fields are replaced on every start, so an earlier recording's goal and its reached
        // time never carry over.
        goalKind = intent.getStringExtra("goalKind");
        goalTarget = intent.getDoubleExtra("goalTarget", 0);
        goalReachedAt = 0;

        begin(id, type, share, visibility, teamId, stepLength);
        // A recording can't be resumed without its start intent, so don't ask to be revived.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null; // plugin control goes through static calls / a listener
    }

    /**
     * teardown runs before instance is cleared, so sources and locks are released first.
     * io.shutdown still runs an already queued sync but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        teardown();
        instance = null;
        io.shutdown();
        super.onDestroy();
    }

    // --- start / stop (called from the service itself) ----------------------

    private void begin(String id, String type, boolean share, String visibility,
                       String teamId, Double stepLengthM) {
        // Every per-session field is reset before any source starts, because location and sensor
        // callbacks read engine and tracking as soon as they are registered.
        this.sessionId = id;
        this.activityType = type != null ? type : "run";
        this.startedAt = System.currentTimeMillis();
        this.pausedAt = -1;
        this.pausedTotalMs = 0;
        this.seq = 0;
        this.points.clear();
        this.engine = new FusionEngine(this.activityType, stepLengthM);
        this.softwareSteps = new FusionEngine.StepDetector(this.activityType);
        // tracking is set before the sources and the tick start, so their first events are not
        // ignored.
        this.tracking = true;

        // Persist the session meta now.
        TrackStore.Meta meta = new TrackStore.Meta();
        // The meta is saved before the first sync, so the flushAsync call at the end finds it.
        // Visibility defaults to "followers".
        meta.id = sessionId;
        meta.activityType = this.activityType;
        meta.startedAt = startedAt;
        meta.shareLive = share;
        meta.visibility = visibility != null ? visibility : "followers";
        meta.teamId = teamId;
        TrackStore.saveMeta(this, meta);

        // A service started in the foreground must call startForeground promptly, so this comes
        // before the wake lock and the sources are set up.
        startInForeground();
        acquireWakeLock();
        startLocation();
        startSensors();
        registerNetworkCallback();
        // Removing any pending tick first keeps a single tick chain. The first tick fires one
        // second after the start.
        main.removeCallbacks(tickRunnable);
        main.postDelayed(tickRunnable, 1000);

        // Sync the new session right away.
        flushAsync(true);
    }

    /** Pause recording: keep GPS/sensors on, stop accumulating, tally paused time. */
    public void pause() {
        // Ignored when not recording or already paused, so pausedAt keeps the start of the first
        // pause. Metrics are persisted at once so a recovery sees the paused state.
        if (!tracking || pausedAt >= 0) return;
        pausedAt = System.currentTimeMillis();
        engine.setPaused(true);
        persistMetrics();
        publish(null); // let the map show the frozen metrics at once
        updateNotification();
    }

    /** Resume recording: re-add paused time, start accumulating again. */
    public void resume() {
        if (!tracking || pausedAt < 0) return;
        // Example: a pause begun at t and ended at t+150000 ms adds 150000 to pausedTotalMs, which
        // metricsJson subtracts from elapsed time.
        pausedTotalMs += System.currentTimeMillis() - pausedAt;
        pausedAt = -1;
        engine.setPaused(false);
        persistMetrics();
        publish(null);
        updateNotification();
    }

    /** Flip live-share mid-recording: persist on the session meta and nudge a
     *  sync. No metrics reset — sharing is a flag, not a session boundary. */
    public void setSharing(boolean share, String visibility, String teamId) {
        // The stored meta is edited and saved instead of in-memory state, because status() reads
        // share settings from the meta.
        if (sessionId == null) return;
        TrackStore.Meta meta = TrackStore.loadMeta(this, sessionId);
        if (meta == null) return;
        meta.shareLive = share;
        meta.visibility = visibility;
        meta.teamId = teamId;
        // shareDirty mirrors created, so it is marked only once the session has been created
        // remotely.
        meta.shareDirty = meta.created;
        TrackStore.saveMeta(this, meta);
        // A non-forced flush. If one is already running this call is dropped, and a later tick
        // flush picks up the saved change.
        flushAsync(false);
    }

    /** Stop + finalize. Returns a JSON result for JS. */
    public JSObject stopRecording() {
        if (pausedAt >= 0) resume(); // settle paused time before the final snapshot
        // The snapshot is taken before teardown, while the engine and pause totals are current.
        // paused is then forced to false because the recording has ended.
        JSObject metrics = metricsJson();
        try { metrics.put("paused", false); } catch (Exception ignored) {}
        String id = sessionId;

        // teardown stops the tick before the final meta write, so no later persistMetrics call can
        // overwrite the stopped status or metrics.
        teardown();
        TrackStore.Meta meta = TrackStore.loadMeta(this, id);
        if (meta != null) {
            meta.status = "stopped";
            // The number of the last recorded point; it is -1 when no point was recorded.
            meta.lastSeq = seq - 1;
            meta.lastMetrics = toMetricsDto(metrics);
            // finish holds endedAt as an ISO string and the same metrics DTO that was stored in
            // lastMetrics.
            meta.finish = new JSONObject();
            try {
                meta.finish.put("endedAt", TrackUploader.iso(System.currentTimeMillis()));
                meta.finish.put("metrics", meta.lastMetrics);
            } catch (JSONException ignored) {}
            TrackStore.saveMeta(this, meta);
        }

        JSObject result = new JSObject();
        result.put("sessionId", id);
        result.put("metrics", metrics);

        // Removes the notification and stops the service. The result is still returned, because
        // this method runs on the caller's thread.
        stopSelfCompletely();
        return result;
    }

    /** Stop without saving an activity. */
    public void discard() {
        // The id is captured before teardown. The local data is deleted first; the remote delete
        // depends only on the created flag read beforehand.
        String id = sessionId;
        teardown();
        TrackStore.Meta meta = TrackStore.loadMeta(this, id);
        boolean wasCreated = meta != null && meta.created;
        TrackStore.delete(this, id); // local cleanup must not depend on the network
        stopSelfCompletely();
        // Only a session already created on the server needs a remote delete.
        if (wasCreated) {
            // The application context is used because the service may already be destroyed when
            // the thread runs.
            new Thread(() -> TrackUploader.deleteSession(getApplicationContext(), id)).start();
        }
    }

    /** Live snapshot for JS resume (recovery) and periodic refresh. */
    public JSObject status() {
        // Points and metrics come from memory and share settings from the stored meta. With no
        // meta, shareLive is false and visibility is "followers".
        JSObject r = new JSObject();
        r.put("sessionId", sessionId);
        r.put("activityType", activityType);
        r.put("startedAt", startedAt);
        r.put("paused", pausedAt >= 0);
        // Share state straight from the session meta.
        TrackStore.Meta meta = TrackStore.loadMeta(this, sessionId);
        JSObject share = new JSObject();
        share.put("shareLive", meta != null && meta.shareLive);
        share.put("visibility", meta != null ? meta.visibility : "followers");
        if (meta != null && meta.teamId != null) share.put("teamId", meta.teamId);
        r.put("share", share);
        JSArray pts = new JSArray();
        // Copies the list into a new array; the point objects themselves are the same ones held in
        // points.
        for (JSObject p : points) pts.put(p);
        r.put("points", pts);
        r.put("metrics", metricsJson());
        r.put("sensors", sensorsJson());
        r.put("sync", syncJson());
        JSObject goal = goalJson();
        if (goal != null) r.put("goal", goal);
        return r;
    }

    public boolean isTracking() { return tracking; }

    // --- sources ------------------------------------------------------------

    private void startLocation() {
        // Asks for high-accuracy fixes every second, with no minimum distance and no wait for an
        // accurate first fix, so the engine keeps getting updates while standing still.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setMinUpdateIntervalMillis(1000)
                .setMinUpdateDistanceMeters(0)
                .setWaitForAccurateLocation(false)
                .build();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                // A batched result can carry several locations; each one is passed to onLocation
                // in order.
                for (Location loc : result.getLocations()) onLocation(loc);
            }
        };
        // Without the permission no updates are requested.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered on the main looper, the same thread that sensor events and the
            // tick use.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        }
    }

    private void startSensors() {
        // Registers whichever of the accelerometer, step detector, rotation vector and pressure
        // sensors exist, all on the main handler; missing sensors are skipped.
        if (sensorManager == null) return;
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        // Step detection needs ACTIVITY_RECOGNITION on Android 10+.
        boolean activityGranted = Build.VERSION.SDK_INT < 29
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
        // Hardware steps need the sensor, the permission and an engine that uses steps. Otherwise
        // the accelerometer path can feed the software detector.
        hardwareSteps = stepDetector != null && activityGranted && engine.usesSteps();

        // Rates differ per sensor: game rate for acceleration and software steps, fastest for step
        // events, UI rate for heading, and normal rate for pressure.
        if (accel != null)
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME, main);
        if (hardwareSteps)
            sensorManager.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_FASTEST, main);
        if (rotation != null)
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI, main);
        if (pressure != null)
            sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL, main);
    }

    private void onLocation(@NonNull Location loc) {
        if (!tracking) return;
        // Optional fields are passed as null when the fix lacks them, so the engine can tell a
        // missing value from zero. Speed and vertical accuracy are read only on API 26 and later.
        Double speedAcc = null, altAcc = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (loc.hasSpeedAccuracy()) speedAcc = (double) loc.getSpeedAccuracyMetersPerSecond();
            if (loc.hasVerticalAccuracy()) altAcc = (double) loc.getVerticalAccuracyMeters();
        }
        FusionEngine.Fused fused = engine.onGnss(
                loc.getLatitude(), loc.getLongitude(),
                loc.hasAltitude() ? loc.getAltitude() : null,
                loc.hasAccuracy() ? (double) loc.getAccuracy() : null,
                altAcc,
                loc.hasSpeed() ? (double) loc.getSpeed() : null,
                speedAcc,
                loc.hasBearing() ? (double) loc.getBearing() : null,
                loc.getTime());
        // The engine can decline a fix by returning null, and then nothing is recorded.
        if (fused != null) record(fused);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!tracking) return;
        // Each event timestamp is converted to wall time, so sensor input and GNSS times share one
        // clock before dispatch by sensor type.
        long wall = eventWallTime(event.timestamp);
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER: {
                double x = event.values[0], y = event.values[1], z = event.values[2];
                engine.onAccel(x, y, z, wall);
                // Every accelerometer sample reaches the engine. The software detector also gets
                // it only without a hardware detector, and a true return counts one step at that
                // sample's time.
                if (!hardwareSteps && engine.usesSteps() && softwareSteps.push(x, y, z, wall)) {
                    engine.onStep(wall);
                }
                break;
            }
            case Sensor.TYPE_STEP_DETECTOR:
                engine.onStep(wall);
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                engine.onHeading(azimuthFromRotationVector(event.values), wall);
                break;
            case Sensor.TYPE_PRESSURE:
                engine.onPressure(event.values[0], wall);
                break;
        }
    }

    /** Azimuth in degrees from the rotation vector, switching between the screen
     *  axis and the back axis with hysteresis. */
    private double azimuthFromRotationVector(float[] values) {
        // rot is the 3x3 row-major matrix from device axes to East-North-Up. Column 1 holds the
        // device top axis and negated column 2 the back axis, read here as East and North.
        float[] rot = new float[9];
        SensorManager.getRotationMatrixFromVector(rot, values);
        double topEast = rot[1], topNorth = rot[4], backEast = -rot[2], backNorth = -rot[5];
        // Each value is the horizontal length of that axis: close to 1 when the axis lies level
        // and close to 0 when it points up or down. A phone lying flat gives a screen-axis value
        // near 1.
        double projScreen = Math.hypot(topEast, topNorth);
        double projBack = Math.hypot(backEast, backNorth);
        // Hysteresis: switch axis only when the other projection is 30% larger. For example, with
        // the screen axis at 0.5 and the back axis at 0.6, the code stays on the screen axis
        // because 0.6 < 0.65. This stops the heading flipping near the tilt where both are equal.
        if (useScreenAxis && projBack > projScreen * 1.3) useScreenAxis = false;
        else if (!useScreenAxis && projScreen > projBack * 1.3) useScreenAxis = true;
        // atan2(east, north) measures clockwise from north; for example east 1 and north 0 gives
        // 90. Adding 360 before the modulo maps -90 to 270.
        double heading = Math.toDegrees(useScreenAxis
                ? Math.atan2(topEast, topNorth) : Math.atan2(backEast, backNorth));
        return (heading + 360) % 360;
    }

    /**
     * The axis choice persists between rotation events for the hysteresis, starting on the screen
     * axis.
     */
    private boolean useScreenAxis = true;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Event timestamps are treated as elapsed-realtime nanoseconds. The event's age is subtracted
     * from the current wall time, so an event 20 ms old maps to now minus 20 ms.
     */
    private static long eventWallTime(long eventNanos) {
        return System.currentTimeMillis()
                - (SystemClock.elapsedRealtimeNanos() - eventNanos) / 1_000_000L;
    }

    // --- recording ----------------------------------------------------------

    private long lastFlushAt = 0;
    private static final long FLUSH_INTERVAL_MS = 5000; // network cadence

    private void record(FusionEngine.Fused p) {
        // Fused values are copied into a point with the next seq. Altitude and heading are omitted
        // when null. The point then goes to memory, to TrackStore and to the listener, in that
        // order.
        JSObject point = new JSObject();
        // Post-increment, so the first point of a session gets 0.
        point.put("seq", seq++);
        point.put("latitude", p.latitude);
        point.put("longitude", p.longitude);
        if (p.altitude != null) point.put("altitude", p.altitude);
        point.put("accuracy", p.accuracy);
        point.put("speed", p.speed);
        if (p.heading != null) point.put("heading", p.heading);
        point.put("timestamp", p.timestamp);
        point.put("source", p.source);
        point.put("moving", p.moving);

        points.add(point);
        TrackStore.appendPoint(this, sessionId, point);
        if (listener != null) publish(point);
        // No per-point network; the tick batches uploads (see tickRunnable).
    }

    /** Once a second: engine tick, goal check, metrics persistence and a
     *  periodic queue flush, independent of the per-point persistence above. */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once tracking is false; teardown also removes any
            // pending post.
            if (!tracking) return;
            long now = System.currentTimeMillis();
            FusionEngine.Fused tick = engine.tick(now);
            // A non-null tick result from the engine is recorded exactly like a GNSS point.
            if (tick != null) record(tick);
            checkGoal(now);
            persistMetrics();
            // A forced flush runs when 5 s have passed since the last started flush. Flushes
            // started elsewhere, such as on network regain, also reset this interval.
            if (now - lastFlushAt >= FLUSH_INTERVAL_MS) flushAsync(true);
            if (listener != null) publish(null); // metrics tick even with no position
            updateNotification();
            // The next tick is posted after the work is done, so ticks are one second plus the
            // tick's own run time apart.
            main.postDelayed(this, 1000);
        }
    };

    // --- goal ---------------------------------------------------------------

    /** Fire one alert the FIRST time the goal value meets/exceeds the target.
     *  No-op with no goal, after it hit, and while paused. */
    private void checkGoal(long now) {
        // Example: a distance goal of 5000 and a snapshot of 5003 m passes the check. reachedAt is
        // set and the alert fires once; later ticks return at the reachedAt test.
        if (goalKind == null || goalTarget <= 0 || goalReachedAt > 0 || pausedAt >= 0) return;
        JSObject m = metricsJson();
        if (goalValue(m) < goalTarget) return;
        goalReachedAt = now;
        // The alert text joins the goal label, the formatted distance and the formatted elapsed
        // time.
        GoalAlert.fire(this, "🎯 به هدفت رسیدی!",
                goalLabel() + "   •   "
                        + formatDistance(m.optDouble("distanceMeters", 0))
                        + "   •   " + formatDuration(m.optLong("elapsedSeconds", 0)));
    }

    /** The metric matching goalKind out of a metrics snapshot. */
    private double goalValue(JSObject m) {
        // Any kind other than time or distance reads caloriesKcal. That value is 0 when no
        // estimate exists, so such a goal never triggers without a body.
        if ("time".equals(goalKind)) return m.optDouble("elapsedSeconds", 0);
        if ("distance".equals(goalKind)) return m.optDouble("distanceMeters", 0);
        return m.optDouble("caloriesKcal", 0);
    }

    /** "30 دقیقه" / "5 کیلومتر" / "350 کیلوکالری" — for the notification and goal alert. */
    private String goalLabel() {
        // Time targets are seconds shown as rounded minutes; 1800 shows 30. Distances of 1000 m or
        // more are shown in km through trimNumber, so 2500 gives 2.5; shorter ones are shown in
        // whole meters.
        if ("time".equals(goalKind)) return Math.round(goalTarget / 60.0) + " دقیقه";
        if ("distance".equals(goalKind)) {
            return goalTarget >= 1000
                    ? String.format(Locale.US, "%s کیلومتر", trimNumber(goalTarget / 1000.0))
                    : Math.round(goalTarget) + " متر";
        }
        return Math.round(goalTarget) + " کیلوکالری";
    }

    /** 5 → "5"; 5.25 → "5.3" (drops a trailing .0). */
    private static String trimNumber(double v) {
        // Whole values print with no decimals. Others get one decimal with the US locale, so the
        // separator is always a dot.
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.US, "%.1f", v);
    }

    /** {kind,target,reachedAt?} for status() and live updates; null without a goal. */
    private JSObject goalJson() {
        // Uses the same no-goal test as checkGoal, so the JS layer and the alert agree on whether
        // a goal exists.
        if (goalKind == null || goalTarget <= 0) return null;
        JSObject g = new JSObject();
        g.put("kind", goalKind);
        g.put("target", goalTarget);
        if (goalReachedAt > 0) g.put("reachedAt", goalReachedAt);
        return g;
    }

    /** Persist the live metrics snapshot so a later recovery can finalize
     *  with the freshest distance/steps/time instead of a stale start snapshot. */
    private void persistMetrics() {
        // Called on every tick and on pause and resume; when the meta can't be loaded it does
        // nothing.
        TrackStore.Meta meta = TrackStore.loadMeta(this, sessionId);
        if (meta == null) return;
        meta.lastMetrics = toMetricsDto(metricsJson());
        meta.paused = pausedAt >= 0;
        meta.lastSeq = seq - 1;
        TrackStore.saveMeta(this, meta);
    }

    private void flushAsync(boolean force) {
        // force is passed through to TrackUploader.sync. A call made while a flush is running, or
        // with no session, is dropped rather than queued.
        if (sessionId == null || flushing) return;
        // The interval clock is reset when a flush starts, not when it finishes.
        lastFlushAt = System.currentTimeMillis();
        flushing = true;
        final String id = sessionId;
        final Context ctx = getApplicationContext();
        // Runs on the single serial executor, so flushes never overlap.
        io.execute(() -> {
            try {
                TrackUploader.Outcome outcome = TrackUploader.sync(ctx, id, force, false);
                if (outcome.ok) {
                    lastSyncAt = System.currentTimeMillis();
                    lastSyncError = null;
                } else if (!outcome.networkError) {
                    lastSyncError = outcome.error; // surfaced in status().sync
                }
            } finally {
                // finally clears the flag even if sync throws, so later ticks can start new
                // flushes.
                flushing = false;
            }
        });
    }

    /** On regained connectivity, flush right away instead of waiting for the
     *  next 5s tick. */
    private ConnectivityManager.NetworkCallback networkCallback;

    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return; // older APIs: the tick covers it
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // onAvailable runs off the main thread. Posting to main keeps the flushing check
                // and lastFlushAt on the tick's thread.
                main.post(() -> flushAsync(true));
            }
        };
        try {
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            // Registration can throw; the reference is then dropped so teardown does not try to
            // unregister it.
            networkCallback = null; // the tick still flushes
        }
    }

    /**
     * volatile because the io thread clears it while the main thread reads it.
     */
    private volatile boolean flushing = false;
    /** One serial executor for all off-main sync work. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // --- lifecycle ----------------------------------------------------------

    private void teardown() {
        // Can run more than once, since each resource is null-checked and nulled after release.
        // tracking is cleared first so queued callbacks are ignored.
        tracking = false;
        // Clears the tick and any posted network flush from the main handler.
        main.removeCallbacksAndMessages(null);
        if (locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                try { cm.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
            }
            networkCallback = null;
        }
        // Released only if still held, because the timed acquire may already have expired.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private void stopSelfCompletely() {
        // Drops foreground state together with the notification, then stops the service, which
        // leads to onDestroy.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valnovik:tracking");
        // Not reference-counted, so a single release frees the lock.
        wakeLock.setReferenceCounted(false);
        // Bounded to 6h so a crash can't leak the lock indefinitely.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    // --- snapshots ----------------------------------------------------------

    private JSObject metricsJson() {
        long now = System.currentTimeMillis();
        // Before the first start the engine is null, and an empty Snapshot supplies default
        // values.
        FusionEngine.Snapshot s = engine != null
                ? engine.snapshot(now) : new FusionEngine.Snapshot();
        // Example: started 600 s ago with 120 s of earlier pauses and a current pause of 30 s,
        // paused totals 150000 ms and elapsed is (600000 - 150000) / 1000 = 450.
        long paused = pausedTotalMs + (pausedAt >= 0 ? now - pausedAt : 0);
        int elapsed = (int) Math.max(0, (now - startedAt - paused) / 1000);
        JSObject m = new JSObject();
        m.put("distanceMeters", s.distanceMeters);
        m.put("elapsedSeconds", elapsed);
        m.put("movingSeconds", s.movingSeconds);
        m.put("elevationGainMeters", s.elevationGainMeters);
        m.put("steps", s.steps);
        if (s.cadenceSpm != null) m.put("cadenceSpm", s.cadenceSpm);
        if (s.strideLengthM != null) m.put("strideLengthM", s.strideLengthM);
        m.put("speedMps", s.speedMps);
        // Average speed counts moving time only: 1500 m in 300 moving seconds gives 5 m/s.
        if (s.movingSeconds > 0) m.put("avgSpeedMps", s.distanceMeters / s.movingSeconds);
        if (s.maxSpeedMps > 0) m.put("maxSpeedMps", s.maxSpeedMps);
        // The estimate uses distance, elapsed and moving time, gain and the optional body. A null
        // result leaves the key out.
        Integer kcal = CalorieEstimator.estimate(activityType, s.distanceMeters,
                elapsed, s.movingSeconds, s.elevationGainMeters, body);
        if (kcal != null) m.put("caloriesKcal", kcal);
        if (s.altitude != null) m.put("altitude", s.altitude);
        if (s.gpsAccuracy != null) m.put("gpsAccuracy", s.gpsAccuracy);
        m.put("source", s.source != null ? s.source : "none");
        m.put("moving", s.moving);
        m.put("paused", pausedAt >= 0);
        return m;
    }

    /** Metrics snapshot for the session meta store. */
    private static JSONObject toMetricsDto(JSObject m) {
        // Copies a subset of keys into a plain JSONObject for storage. Required numbers default to
        // 0; cadence and speeds are added only when present. Calories, altitude and source are not
        // stored.
        JSONObject d = new JSONObject();
        try {
            d.put("distanceMeters", m.optDouble("distanceMeters", 0));
            d.put("elapsedSeconds", m.optInt("elapsedSeconds", 0));
            d.put("movingSeconds", m.optInt("movingSeconds", 0));
            d.put("elevationGainMeters", m.optDouble("elevationGainMeters", 0));
            d.put("steps", m.optInt("steps", 0));
            if (m.has("cadenceSpm")) d.put("cadenceSpm", m.optDouble("cadenceSpm"));
            if (m.has("speedMps")) d.put("speedMps", m.optDouble("speedMps"));
            if (m.has("maxSpeedMps")) d.put("maxSpeedMps", m.optDouble("maxSpeedMps"));
            d.put("paused", m.optBoolean("paused", false));
        } catch (JSONException ignored) {}
        return d;
    }

    private JSObject sensorsJson() {
        // Reports the engine's availability flags; all are false before the first start.
        JSObject s = new JSObject();
        s.put("accelerometer", engine != null && engine.hasAccelerometer);
        s.put("stepDetector", engine != null && engine.hasStepDetector);
        s.put("heading", engine != null && engine.hasHeading);
        s.put("barometer", engine != null && engine.hasBarometer);
        return s;
    }

    /**
     * volatile because the io thread writes these and syncJson reads them on another thread.
     */
    private volatile String lastSyncError = null;
    private volatile long lastSyncAt = 0L;

    private JSObject syncJson() {
        JSObject s = new JSObject();
        s.put("online", TrackUploader.isOnline(this));
        // The stored queue size for the session, or 0 without a session.
        s.put("pendingPoints", sessionId != null ? TrackStore.queueSize(this, sessionId) : 0);
        if (lastSyncAt > 0) s.put("lastSyncAt", lastSyncAt);
        if (lastSyncError != null) s.put("lastError", lastSyncError);
        return s;
    }

    private void publish(JSObject point) {
        // The listener is read once into a local, so a concurrent setListener(null) cannot cause a
        // null call.
        UpdateListener l = listener;
        if (l == null || sessionId == null) return;
        JSObject u = new JSObject();
        u.put("sessionId", sessionId);
        if (point != null) u.put("point", point);
        u.put("metrics", metricsJson());
        u.put("sensors", sensorsJson());
        u.put("sync", syncJson());
        JSObject goal = goalJson();
        if (goal != null) u.put("goal", goal);
        l.onUpdate(u);
    }

    // --- notification -------------------------------------------------------

    private void startInForeground() {
        // Declares the location foreground-service type on API 29 and later; earlier versions pass
        // 0.
        int fgsType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // GPS-driven foreground service.
            fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        // The first notification is built from the metrics at this moment, which just after
        // begin() are all zero.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), fgsType);
    }

    private void updateNotification() {
        if (!tracking) return;
        // On Android 13+ skip the post when POST_NOTIFICATIONS isn't granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // Without an engine, an empty object yields zero distance and time.
        JSObject m = engine != null ? metricsJson() : new JSObject();
        double dist = m.optDouble("distanceMeters", 0);
        long moving = m.optLong("movingSeconds", 0);
        long elapsed = m.optLong("elapsedSeconds", 0);

        // Joins distance, elapsed time and pace per km, plus kcal when an estimate exists.
        String text = String.format(Locale.US, "%s   •   %s   •   %s/km",
                formatDistance(dist), formatDuration(elapsed), formatPace(dist, moving));
        if (m.has("caloriesKcal")) text += "   •   " + m.optInt("caloriesKcal") + " kcal";

        int queued = sessionId != null ? TrackStore.queueSize(this, sessionId) : 0;
        String title = activityEmoji(activityType) + " " + activityLabel(activityType)
                + (pausedAt >= 0 ? " — متوقف" : "");

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        // Offline transparency: the backlog waiting to reach the server.
        if (queued > 10) {
            // A backlog of more than ten queued points takes the subtext slot ahead of the goal
            // line.
            b.setSubText("آفلاین — " + queued + " نقطه در صف ارسال");
        } else if (goalKind != null && goalTarget > 0) {
            // Example: 3200 m of a 5000 m goal gives floor(64.0) = 64. The cap keeps the value at
            // 100 once the goal is exceeded.
            int pct = (int) Math.min(100, Math.floor(goalValue(m) * 100 / goalTarget));
            b.setSubText(goalReachedAt > 0 ? "🎯 هدف انجام شد" : "هدف " + goalLabel() + " — " + pct + "٪");
            // The progress bar is shown only until the goal is reached.
            if (goalReachedAt == 0) b.setProgress(100, pct, false);
        }

        PendingIntent contentIntent = buildContentIntent();
        if (contentIntent != null) b.setContentIntent(contentIntent);

        return b.build();
    }

    /** Tapping the notification opens the app's launch activity. */
    @Nullable
    private PendingIntent buildContentIntent() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Returns null when the package has no launch activity, leaving the notification without a
        // tap action.
        if (launch == null) return null;
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes an existing matching intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, launch, flags);
    }

    private int getNotificationIcon() {
        // Looks up the launcher mipmap by name. 0 means it was not found, and a platform icon is
        // used instead.
        int id = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
        return id != 0 ? id : android.R.drawable.ic_menu_mylocation;
    }

    private void createChannel() {
        // Channels exist only from API 26. Creating the same id again on each onCreate keeps the
        // single existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW: live updates without sound.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "ردیابی فعالیت",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("نمایش مسافت، زمان و پیس در حین ضبط فعالیت");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    // --- formatting + labels ------------------------------------------------

    private static String activityLabel(String type) {
        // Null or unknown types fall back to the run label, matching the "run" default in begin().
        if ("ride".equals(type)) return "دوچرخه";
        if ("walk".equals(type)) return "پیاده\u200cروی";
        if ("hike".equals(type)) return "کوهنوردی";
        return "دویدن";
    }

    private static String activityEmoji(String type) {
        // Same fallback as activityLabel: any other type gets the run emoji.
        if ("ride".equals(type)) return "🚴";
        if ("walk".equals(type)) return "🚶";
        if ("hike".equals(type)) return "🥾";
        return "🏃";
    }

    private static String formatDistance(double meters) {
        // 1000 m and more shows km with two decimals, so 1234 gives 1.23. Below that, whole meters
        // are shown.
        if (meters >= 1000) return String.format(Locale.US, "%.2f کیلومتر", meters / 1000.0);
        return Math.round(meters) + " متر";
    }

    private static String formatDuration(long totalSeconds) {
        // Example: 3725 s gives h=1, m=2, s=5, printed 1:02:05; 125 s prints 2:05.
        long h = totalSeconds / 3600, m = (totalSeconds % 3600) / 60, s = totalSeconds % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private static String formatPace(double distanceMeters, long movingSeconds) {
        // Below 10 m or 1 s no pace is shown. Example: 1500 m in 450 moving seconds is 300 s per
        // km, printed 5'00".
        if (distanceMeters < 10 || movingSeconds < 1) return "—";
        double perKmSeconds = movingSeconds / (distanceMeters / 1000.0);
        long rounded = Math.round(perKmSeconds);
        return (rounded / 60) + "'" + String.format(Locale.US, "%02d", rounded % 60) + "\"";
    }
}
