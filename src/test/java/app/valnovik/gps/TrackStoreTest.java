package app.valnovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theQueueIsAcknowledgedThroughASeqAndStaysSoOnDisk() throws Exception {
        for (int seq = 0; seq < 5; seq++) {
            TrackStore.appendPoint(context, "q", new JSONObject().put("seq", seq));
        }
        TrackStore.ackThrough(context, "q", 2);
        List<Integer> left = new ArrayList<>();
        for (JSONObject point : TrackStore.readQueue(context, "q", 0)) left.add(point.getInt("seq"));
        assertEquals(List.of(3, 4), left);
        assertEquals(2, TrackStore.queueSize(context, "q"));
        assertEquals(1, TrackStore.readQueue(context, "q", 1).size());
    }

    @Test
    public void metaRoundTrips() throws Exception {
        TrackStore.Meta meta = new TrackStore.Meta();
        meta.id = "m";
        meta.activityType = "hike";
        meta.startedAt = 1234;
        meta.shareLive = true;
        meta.visibility = "team";
        meta.created = true;
        meta.status = "stopped";
        meta.lastSeq = 7;
        meta.lastMetrics = new JSONObject("{distanceMeters: 12.5}");
        meta.finish = new JSONObject("{endedAt: 'x'}");
        meta.lastError = "http_503";
        TrackStore.saveMeta(context, meta);

        TrackStore.Meta read = TrackStore.loadMeta(context, "m");
        assertEquals(meta.toJson().toString(), read.toJson().toString());
        assertNull(read.teamId);
        assertTrue(meta.updatedAt > 0);
        assertEquals(List.of("m"), TrackStore.listIds(context));
        TrackStore.delete(context, "m");
        assertNull(TrackStore.loadMeta(context, "m"));
    }
}
