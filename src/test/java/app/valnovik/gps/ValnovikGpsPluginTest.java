/*
 * Drives the GPS plug-in the way the host does, by method name with a JSON string, then checks its
 * answers or reject messages, the Intent it hands to the tracking service, the update events it
 * emits, the local TrackStore and the in-process tracking server. Recording tests feed fixes
 * through host.run or host.seconds, so every number asserted depends on the fixes the Host
 * supplies. Tests that reach the server call host.configure() first; the others only look at local
 * state.
 */
package app.valnovik.gps;

import static app.valnovik.Host.GPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkManager;

import app.valnovik.Host;
import app.valnovik.server.TrackingApiServer;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a ValnovikGps job, through the plug-in as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class ValnovikGpsPluginTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Returns only the reject message, so one assertEquals checks both that the call failed and
     * why.
     */
    private String reject(String method, String json) {
        return host.call(GPS, method, json).getErrorMessage();
    }

    @Test
    public void configureStoresCredentialsAndSchedulesSync() throws Exception {
        assertEquals("apiBase is required", reject("configure", "{token: 't'}"));
        // A rejected configure must not leave half-stored credentials behind.
        assertFalse(TrackUploader.hasCredentials(host.app));
        host.configure();
        assertTrue(TrackUploader.hasCredentials(host.app));
        // Exactly one entry proves configure schedules the sync as unique work under this name;
        // the future's get() blocks until WorkManager answers.
        assertEquals(1, WorkManager.getInstance(host.app)
            .getWorkInfosForUniqueWork("valnovik-track-sync").get().size());
    }

    @Test
    public void startTrackingHandsTheRecordingToTheServiceOnce() {
        // Without fine location the call is rejected before any Intent is sent; granting
        // afterwards lets the rest of the test run.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Location permission denied", reject("startTracking", "{}"));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JSObject started = host.gps("startTracking", "{sessionId: 's-start', activityType: 'walk',"
            + " stepLengthM: 0.8, body: {weightKg: 60, age: 40}, goal: {kind: 'time', target: 600}}");
        assertEquals("s-start", started.getString("sessionId"));
        // Robolectric only records started services, so peek reads the Intent without removing it
        // and without running the service.
        Intent intent = shadowOf(host.app).peekNextStartedService();
        assertEquals(LocationTrackingService.ACTION_START, intent.getAction());
        assertEquals("walk", intent.getStringExtra("activityType"));
        // The nested body and goal objects arrive flattened into separate extras, such as age and
        // goalTarget.
        assertEquals(0.8, intent.getDoubleExtra("stepLengthM", 0), 1e-9);
        assertEquals(40, intent.getIntExtra("age", 0));
        assertEquals(600, intent.getDoubleExtra("goalTarget", 0), 1e-9);
        // The Intent alone starts nothing under Robolectric; only after the Host starts the
        // service does activeSessionId report the session.
        host.startService();
        assertEquals("s-start", LocationTrackingService.activeSessionId());
        // A second start, even with empty options, is refused while a session is active.
        assertEquals("A recording is already in progress", reject("startTracking", "{}"));
    }

    @Test
    public void recordingStreamsPersistsAndUploadsFusedPoints() {
        host.configure();
        String id = host.record("{sessionId: 's-rec', body: {weightKg: 70}}");
        host.run(8);
        JSONArray seqs = new JSONArray();
        double distance = 0;
        int calories = 0;
        for (JSObject update : host.updates) {
            // Only some updates carry a point, but every update must carry metrics, since
            // optDouble is called on them without a null check.
            JSONObject point = update.optJSONObject("point");
            if (point != null) seqs.put(point.optInt("seq"));
            JSONObject metrics = update.optJSONObject("metrics");
            // Distance may stay the same between updates but must never drop.
            assertTrue(metrics.optDouble("distanceMeters") >= distance);
            distance = metrics.optDouble("distanceMeters");
            calories = metrics.optInt("caloriesKcal");
        }
        // Eight fixes give eight points numbered 0 to 7, in order, with no gaps or repeats.
        assertEquals("[0,1,2,3,4,5,6,7]", seqs.toString());
        assertEquals(21, distance, 1.5);
        assertTrue(calories > 0);
        // Uploaded every 5 s; what is not uploaded yet waits in the queue.
        int uploaded = host.server.session(id).points.size();
        assertTrue(uploaded >= 5);
        // Every point is either on the server or still queued, so none is lost and none is counted
        // in both places.
        assertEquals(8, uploaded + TrackStore.queueSize(host.app, id));
    }

    @Test
    public void theGoalAlertFiresOnceWhenTheGoalIsMet() {
        host.record("{goal: {kind: 'distance', target: 10}}");
        host.run(4); // 9 m
        // Four fixes cover about 9 m, still short of the 10 m goal, so no alert has been posted
        // yet.
        assertEquals(0, host.goalAlerts());
        host.run(1);
        assertEquals(1, host.goalAlerts());
        host.app.getSystemService(NotificationManager.class).cancelAll(); // the user dismisses it
        host.run(3);
        // cancelAll cleared the first alert, so a zero here means the three later fixes posted no
        // second one.
        assertEquals(0, host.goalAlerts());
        // The status goal also records when the goal was met.
        assertTrue(host.gps("getStatus", "{}").getJSObject("status").getJSObject("goal").has("reachedAt"));
    }

    @Test
    public void pauseLeavesPausedTimeAndDistanceOut() {
        // Pausing with nothing recording is refused.
        assertEquals("Tracking session not active", reject("pauseTracking", "{}"));
        host.record("{sessionId: 's-pause'}");
        host.run(4);
        host.gps("pauseTracking", "{}");
        host.run(10); // fixes while paused count for nothing
        host.gps("resumeTracking", "{}");
        host.run(4);
        JSONObject metrics = host.gps("getStatus", "{}").getJSObject("status").getJSObject("metrics");
        // Only the 4 + 4 seconds before and after the pause count; the 10 paused seconds are left
        // out.
        assertEquals(8, metrics.optInt("elapsedSeconds"));
        assertEquals(18, metrics.optDouble("distanceMeters"), 1.5);
    }

    @Test
    public void stopTrackingUploadsAndFinishesOnTheServer() {
        host.configure();
        String id = host.record("{sessionId: 's-stop'}");
        host.run(3);
        JSObject stopped = host.gps("stopTracking", "{}");
        TrackingApiServer.Session held = host.server.session(id);
        assertEquals(held.activityId, stopped.getString("activityId"));
        // The default of true means that a missing pendingSync also fails this check; it must be
        // present and false.
        assertFalse(stopped.optBoolean("pendingSync", true));
        // All three fixes reach the server by the time stop answers, not later.
        assertEquals(3, held.points.size());
        assertEquals(3, stopped.getJSObject("metrics").optInt("elapsedSeconds"));
        // A stopped session that was fully uploaded leaves nothing on disk.
        assertTrue(TrackStore.listIds(host.app).isEmpty());
    }

    @Test
    public void discardTrackingDropsTheRecordingHereAndOnTheServer() {
        host.configure();
        String id = host.record("{sessionId: 's-discard'}");
        host.seconds(1);
        // One second is enough for the session to be created on the server, so the discard has
        // something to delete there.
        assertNotNull(host.server.session(id));
        host.gps("discardTracking", "{}");
        // The server delete is waited for with Host.eventually, while the local store and the
        // active id are checked at once.
        assertTrue(Host.eventually(() -> host.server.session(id) == null));
        assertTrue(TrackStore.listIds(host.app).isEmpty());
        assertNull(LocationTrackingService.activeSessionId());
    }

    @Test
    public void getStatusGivesTheLiveSnapshot() {
        // With nothing recording, active is false, and optBoolean also gives false when the key is
        // missing.
        assertFalse(host.gps("getStatus", "{}").optBoolean("active"));
        host.record("{sessionId: 's-status', shareLive: true, teamId: 'team-1', goal: {kind: 'distance', target: 5000}}");
        host.run(2);
        JSObject status = host.gps("getStatus", "{}").getJSObject("status");
        assertEquals("s-status", status.getString("sessionId"));
        // One point for each of the two fixes.
        assertEquals(2, status.optJSONArray("points").length());
        assertEquals("team-1", status.getJSObject("share").getString("teamId"));
        assertEquals(5000, status.getJSObject("goal").optDouble("target"), 0);
    }

    @Test
    public void setSharingReachesTheServer() {
        host.configure();
        String id = host.record("{sessionId: 's-share'}");
        host.seconds(1);
        host.gps("setSharing", "{shareLive: true, visibility: 'team', teamId: 'team-9'}");
        // The second second gives the sharing change time to reach the server.
        host.seconds(1);
        TrackingApiServer.Session held = host.server.session(id);
        assertTrue(held.shareLive);
        assertEquals("team", held.visibility);
        assertEquals("team-9", held.teamId);
    }

    @Test
    public void getPendingSessionsListsSessionsLeftOnDisk() throws Exception {
        // Leaves a session on disk with no recording running; it is listed as unfinished with two
        // points not yet uploaded.
        host.leaveSession("s-left", 0, 1);
        JSONArray sessions = host.gps("getPendingSessions", "{}").optJSONArray("sessions");
        assertEquals(1, sessions.length());
        JSONObject left = sessions.getJSONObject(0);
        assertEquals("s-left", left.getString("sessionId"));
        assertEquals(6, left.optDouble("distanceMeters"), 0);
        assertEquals(2, left.optInt("pendingPoints"));
        assertFalse(left.optBoolean("finished"));
    }

    @Test
    public void syncPendingUploadsAndFinishesEachSession() throws Exception {
        host.configure();
        host.leaveSession("s-sync", 0, 1);
        // syncPending answers with one result for each session on disk; only one is left here.
        JSONObject result = host.gps("syncPending", "{}").optJSONArray("results").getJSONObject(0);
        TrackingApiServer.Session held = host.server.session("s-sync");
        assertTrue(result.optBoolean("ok"));
        assertEquals(held.activityId, result.getString("activityId"));
        assertEquals(2, held.points.size());
        assertTrue(TrackStore.listIds(host.app).isEmpty());
    }

    @Test
    public void discardPendingDeletesHereAndOnTheServer() throws Exception {
        host.configure();
        host.leaveSession("s-drop", 0, 1);
        // The first sync puts s-drop on the server and clears it from disk; leaving it again and
        // marking it created makes a local copy whose discard must also reach the server.
        host.gps("syncPending", "{}");
        host.leaveSession("s-drop", 0, 1);
        TrackStore.Meta meta = TrackStore.loadMeta(host.app, "s-drop");
        meta.created = true;
        TrackStore.saveMeta(host.app, meta);
        // Without a sessionId the call names no session, so it is refused.
        assertEquals("Unknown or active session", reject("discardPending", "{}"));
        host.gps("discardPending", "{sessionId: 's-drop'}");
        assertTrue(TrackStore.listIds(host.app).isEmpty());
        assertTrue(Host.eventually(() -> host.server.session("s-drop") == null));
    }

    @Test
    public void getCurrentPositionAnswersWithTheLastFix() {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Location permission denied", reject("getCurrentPosition", "{}"));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but no fix received yet, the call is still refused.
        assertEquals("No location available", reject("getCurrentPosition", "{}"));
        host.record("{}");
        host.run(1);
        JSObject position = host.gps("getCurrentPosition", "{}");
        // After one fix, the answer repeats that fix's latitude and accuracy.
        assertEquals(35.7, position.optDouble("latitude"), 1e-9);
        assertEquals(5, position.optDouble("accuracy"), 1e-6);
    }
}
