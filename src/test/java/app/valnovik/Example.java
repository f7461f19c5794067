package app.valnovik;

import static app.valnovik.Host.GPS;
import static app.valnovik.Host.SENSORS;

import app.valnovik.server.TrackingApiServer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host app loads both plug-ins and drives every job from the web layer's side.
 * Run with README's start command; it prints each call, its answer and the events it got.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Host host = new Host();

    @Test
    public void run() throws Exception {
        // ── ValnovikGps ──
        call(GPS, "configure", "{apiBase: '" + host.server.baseUrl() + "', token: '" + Host.TOKEN + "'}");
        String sessionId = call(GPS, "startTracking", "{activityType: 'run', shareLive: false,"
            + " body: {weightKg: 72, age: 34, heightCm: 178, gender: 'male'},"
            + " goal: {kind: 'distance', target: 40}}").getString("sessionId");
        host.startService();
        // Twenty fixes a second apart heading north at 3 m/s, with strides and air pressure.
        for (int i = 0; i < 20; i++) {
            host.sensorEvent(host.pressure, 0, 1000f - i * 0.05f);
            host.run(1);
        }
        call(GPS, "getStatus", "{}");
        call(GPS, "pauseTracking", "{}");
        host.seconds(3);
        call(GPS, "resumeTracking", "{}");
        call(GPS, "setSharing", "{shareLive: true, visibility: 'public'}");
        host.seconds(1);
        call(GPS, "stopTracking", "{}");
        host.destroyService();
        System.out.println("update events: " + host.updates.size() + "; distance and calories along the way:");
        for (int i = 0; i < host.updates.size(); i += 5) {
            JSONObject m = host.updates.get(i).getJSONObject("metrics");
            System.out.printf("  #%d  %.1f m  %s kcal%n", i, m.optDouble("distanceMeters"), m.opt("caloriesKcal"));
        }
        System.out.println("goal alerts posted: " + host.goalAlerts());
        TrackingApiServer.Session held = host.server.session(sessionId);
        System.out.println("server: " + held.points.size() + " points, shareLive " + held.shareLive
            + " (" + held.visibility + "), activity " + held.activityId + ", metrics " + held.metrics);

        call(GPS, "getPendingSessions", "{}");
        call(GPS, "getCurrentPosition", "{}");
        String second = call(GPS, "startTracking", "{activityType: 'walk'}").getString("sessionId");
        host.startService();
        host.seconds(2);
        System.out.println("server holds the second recording: " + (host.server.session(second) != null));
        call(GPS, "discardTracking", "{}");
        host.destroyService();
        System.out.println("server drops it after discard: " + Host.eventually(() -> host.server.session(second) == null));
        call(GPS, "getStatus", "{}");

        // ── ValnovikSensors ──
        call(SENSORS, "getAvailableSensors", "{}");
        call(SENSORS, "startMotionTracking", "{}");
        host.sensorEvent(host.stepCounter, 0, 1200);
        host.sensorEvent(host.accelerometer, 0, 3, 4, 12);
        host.sensorEvent(host.stepCounter, 0, 1250);
        call(SENSORS, "getMotionState", "{}");
        call(SENSORS, "getStepCount", "{}");
        call(SENSORS, "stopMotionTracking", "{}");
        System.out.println("motion events: " + host.motions);
        host.close();
    }

    private JSObject call(String plugin, String method, String json) {
        PluginCall call = host.call(plugin, method, json);
        String answer = call.getErrorMessage() != null ? "rejected: " + call.getErrorMessage()
            : call.getResult().toString();
        System.out.println(plugin + "." + method + " " + json + " -> "
            + (answer.length() > 600 ? answer.substring(0, 600) + "…" : answer));
        return call.getResult();
    }
}
