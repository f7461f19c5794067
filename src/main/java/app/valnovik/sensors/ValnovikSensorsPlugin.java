/*
 * Exposes the device's motion sensors to the web layer as a Capacitor plugin. load looks up the
 * default accelerometer, gyroscope, step counter and pressure sensor. startMotionTracking resets
 * the counters and registers this object for accelerometer and step-counter events. While the
 * tracking flag is set, onSensorChanged updates the last magnitude and session steps and emits
 * "motion" events. The getter methods read those fields, and stopMotionTracking and
 * handleOnDestroy unregister the listener.
 */
package app.valnovik.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ValnovikSensors")
public class ValnovikSensorsPlugin extends Plugin implements SensorEventListener {
  /**
   * Magnitudes are in m/s², so a still device reads about 9.8 from gravity alone. For example,
   * 11.0 counts as moving, 9.9 as idle (below 10.3) and 10.4 as unknown.
   */
  private static final float MOVING_THRESHOLD = 10.5f;
  private static final float IDLE_THRESHOLD = 9.8f;

  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor gyroscope;
  private Sensor stepCounter;
  private Sensor barometer;

  private float lastMagnitude = 0f;
  /**
   * -1 means no step-counter reading has arrived since tracking started.
   */
  private int baselineSteps = -1;
  private int sessionSteps = 0;
  private boolean tracking = false;

  @Override
  public void load() {
    sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager != null) {
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
      stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
      barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // A host that goes away without stopMotionTracking must not leave the sensors running.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }

  @PluginMethod
  public void getAvailableSensors(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("accelerometer", accelerometer != null);
    ret.put("gyroscope", gyroscope != null);
    ret.put("stepCounter", stepCounter != null);
    ret.put("barometer", barometer != null);
    call.resolve(ret);
  }

  @PluginMethod
  public void startMotionTracking(PluginCall call) {
    // Counters are reset on each start, so steps from an earlier run do not carry over.
    tracking = true;
    sessionSteps = 0;
    baselineSteps = -1;
    if (sensorManager != null) {
      if (accelerometer != null) {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
      }
      if (stepCounter != null) {
        sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void stopMotionTracking(PluginCall call) {
    tracking = false;
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
    call.resolve();
  }

  @PluginMethod
  public void getStepCount(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("steps", baselineSteps < 0 ? 0 : baselineSteps);
    ret.put("sessionSteps", sessionSteps);
    call.resolve(ret);
  }

  @PluginMethod
  public void getMotionState(PluginCall call) {
    JSObject ret = new JSObject();
    String state;
    if (lastMagnitude > MOVING_THRESHOLD) {
      state = "moving";
    } else if (lastMagnitude > 0 && lastMagnitude < IDLE_THRESHOLD + 0.5f) {
      state = "idle";
    } else {
      state = "unknown";
    }
    ret.put("state", state);
    ret.put("magnitude", lastMagnitude);
    call.resolve(ret);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Events that still arrive after stopMotionTracking are ignored.
    if (!tracking) return;

    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];
      lastMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

      JSObject data = new JSObject();
      data.put("x", x);
      data.put("y", y);
      data.put("z", z);
      data.put("magnitude", lastMagnitude);
      data.put("timestamp", System.currentTimeMillis());
      notifyListeners("motion", data);
    }

    if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
      // The step counter reports a running total since reboot. If the first event reads 5000, the
      // baseline is 5000 and the session count is 0; a later 5120 gives 120.
      int totalSteps = (int) event.values[0];
      if (baselineSteps < 0) baselineSteps = totalSteps;
      sessionSteps = totalSteps - baselineSteps;
    }
  }

  /**
   * Required by SensorEventListener; accuracy changes are not used.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
