package app.valnovik.gps;

import java.util.Locale;

/**
 * Energy estimate for a recording from its metrics and the user's body profile.
 *
 * MET-style: the activity type and the average moving speed set the effort over
 * the moving time (1 MET = 1 kcal per kg per hour), climbing adds the work of
 * lifting the body, and the rest of the elapsed time counts at rest. Age, height
 * and gender, when given, scale the result by the resting rate they imply
 * (Mifflin-St Jeor) against that of a reference adult of the same weight.
 */
public final class CalorieEstimator {

    /** Body profile; only the weight is required. */
    public static final class Body {
        final double weightKg;
        final Integer age;
        final String gender;
        final Integer heightCm;

        public Body(double weightKg, Integer age, String gender, Integer heightCm) {
            this.weightKg = weightKg;
            this.age = age;
            this.gender = gender;
            this.heightCm = heightCm;
        }
    }

    private static final double REST_MET = 1.0;
    /** Muscle efficiency when lifting the body uphill. */
    private static final double CLIMB_EFFICIENCY = 0.2;
    private static final double JOULES_PER_KCAL = 4184;
    private static final int REFERENCE_AGE = 30;
    private static final int REFERENCE_HEIGHT_CM = 170;
    /** Halfway between Mifflin-St Jeor's male (+5) and female (-161) terms. */
    private static final double NEUTRAL_GENDER_OFFSET = -78;

    private CalorieEstimator() {}

    /** Whole kilocalories, or null without a body profile. */
    public static Integer estimate(String activityType, double distanceMeters, int elapsedSeconds,
                                   int movingSeconds, double elevationGainMeters, Body body) {
        if (body == null) return null;
        int moving = Math.max(0, Math.min(movingSeconds, elapsedSeconds));
        int resting = Math.max(0, elapsedSeconds - moving);
        double speed = moving > 0 ? Math.max(0, distanceMeters) / moving : 0;

        double kcal = activeMet(activityType, speed) * body.weightKg * moving / 3600.0
                + REST_MET * body.weightKg * resting / 3600.0
                + body.weightKg * 9.81 * Math.max(0, elevationGainMeters)
                        / CLIMB_EFFICIENCY / JOULES_PER_KCAL;
        return (int) Math.round(kcal * bodyFactor(body));
    }

    /** METs while moving at `speed` m/s; anything but walk, hike and ride counts as a run. */
    private static double activeMet(String activityType, double speed) {
        double perMinute = speed * 60; // m/min, as in the ACSM walking and running equations
        if ("walk".equals(activityType)) return (3.5 + 0.1 * perMinute) / 3.5;
        // Rough ground: hiking costs about a fifth more than walking at the same speed.
        if ("hike".equals(activityType)) return 1.2 * (3.5 + 0.1 * perMinute) / 3.5;
        if ("ride".equals(activityType)) {
            // Cycling effort grows with speed: about 4 MET at 12 km/h, 8 at 20, 12 at 28.
            return Math.max(3.5, 0.5 * speed * 3.6 - 2);
        }
        return (3.5 + 0.2 * perMinute) / 3.5;
    }

    /** Resting rate for this body over that of a reference adult of the same weight. */
    private static double bodyFactor(Body body) {
        Double offset = genderOffset(body.gender);
        double given = restingRate(body.weightKg,
                body.heightCm != null ? body.heightCm : REFERENCE_HEIGHT_CM,
                body.age != null ? body.age : REFERENCE_AGE,
                offset != null ? offset : NEUTRAL_GENDER_OFFSET);
        double reference = restingRate(body.weightKg, REFERENCE_HEIGHT_CM, REFERENCE_AGE,
                NEUTRAL_GENDER_OFFSET);
        return given > 0 && reference > 0 ? given / reference : 1;
    }

    /** Mifflin-St Jeor resting rate in kcal per day. */
    private static double restingRate(double weightKg, int heightCm, int age, double genderOffset) {
        return 10 * weightKg + 6.25 * heightCm - 5 * age + genderOffset;
    }

    private static Double genderOffset(String gender) {
        if (gender == null) return null;
        String g = gender.trim().toLowerCase(Locale.ROOT);
        if (g.equals("male") || g.equals("m")) return 5.0;
        if (g.equals("female") || g.equals("f")) return -161.0;
        return null;
    }
}
