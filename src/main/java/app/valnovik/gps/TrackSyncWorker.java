package app.valnovik.gps;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads sessions left on disk that no running service is handling.
 *
 * Work is enqueued with a network constraint, and WorkManager retries with
 * exponential backoff while any session reports a retryable failure.
 */
public class TrackSyncWorker extends Worker {

    private static final String UNIQUE_NAME = "valnovik-track-sync";

    public TrackSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueue a sync pass. With [replace] any pending pass is replaced,
     * otherwise an existing one is kept.
     */
    public static void enqueue(Context context, boolean replace) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TrackSyncWorker.class)
            .setConstraints(
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        // The unique name keeps at most one sync pass queued at a time.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_NAME,
            replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
            request
        );
    }

    @NonNull
    @Override
    public Result doWork() {
        JSArray results = syncAll(getApplicationContext());
        // Anything retryable keeps the worker retrying. Permanent failures
        // stay on disk for the user to see in the pending list / discard.
        boolean retryable = false;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            if (result != null && result.optBoolean("retryable")) {
                retryable = true;
            }
        }
        // Retries only for retryable failures. A pass with only permanent failures still ends in
        // success.
        return retryable ? Result.retry() : Result.success();
    }

    /**
     * Sync every stored session except the one currently being recorded.
     * @return per-session results, shaped for both the worker and the plugin.
     */
    public static JSArray syncAll(Context context) {
        JSArray results = new JSArray();
        String activeSessionId = LocationTrackingService.activeSessionId();
        for (String id : TrackStore.listIds(context)) {
            // The live session is left to the running service.
            if (id.equals(activeSessionId)) continue;
            TrackStore.Meta meta = TrackStore.loadMeta(context, id);
            if (meta == null) continue;

            JSObject result = new JSObject();
            result.put("sessionId", id);

            // No point was ever acknowledged and none is queued, so the recording has nothing to
            // upload.
            if (meta.lastSeq < 0 && TrackStore.queueSize(context, id) == 0) {
                // Nothing was ever acked or queued. Clear it and say so --
                // otherwise it would sit in the pending list forever.
                TrackStore.delete(context, id);
                if (meta.created) TrackUploader.deleteSession(context, id);
                result.put("ok", true);
                result.put("discarded", true);
                results.put(result);
                continue;
            }

            // A session still "active" without a running service is promoted
            // to stopped so it can finish, using its last saved metrics.
            if ("active".equals(meta.status)) {
                // The promotion is saved before the sync. A failed upload still leaves the session
                // stopped, so later passes do not rebuild finish.
                meta.status = "stopped";
                meta.finish = buildFinish(meta);
                TrackStore.saveMeta(context, meta);
            }

            TrackUploader.Outcome outcome = TrackUploader.sync(context, id, false, true);
            // A partial upload that did not finish counts as not ok.
            result.put("ok", outcome.ok && outcome.finished);
            if (outcome.activityId != null) result.put("activityId", outcome.activityId);
            if (outcome.error != null) result.put("error", outcome.error);
            result.put("retryable", outcome.retryable);
            results.put(result);
        }
        return results;
    }

    /** Final record written when a session is promoted from "active" to "stopped". */
    static JSONObject buildFinish(TrackStore.Meta meta) {
        JSONObject finish = new JSONObject();
        try {
            // updatedAt is the last save, so it approximates when recording stopped writing. It
            // falls back to now if the session was never saved.
            long now = meta.updatedAt > 0 ? meta.updatedAt : System.currentTimeMillis();
            finish.put("endedAt", TrackUploader.iso(now));
            if (meta.lastMetrics != null) {
                // The copy through a string round-trip keeps the paused edit out of
                // meta.lastMetrics.
                JSONObject metrics = new JSONObject(meta.lastMetrics.toString());
                metrics.put("paused", false);
                finish.put("metrics", metrics);
            }
        } catch (JSONException ignored) {
        }
        return finish;
    }
}
