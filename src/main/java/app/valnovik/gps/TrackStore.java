/*
 * Keeps each recording session on disk as a JSON metadata file plus an append-only JSON-lines
 * queue of points waiting for upload, all under one directory in the app's private files. Reads
 * and writes of a session's files are guarded by one static monitor. The length of each session's
 * queue is cached in memory so callers can poll it cheaply. Points are appended one line at a
 * time; once the server acknowledges a sequence number, the queue is rebuilt from the remaining
 * lines and swapped in through a temp-file rename, the same way every metadata save is written.
 */
package app.valnovik.gps;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable per-session state on disk.
 *
 * Layout (`filesDir/valnovik-tracks/`):
 *   <session>.meta.json  — identity, metrics, flags, sequence, server id
 *   <session>.queue.jsonl — one point per line, waiting on a server ack
 *
 * The queue is appended to and is compacted by rewriting it without the acked
 * prefix. Access is serialised by [LOCK].
 */
public final class TrackStore {

    /**
     * Static-only helper; the private constructor stops instances being made.
     */
    private TrackStore() {}

    /**
     * Java monitors are reentrant, so appendPoint and ackThrough can call queueSize and readQueue
     * while they already hold this lock.
     */
    private static final Object LOCK = new Object();
    // Cached queue depth, so the file isn't reread on every sample.
    private static final Map<String, Integer> queueCounts = new HashMap<>();

    /** Session metadata. Mirrors the JSON file field-for-field. */
    public static final class Meta {

        /**
         * Also names both of the session's files, so it has to be a string that works as a file
         * name.
         */
        public String id;
        /**
         * Same default as fromJson uses when the key is missing, so a fresh Meta and a sparse file
         * agree.
         */
        public String activityType = "run";
        public long startedAt;
        public boolean shareLive;
        public String visibility = "followers";
        public String teamId;

        /** True once the server has a session for this recording. */
        public boolean created;
        /** Sharing preferences changed since they were last sent. */
        public boolean shareDirty;

        /** active | stopped. */
        public String status = "active";
        public boolean paused;

        /** Highest sequence number the server has acknowledged. */
        public int lastSeq = -1;
        /** Latest metrics snapshot. */
        public JSONObject lastMetrics;

        /** Final metrics + endedAt, written when the recording stops. */
        public JSONObject finish;

        public String lastError;
        public long lastSyncAt;
        public long updatedAt;

        /**
         * Optional fields (teamId, lastMetrics, finish, lastError) are left out when null rather
         * than written as JSON null, so after a round trip through fromJson they come back as
         * null.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("activityType", activityType);
            json.put("startedAt", startedAt);
            json.put("shareLive", shareLive);
            json.put("visibility", visibility);
            if (teamId != null) json.put("teamId", teamId);
            json.put("created", created);
            json.put("shareDirty", shareDirty);
            json.put("status", status);
            json.put("paused", paused);
            json.put("lastSeq", lastSeq);
            if (lastMetrics != null) json.put("lastMetrics", lastMetrics);
            if (finish != null) json.put("finish", finish);
            if (lastError != null) json.put("lastError", lastError);
            json.put("lastSyncAt", lastSyncAt);
            json.put("updatedAt", updatedAt);
            return json;
        }

        /**
         * Tolerates missing keys: each field falls back to the default in its initialiser, and
         * lastSeq falls back to -1, meaning nothing acknowledged yet.
         */
        static Meta fromJson(JSONObject json) {
            Meta meta = new Meta();
            meta.id = json.optString("id");
            meta.activityType = json.optString("activityType", "run");
            meta.startedAt = json.optLong("startedAt");
            meta.shareLive = json.optBoolean("shareLive");
            meta.visibility = json.optString("visibility", "followers");
            // The has() check keeps an absent teamId null instead of letting optString turn it
            // into a string.
            meta.teamId = json.has("teamId") ? json.optString("teamId") : null;
            meta.created = json.optBoolean("created");
            meta.shareDirty = json.optBoolean("shareDirty");
            meta.status = json.optString("status", "active");
            meta.paused = json.optBoolean("paused");
            meta.lastSeq = json.optInt("lastSeq", -1);
            meta.lastMetrics = json.optJSONObject("lastMetrics");
            meta.finish = json.optJSONObject("finish");
            meta.lastError = json.has("lastError") ? json.optString("lastError") : null;
            meta.lastSyncAt = json.optLong("lastSyncAt");
            meta.updatedAt = json.optLong("updatedAt");
            return meta;
        }
    }

