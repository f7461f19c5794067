/*
 * Drives the sensors plug-in through the Host with sensor events made up by the test, then checks
 * what each call answers and which motion events reach the listener.
 */
package app.valnovik.sensors;

import static app.valnovik.Host.SENSORS;
import static org.junit.Assert.assertEquals;

import app.valnovik.Host;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a ValnovikSensors job, through the plug-in as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class ValnovikSensorsPluginTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private JSObject call(String method) {
        return host.call(SENSORS, method, "{}").getResult();
    }

    @Test
    public void getAvailableSensorsReportsWhatTheDeviceHas() {
        // Comparing toString also checks the key order and that the gyroscope reports false.
        assertEquals("{\"accelerometer\":true,\"gyroscope\":false,\"stepCounter\":true,\"barometer\":true}",
            call("getAvailableSensors").toString());
    }

    @Test
    public void motionEventsFlowOnlyWhileTracking() {
        // This event comes before tracking starts and the one after the stop comes too late, so
        // only the middle event may be emitted.
        host.sensorEvent(host.accelerometer, 0, 0, 0, 9.81f);
        call("startMotionTracking");
        host.sensorEvent(host.accelerometer, 0, 3, 4, 12);
        call("stopMotionTracking");
        host.sensorEvent(host.accelerometer, 0, 0, 0, 9.81f);
        assertEquals(1, host.motions.size());
        // The magnitude is the vector length, sqrt(3² + 4² + 12²) = sqrt(169) = 13.
        assertEquals(13, host.motions.get(0).optDouble("magnitude"), 1e-6);
    }

    @Test
    public void destroyingThePluginWhileTrackingReleasesTheSensors() {
        call("startMotionTracking");
        host.destroyPlugins();
        host.sensorEvent(host.accelerometer, 0, 0, 3, 4, 12);
        // After destroy the plug-in no longer listens, so an event sent while tracking was on
        // produces no motion event.
        assertEquals(0, host.motions.size());
    }

    @Test
    public void getStepCountCountsFromTheFirstEventOfATracking() {
        call("startMotionTracking");
        host.sensorEvent(host.stepCounter, 0, 1200);
        host.sensorEvent(host.stepCounter, 0, 1250);
        // steps is the raw counter, 1250 after the second event; sessionSteps is 1250 − 1200 = 50,
        // counted from the first event after the start.
        assertEquals("{\"steps\":1200,\"sessionSteps\":50}", call("getStepCount").toString());
        call("startMotionTracking");
        host.sensorEvent(host.stepCounter, 0, 1260);
        // Starting again resets the base, so 1260 becomes the new first event and the session
        // count is 0.
        assertEquals(0, call("getStepCount").optInt("sessionSteps"));
    }

    @Test
    public void getMotionStateFollowsTheLastAcceleration() {
        // Before any acceleration arrives, the state is unknown.
        assertEquals("unknown", call("getMotionState").getString("state"));
        call("startMotionTracking");
        host.sensorEvent(host.accelerometer, 0, 0, 0, 9.81f);
        // A magnitude of 9.81, gravity alone, reads as idle, while 13 reads as moving.
        assertEquals("idle", call("getMotionState").getString("state"));
        host.sensorEvent(host.accelerometer, 0, 3, 4, 12);
        assertEquals("moving", call("getMotionState").getString("state"));
    }
}
