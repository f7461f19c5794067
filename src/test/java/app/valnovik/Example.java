package app.valnovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Sensor;

import app.valnovik.gps.GoalAlert;
import app.valnovik.gps.LocationTrackingService;
import app.valnovik.gps.ValnovikGpsPlugin;
import app.valnovik.sensors.ValnovikSensorsPlugin;
import app.valnovik.server.TrackingApiServer;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: a host app that loads both plug-ins and drives every job from the web layer's side.
 * Run with README's start command; it prints each call, its answer and the events it got.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Device device = new Device();
    private final List<JSObject> updates = new ArrayList<>();
    private final List<JSObject> motions = new ArrayList<>();
    private Bridge bridge;

    @Test
    public void run() throws Exception {
        TrackingApiServer server = new TrackingApiServer(0, "example-token").start();
        device.grantAll().online(true).workManager();
        Sensor accel = device.addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor stepCounter = device.addSensor(Sensor.TYPE_STEP_COUNTER);
        Sensor pressure = device.addSensor(Sensor.TYPE_PRESSURE);

        bridge = new Bridge(device.app);
        bridge.registerPlugin(ValnovikGpsPlugin.class);
        bridge.registerPlugin(ValnovikSensorsPlugin.class);
        bridge.addListener("ValnovikGps", "update", updates::add);
        bridge.addListener("ValnovikSensors", "motion", motions::add);

        // ── ValnovikGps ──
        gps("configure", "{apiBase: '" + server.baseUrl() + "', token: 'example-token'}");
        String sessionId = gps("startTracking", "{activityType: 'run', shareLive: false,"
            + " body: {weightKg: 72, age: 34, heightCm: 178, gender: 'male'},"
            + " goal: {kind: 'distance', target: 40}}").getString("sessionId");
        ServiceController<LocationTrackingService> service = device.startService();
        // Twenty fixes a second apart heading north at 3 m/s, with strides and air pressure.
        double lat = 35.7;
        for (int i = 0; i < 20; i++) {
            device.strides(accel);
            device.sensorEvent(pressure, 0, 1000f - i * 0.01f);
            device.fix(lat + i * 3 / 111195.0, 51.4, 3f, 0f, 5f);
        }
        gps("getStatus", "{}");
        gps("pauseTracking", "{}");
        device.seconds(3);
        gps("resumeTracking", "{}");
        gps("setSharing", "{shareLive: true, visibility: 'public'}");
        device.seconds(1);
        gps("stopTracking", "{}");
        service.destroy();
        System.out.println("update events: " + updates.size() + ", distance/calories along the way:");
        for (int i = 0; i < updates.size(); i += 4) {
            JSONObject m = updates.get(i).getJSONObject("metrics");
            System.out.printf("  #%d  %.1f m  %s kcal%n", i, m.optDouble("distanceMeters"), m.opt("caloriesKcal"));
        }
        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        int alerts = 0;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (GoalAlert.CHANNEL_ID.equals(n.getChannelId())) alerts++;
        }
        System.out.println("goal alerts posted: " + alerts);
        TrackingApiServer.Session held = server.session(sessionId);
        System.out.println("server: " + held.points.size() + " points, shareLive " + held.shareLive
            + " (" + held.visibility + "), activity " + held.activityId + ", metrics " + held.metrics);

        gps("getPendingSessions", "{}");
        gps("getCurrentPosition", "{}");
        String second = gps("startTracking", "{activityType: 'walk'}").getString("sessionId");
        ServiceController<LocationTrackingService> again = device.startService();
        device.seconds(2);
        System.out.println("server holds the second recording: " + (server.session(second) != null));
        gps("discardTracking", "{}");
        again.destroy();
        Thread.sleep(500);
        System.out.println("server holds it after discard: " + (server.session(second) != null));
        gps("getStatus", "{}");

        // ── ValnovikSensors ──
        sensors("getAvailableSensors", "{}");
        sensors("startMotionTracking", "{}");
        device.sensorEvent(stepCounter, 0, 1200);
        device.sensorEvent(accel, 0, 3, 4, 12);
        device.sensorEvent(stepCounter, 0, 1250);
        sensors("getMotionState", "{}");
        sensors("getStepCount", "{}");
        sensors("stopMotionTracking", "{}");
        System.out.println("motion events: " + motions);

        bridge.destroy();
        server.stop();
    }

    private JSObject gps(String method, String json) throws Exception {
        return call("ValnovikGps", method, json);
    }

    private JSObject sensors(String method, String json) throws Exception {
        return call("ValnovikSensors", method, json);
    }

    private JSObject call(String plugin, String method, String json) throws Exception {
        PluginCall call = Device.await(bridge.call(plugin, method, new JSObject(json)));
        String answer = call.getErrorMessage() != null ? "rejected: " + call.getErrorMessage()
            : shorten(call.getResult().toString());
        System.out.println(plugin + "." + method + " " + json + " -> " + answer);
        return call.getResult();
    }

    private static String shorten(String text) {
        return text.length() > 600 ? text.substring(0, 600) + "…" : text;
    }
}
