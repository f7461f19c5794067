package app.valnovik.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FusionEngineTest {

    private static final double METER = 1 / 111195.0;
    private static final long T0 = 1_800_000_000_000L;

    private static FusionEngine.Fused fix(FusionEngine engine, double northMeters, double accuracy, double speed, long t) {
        return engine.onGnss(35.7 + northMeters * METER, 51.4, null, accuracy, null, speed, 0.5, 0.0, T0 + t);
    }

    @Test
    public void inaccurateFixesWaitForTheTimeOverride() {
        FusionEngine engine = new FusionEngine("run", null);
        assertNull(fix(engine, 0, 40, 3, 0)); // too coarse to start from
        assertNull(fix(engine, 3, 40, 3, 20_000)); // 20 s is not yet past the start gate
        assertNotNull(fix(engine, 6, 40, 3, 20_001));
        for (long t = 1; t <= 15; t++) assertNull(fix(engine, 6 + 3 * t, 50, 3, 20_001 + t * 1000));
        assertNotNull(fix(engine, 54, 50, 3, 36_001)); // over 15 s without a good fix
    }

    @Test
    public void noDistanceAccruesAcrossAPause() {
        FusionEngine engine = new FusionEngine("run", null);
        long t = 0;
        for (int i = 0; i <= 10; i++, t += 1000) fix(engine, 3 * i, 5, 3, t);
        double before = engine.distanceMeters;
        assertEquals(30, before, 1.5);
        engine.setPaused(true);
        for (int i = 11; i <= 40; i++, t += 1000) assertNull(fix(engine, 3 * i, 5, 3, t));
        engine.setPaused(false);
        for (int i = 41; i <= 45; i++, t += 1000) fix(engine, 3 * i, 5, 3, t);
        assertEquals(before + 12, engine.distanceMeters, 1.5);
        assertEquals(14, engine.snapshot(t).movingSeconds);
    }

    @Test
    public void aStationaryUserAccruesNoDistance() {
        FusionEngine engine = new FusionEngine("walk", null);
        for (int i = 0; i < 60; i++) {
            long t = i * 1000L;
            for (int s = 0; s < 10; s++) engine.onAccel(0, 0.05 * (s % 2), 9.81, T0 + t + s * 100);
            // GPS noise: the fix wanders a few meters around the spot, with a noisy speed.
            fix(engine, (i % 3 - 1) * 4, 8, i % 2 == 0 ? 0.2 : 0.6, t + 999);
        }
        assertEquals(0, engine.distanceMeters, 0.5);
    }
}
