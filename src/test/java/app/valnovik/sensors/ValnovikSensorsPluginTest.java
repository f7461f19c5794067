package app.valnovik.sensors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ValnovikSensorsPluginTest {

    private Bridge bridge;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        bridge = new Bridge(app);
        bridge.registerPlugin(ValnovikSensorsPlugin.class);
    }

    @Test
    public void getAvailableSensorsReportsWhatTheDeviceHas() {
        PluginCall call = bridge.call("ValnovikSensors", "getAvailableSensors", new JSObject());
        JSObject result = call.getResult();
        assertEquals(true, result.optBoolean("accelerometer"));
        assertEquals(false, result.optBoolean("stepCounter"));
    }
}
