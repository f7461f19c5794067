package app.valnovik.gps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalorieEstimatorTest {

    private static final CalorieEstimator.Body BODY = new CalorieEstimator.Body(70, null, null, null);

    private static int kcal(String type, double meters, int elapsed, int moving, double climb, CalorieEstimator.Body body) {
        return CalorieEstimator.estimate(type, meters, elapsed, moving, climb, body);
    }

    @Test
    public void noCaloriesWithoutABody() {
        assertNull(CalorieEstimator.estimate("run", 5000, 1800, 1800, 0, null));
    }

    @Test
    public void moreEffortBurnsMore() {
        int run = kcal("run", 5000, 1800, 1800, 0, BODY);
        // About 1 kcal per kg per km for a run.
        assertTrue(run > 300 && run < 420);
        assertTrue(kcal("run", 6000, 1800, 1800, 0, BODY) > run);
        assertTrue(kcal("run", 5000, 1800, 1800, 100, BODY) > run);
        assertTrue(kcal("run", 5000, 2400, 1800, 0, BODY) > run);
        assertTrue(kcal("walk", 5000, 1800, 1800, 0, BODY) < run);
        assertTrue(kcal("hike", 5000, 1800, 1800, 0, BODY) > kcal("walk", 5000, 1800, 1800, 0, BODY));
        assertTrue(kcal("ride", 10000, 1800, 1800, 0, BODY) > kcal("ride", 5000, 1800, 1800, 0, BODY));
        assertTrue(kcal("run", 5000, 1800, 1800, 0, new CalorieEstimator.Body(90, null, null, null)) > run);
        // Age, height and gender refine it: a young tall man burns more than an older short woman.
        assertTrue(kcal("run", 5000, 1800, 1800, 0, new CalorieEstimator.Body(70, 25, "male", 185))
            > kcal("run", 5000, 1800, 1800, 0, new CalorieEstimator.Body(70, 60, "female", 155)));
    }
}
