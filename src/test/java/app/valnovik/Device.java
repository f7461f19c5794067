package app.valnovik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.valnovik.gps.LocationTrackingService;

import com.getcapacitor.PluginCall;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

/** The device under Robolectric as the host app would find it: grants, sensors, network, fixes. */
public final class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    public final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    public Device grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACTIVITY_RECOGNITION);
        return this;
    }

    public Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    /** A default network with (or without) internet. */
    public Device online(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (internet) {
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        return this;
    }

    /** WorkManager as the app's start-up makes it, with work-testing's driver. */
    public Device workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return this;
    }

    /** Starts the service from the intent the plug-in sent, as Android would. */
    public ServiceController<LocationTrackingService> startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);
    }

    /** A sensor event that happened agoMs before now. */
    public void sensorEvent(Sensor sensor, long agoMs, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setValues(values)
            .setTimestamp(SystemClock.elapsedRealtimeNanos() - agoMs * 1_000_000L).build());
    }

    /** Three running strides over the last second, as accelerometer swings. */
    public void strides(Sensor accelerometer) {
        float[] swing = {16, 16, 16, 4, 4, 4};
        for (int i = 0; i < 18; i++) sensorEvent(accelerometer, 1000 - i * 55L, 0, 0, swing[i % 6]);
    }

    /** A GPS fix now, then a second of the device's life. */
    public Location fix(double lat, double lon, float speed, float bearing, float accuracy) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        loc.setSpeed(speed);
        loc.setBearing(bearing);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(loc);
        seconds(1);
        return loc;
    }

    /** n seconds of the device's clock, each with real time for the service's upload thread. */
    public void seconds(int n) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            sleep(30);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the main looper and the plug-in's threads run until the call is answered. */
    public static PluginCall await(PluginCall call) {
        // Counted in sleeps: Robolectric's clock stands still while the threads run.
        for (int i = 0; i < 2000 && !call.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        if (!call.isDone()) throw new AssertionError("call not answered");
        return call;
    }
}
