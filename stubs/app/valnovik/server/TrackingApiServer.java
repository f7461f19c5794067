// Stand-in for the tracking API server that TrackUploader talks to (/api/Tracking/sessions …):
// a small HTTP server on 127.0.0.1, keeping sessions and their points in memory.
// Run on its own: java -cp <classes + android-all for org.json> app.valnovik.server.TrackingApiServer PORT TOKEN
package app.valnovik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingApiServer {

    private static final String PREFIX = "/api/Tracking/sessions";

    /** One live session as the server holds it. */
    public static final class Session {
        public final String id;
        public String activityType;
        public String startedAt;
        public boolean shareLive;
        public String visibility;
        public String teamId;
        /** Points by seq. */
        public final TreeMap<Integer, JSONObject> points = new TreeMap<>();
        public JSONObject metrics;
        public JSONObject finish;
        /** The activity made when the session was finished, or null while it is live. */
        public String activityId;

        Session(String id) {
            this.id = id;
        }
    }

    private final String token;
    private final HttpServer http;
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    /** Listens on 127.0.0.1 at port (0 for any free one), accepting only the given bearer token. */
    public TrackingApiServer(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PREFIX, this::handle);
    }

    public TrackingApiServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address TrackUploader is configured with. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized Session session(String id) {
        return sessions.get(id);
    }

    public synchronized void removeSession(String id) {
        sessions.remove(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
            String method = exchange.getRequestMethod();
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                if (parts.length <= 1 && method.equals("POST")) {
                    send(exchange, 200, create(new JSONObject(body)));
                } else if (parts.length == 2 && method.equals("DELETE")) {
                    send(exchange, sessions.remove(parts[1]) != null ? 200 : 404, new JSONObject());
                } else if (parts.length == 3 && sessions.containsKey(parts[1])) {
                    Session session = sessions.get(parts[1]);
                    JSONObject json = new JSONObject(body);
                    if (parts[2].equals("sharing") && method.equals("PUT")) {
                        session.shareLive = json.optBoolean("shareLive");
                        session.visibility = json.optString("visibility", "followers");
                        session.teamId = json.has("teamId") ? json.optString("teamId") : null;
                        send(exchange, 200, new JSONObject());
                    } else if (parts[2].equals("points") && method.equals("POST")) {
                        points(exchange, session, json);
                    } else if (parts[2].equals("finish") && method.equals("POST")) {
                        if (session.activityId == null) session.activityId = UUID.randomUUID().toString();
                        session.finish = json;
                        if (json.has("metrics")) session.metrics = json.getJSONObject("metrics");
                        send(exchange, 200, new JSONObject().put("id", session.activityId));
                    } else {
                        send(exchange, 405, new JSONObject());
                    }
                } else {
                    send(exchange, 404, new JSONObject().put("error", "unknown session"));
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    /** Creating a known id again keeps its points and takes the new fields. */
    private JSONObject create(JSONObject json) throws JSONException {
        String id = json.getString("id");
        Session session = sessions.computeIfAbsent(id, Session::new);
        session.activityType = json.optString("activityType", "run");
        session.startedAt = json.optString("startedAt", null);
        session.shareLive = json.optBoolean("shareLive");
        session.visibility = json.optString("visibility", "followers");
        session.teamId = json.has("teamId") ? json.optString("teamId") : null;
        return new JSONObject().put("id", id);
    }

    /** Stores the batch by seq; 409 when it holds only points already stored. */
    private void points(HttpExchange exchange, Session session, JSONObject json) throws IOException, JSONException {
        JSONArray batch = json.optJSONArray("points");
        int added = 0;
        for (int i = 0; batch != null && i < batch.length(); i++) {
            JSONObject point = batch.getJSONObject(i);
            if (session.points.putIfAbsent(point.getInt("seq"), point) == null) added++;
        }
        if (json.has("metrics")) session.metrics = json.getJSONObject("metrics");
        if (added == 0 && batch != null && batch.length() > 0) {
            send(exchange, 409, new JSONObject().put("error", "duplicate points"));
        } else {
            send(exchange, 200, new JSONObject().put("accepted", added));
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String token = args.length > 1 ? args[1] : "dev-token";
        TrackingApiServer server = new TrackingApiServer(port, token).start();
        System.out.println("Tracking API stand-in at " + server.baseUrl() + PREFIX);
    }
}