    /**
     * Creates the directory lazily on each lookup. The mkdirs result is not checked, so a failure
     * only shows up later as a failed read or write.
     */
    private static File dir(Context context) {
        File dir = new File(context.getFilesDir(), "valnovik-tracks");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * listIds recovers session ids by stripping this suffix again.
     */
    private static File metaFile(Context context, String id) {
        return new File(dir(context), id + ".meta.json");
    }

    private static File queueFile(Context context, String id) {
        return new File(dir(context), id + ".queue.jsonl");
    }

    // ── Meta ──────────────────────────────────────────────────────────────────

    public static void saveMeta(Context context, Meta meta) {
        synchronized (LOCK) {
            // Stamped before serialising, so the saved file and the in-memory object carry the
            // same updatedAt; on a failed write the object keeps the new stamp anyway.
            meta.updatedAt = System.currentTimeMillis();
            try {
                writeAtomically(metaFile(context, meta.id), meta.toJson().toString());
            } catch (JSONException | IOException ignored) {
                // Write failures are ignored; the previous file stays in place.
            }
        }
    }

    public static Meta loadMeta(Context context, String id) {
        synchronized (LOCK) {
            File file = metaFile(context, id);
            // A missing file and an unparseable file both give null, and the callers shown skip
            // such sessions.
            if (!file.exists()) return null;
            try {
                return Meta.fromJson(new JSONObject(readAll(file)));
            } catch (JSONException | IOException e) {
                return null;
            }
        }
    }

    public static List<String> listIds(Context context) {
        List<String> ids = new ArrayList<>();
        // listFiles returns null when the directory can't be read; that is treated as no sessions.
        File[] files = dir(context).listFiles();
        if (files == null) return ids;
        for (File file : files) {
            String name = file.getName();
            // Only the metadata suffix counts. For example, "abc.meta.json" gives "abc", while
            // "abc.queue.jsonl" and a leftover "abc.meta.json.tmp" are ignored, so a session is
            // listed only once its metadata has been saved.
            if (name.endsWith(".meta.json")) {
                ids.add(name.substring(0, name.length() - ".meta.json".length()));
            }
        }
        return ids;
    }

    // ── Point queue ───────────────────────────────────────────────────────────

    /** Append one point to the session's queue file. */
    public static void appendPoint(Context context, String id, JSONObject point) {
        synchronized (LOCK) {
            // The count is taken before writing so the cache can be set to count + 1 afterwards;
            // when nothing is cached yet, this reads the whole file once.
            int count = queueSize(context, id);
            try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(queueFile(context, id), true),
                StandardCharsets.UTF_8
            )) {
                writer.write(point.toString());
                writer.write('\n');
            } catch (IOException ignored) {
                // A failed write drops this one point.
                return;
            }
            // Reached only after a successful write, so the cached count never includes a dropped
            // point.
            queueCounts.put(id, count + 1);
        }
    }

    /** Read up to [limit] pending points in file order; a limit of 0 or less reads all. */
    public static List<JSONObject> readQueue(Context context, String id, int limit) {
        synchronized (LOCK) {
            List<JSONObject> points = new ArrayList<>();
            File file = queueFile(context, id);
            if (!file.exists()) return points;
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit is checked before the blank and corrupt checks, and those lines
                    // are never added, so they don't count toward it. For example, with limit 2
                    // and lines A, blank, B, C, the result is A and B, and reading stops when C
                    // comes up.
                    if (limit > 0 && points.size() >= limit) break;
                    if (line.isEmpty()) continue;
                    try {
                        points.add(new JSONObject(line));
                    } catch (JSONException ignored) {
                        // A corrupt line is skipped.
                    }
                }
            } catch (IOException ignored) {
            }
            // An I/O error partway through still returns whatever was parsed up to that point.
            return points;
        }
    }

    /** Drop every point at or below [seq] — the server has them. */
    public static void ackThrough(Context context, String id, int seq) {
        synchronized (LOCK) {
            List<JSONObject> remaining = new ArrayList<>();
            // Limit 0 loads every parsable point, so the rewrite below also drops blank and
            // corrupt lines.
            for (JSONObject point : readQueue(context, id, 0)) {
                // For example, with queued seqs 3, 4, 5 and 6, ackThrough(4) keeps 5 and 6,
                // rewrites two lines and caches 2.
                if (point.optInt("seq", -1) > seq) remaining.add(point);
            }
            StringBuilder out = new StringBuilder();
            for (JSONObject point : remaining) {
                out.append(point.toString()).append('\n');
            }
            try {
                writeAtomically(queueFile(context, id), out.toString());
                // The cache is updated only after the swap succeeds, so on failure it still
                // matches the old file.
                queueCounts.put(id, remaining.size());
            } catch (IOException ignored) {
                // The acked points stay queued and are sent again.
            }
        }
    }

    public static int queueSize(Context context, String id) {
        synchronized (LOCK) {
            // The cached value is returned without touching the disk. It stays in step because
            // appendPoint, ackThrough and delete each update it when they change the queue.
            Integer cached = queueCounts.get(id);
            if (cached != null) return cached;
            int size = readQueue(context, id, 0).size();
            queueCounts.put(id, size);
            return size;
        }
    }

    public static void delete(Context context, String id) {
        synchronized (LOCK) {
            //noinspection ResultOfMethodCallIgnored
            metaFile(context, id).delete();
            //noinspection ResultOfMethodCallIgnored
            queueFile(context, id).delete();
            // Removing the entry makes a later queueSize for the same id recount from disk.
            queueCounts.remove(id);
        }
    }

    // ── File helpers ──────────────────────────────────────────────────────────

    private static void writeAtomically(File file, String content) throws IOException {
        // The temp file sits beside the target in the same directory, so the rename stays within
        // one file system.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(
            new FileOutputStream(tmp, false),
            StandardCharsets.UTF_8
        )) {
            writer.write(content);
        }
        // If the first rename fails, the target is deleted and the rename tried once more; a
        // second failure throws IOException to the caller.
        if (!tmp.renameTo(file)) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            if (!tmp.renameTo(file)) throw new IOException("rename failed");
        }
    }

    /**
     * A newline is re-added after each line, so the result always ends with one, which JSONObject
     * parsing ignores.
     */
    private static String readAll(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
        )) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line).append('\n');
        }
        return builder.toString();
    }
}
