package app.valnovik.gps;

import static app.valnovik.Host.GPS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.valnovik.Host;
import app.valnovik.server.TrackingApiServer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13, the background sync, and the rules TrackSyncWorker rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackSyncWorkerTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private WorkInfo syncWork() throws Exception {
        return WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("valnovik-track-sync").get().get(0);
    }

    @Test
    public void aStopThatCouldNotUploadIsFinishedByTheWorkerOnceOnline() throws Exception {
        host.configure();
        String id = host.record("{sessionId: 's-offline'}");
        host.run(3);
        host.online(false);
        host.run(2);
        JSObject stopped = host.gps("stopTracking", "{}");
        host.destroyService();
        assertTrue(stopped.optBoolean("pendingSync"));
        assertNull(stopped.getString("activityId"));
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().getState());

        host.online(true);
        WorkManagerTestInitHelper.getTestDriver(host.app).setAllConstraintsMet(syncWork().getId());
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork().getState());
        TrackingApiServer.Session held = host.server.session(id);
        assertEquals(5, held.points.size());
        assertEquals(5, held.finish.getJSONObject("metrics").optInt("elapsedSeconds"));
        assertTrue(held.activityId != null && TrackStore.listIds(host.app).isEmpty());
    }

    @Test
    public void anEmptySessionIsDiscardedAndAPermanentFailureReportedNotRetried() throws Exception {
        TrackUploader.configure(host.app, host.server.baseUrl(), "wrong-token");
        host.leaveSession("s-empty");
        host.leaveSession("s-refused", 0);

        JSArray results = TrackSyncWorker.syncAll(host.app);
        JSONObject first = results.getJSONObject(0), second = results.getJSONObject(1);
        JSONObject discarded = first.getString("sessionId").equals("s-empty") ? first : second;
        JSONObject failed = discarded == first ? second : first;
        assertTrue(discarded.optBoolean("discarded"));
        assertEquals("unauthorized", failed.getString("error"));
        assertFalse(failed.optBoolean("retryable"));
        assertEquals("[s-refused]", TrackStore.listIds(host.app).toString());
        // A pass with only permanent failures ends; it does not retry.
        host.call(GPS, "configure", "{apiBase: '" + host.server.baseUrl() + "', token: 'wrong-token'}");
        WorkManagerTestInitHelper.getTestDriver(host.app).setAllConstraintsMet(syncWork().getId());
        assertEquals(WorkInfo.State.SUCCEEDED, syncWork().getState());
    }
}
