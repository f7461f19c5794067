/*
 * Fuses step times, accelerometer magnitudes, compass heading, barometric pressure and GNSS fixes
 * into a four-element Kalman state (east, north, east velocity, north velocity) in a flat metric
 * frame. The frame is centred on the first accepted fix. onGnss drives predict and update, motion
 * classification, stationary anchoring, and stride and heading-offset calibration. Between fixes,
 * tick extends the track by dead reckoning from step rate and compass. Both paths end in
 * buildOutput and emit, which accumulate distance, moving time and maximum speed for snapshot. All
 * methods share one mutable state and caller-supplied millisecond timestamps, and tick yields
 * nothing until onGnss has initialized the filter.
 */
package app.valnovik.gps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sensor-fusion engine for workout tracking. It is fed one sensor event at a
 * time, so it can run live.
 *
 * It consumes step/accelerometer/sensor samples plus GNSS fixes, and produces a
 * fused position + the running metrics (distance / moving time / elevation /
 * speed / cadence). Pure-ish: no Android dependencies, caller supplies
 * timestamps.
 *
 * Notes:
 *  - PDR aligns step direction to travel direction with an adaptive heading
 *    offset calibrated against GNSS motion course.
 *  - GNSS dominates on overlapping motion and PDR carries only short outages.
 *  - Dead reckoning has no absolute reference, so it refuses to run for long
 *    without an accepted GNSS fix.
 */
public class FusionEngine {

    // ---------- activity profiles ----------
    private static final class Profile {
        /**
         * accelNoise is the process-noise acceleration standard deviation used by predict.
         * maxSpeed caps the filter speed, the PDR speed and the distance sanity check. maxAccuracy
         * rejects poorer fixes until the last good fix goes stale. movingSpeed is the minimum
         * filter speed for an output to count as moving. stationaryAccStd is the accelerometer
         * spread below which the device is judged still.
         */
        final double accelNoise, maxSpeed, maxAccuracy;
        final boolean usesSteps;
        final double defaultStepLength, stationaryAccStd, movingSpeed;

        Profile(double accelNoise, double maxSpeed, double maxAccuracy,
                boolean usesSteps, double defaultStepLength,
                double stationaryAccStd, double movingSpeed) {
            this.accelNoise = accelNoise;
            this.maxSpeed = maxSpeed;
            this.maxAccuracy = maxAccuracy;
            this.usesSteps = usesSteps;
            this.defaultStepLength = defaultStepLength;
            this.stationaryAccStd = stationaryAccStd;
            this.movingSpeed = movingSpeed;
        }
    }

    /**
     * A null or unrecognised activity falls through to the run profile, because equals on a
     * literal never throws for null. The arguments follow constructor order: accelNoise, maxSpeed,
     * maxAccuracy, usesSteps, defaultStepLength, stationaryAccStd, movingSpeed.
     */
    private static Profile profileFor(String activity) {
        if ("walk".equals(activity)) return new Profile(0.6, 3.5, 35, true, 0.72, 0.35, 0.3);
        if ("hike".equals(activity)) return new Profile(0.8, 3.0, 45, true, 0.65, 0.35, 0.25);
        if ("ride".equals(activity)) return new Profile(2.0, 25.0, 45, false, 0.0, 0.25, 0.8);
        return new Profile(1.2, 10.0, 35, true, 1.1, 0.45, 0.5); // run / other
    }

    // ---------- tunables ----------
    private static final double POSITION_GATE = 16.0;
    /**
     * Dead reckoning is measured from the last good fix. It may run for up to 120 s when a fresh
     * compass and a calibrated heading offset are available, and otherwise for only 20 s.
     */
    private static final long PDR_MAX_GAP_WITH_HEADING_MS = 120_000;
    private static final long PDR_MAX_GAP_NO_HEADING_MS = 20_000;
    /**
     * tick emits nothing until 2.5 s have passed without a good fix, so GNSS keeps the track while
     * fixes arrive.
     */
    private static final long PDR_START_GAP_MS = 2_500;
    /**
     * A fix rejected by the gate triggers re-initialization on the fourth consecutive rejection.
     * It also does so when more than 12 s have passed since the last good fix.
     */
    private static final int MAX_REJECT_STREAK = 4;
    private static final long REINIT_AFTER_MS = 12_000;
    /**
     * STILL classifications must persist for 2 s before the engine anchors, and leaving the anchor
     * takes 3 far fixes, or 5 when steps are available.
     */
    private static final long STILL_ENTER_MS = 2_000;
    private static final long STEP_EVIDENCE_MS = 2_500;
    private static final long STEP_IDLE_MS = 2_000;
    private static final int ESCAPE_FIXES = 3;
    private static final int ESCAPE_FIXES_ON_FOOT = 5;
    /**
     * The motion classes are ordered integers. MOVING also doubles as the count of consecutive
     * MOVING classifications needed to leave stationary mode.
     */
    private static final int MOVING = 2;
    private static final int STILL = 1, UNSURE = 0, MOVING_STRONG = 3;
    /**
     * Only accelerometer samples from the last 1.5 s take part in the stillness variance test.
     */
    private static final long ACC_WINDOW_MS = 1_500;

    // ---------- public output types ----------
    public static final class Fused {
        /**
         * speed is the filter velocity magnitude in m/s and accuracy is a 1-sigma horizontal
         * radius in metres. heading stays null until the filter speed has exceeded 0.5 m/s at
         * least once.
         */
        public double latitude, longitude, accuracy, speed;
        public Double altitude, heading;
        public long timestamp;
        public String source;   // "fused" | "pdr"
        public boolean moving;
    }

    public static final class Snapshot {
        public double distanceMeters, elevationGainMeters, speedMps, maxSpeedMps;
        public int steps, movingSeconds;
        /**
         * These fields are null when the metric is unavailable, for example cadence with no recent
         * steps, or stride on a ride profile.
         */
        public Double cadenceSpm, altitude, gpsAccuracy, strideLengthM;
        public String source;
        public boolean moving;
    }

    /** Accelerometer-based step detector (adaptive threshold + debounce). */
    public static final class StepDetector {
        /**
         * Running uses a larger rise above the baseline (1.6 versus 0.9 m/s²) before a peak
         * counts.
         */
        private final double threshold;
        /**
         * Both filters start at standard gravity, so a phone at rest does not look like a spike on
         * the first samples.
         */
        private double filtered = 9.80665;
        private double baseline = 9.80665;
        private boolean above = false;
        private long lastStepAt = 0;

        public StepDetector(String activity) {
            this.threshold = "run".equals(activity) ? 1.6 : 0.9;
        }

        /** Feed one accelerometer sample. Returns true when a step is detected. */
        public boolean push(double ax, double ay, double az, long timeMs) {
            // filtered is a fast low-pass of the magnitude with weight 0.25, and baseline tracks
            // filtered far more slowly with weight 0.02. A step is one rise above baseline plus
            // threshold followed by a fall back below baseline.
            double mag = Math.sqrt(ax * ax + ay * ay + az * az);
            filtered += (mag - filtered) * 0.25;
            baseline += (filtered - baseline) * 0.02;
            if (!above && filtered > baseline + threshold) {
                above = true;
                return false;
            }
            if (above && filtered < baseline) {
                above = false;
                // Steps less than 250 ms apart are dropped, which limits detection to 4 steps per
                // second.
                if (timeMs - lastStepAt >= 250) {
                    lastStepAt = timeMs;
                    return true;
                }
            }
            return false;
        }
    }

    // ---------- Kalman state ----------
    private final Profile p;
    /**
     * stepLength starts from the override or the profile default and is later blended toward
     * GNSS-measured stride by calibrateStride.
     */
    private double stepLength;
    /**
     * lat0 and lon0 are the frame origin, and mPerLat and mPerLon convert degree differences into
     * north and east metres.
     */
    private double lat0, lon0, mPerLat, mPerLon;
    /**
     * x holds the state as east metres, north metres, east m/s and north m/s.
     */
    private double[] x = new double[4];
    /**
     * The huge initial variance is replaced by initialize before any update uses it.
     */
    private double[][] P = diag(10000, 10000, 100, 100);
    /**
     * tState is the timestamp the state was last propagated to, and predict measures dt from it.
     */
    private long tState = 0;
    private boolean initialized = false;
    /**
     * Zero means no fix has been seen yet. The 20 s sustained-acceptance window is counted from
     * this value.
     */
    private long firstFixSeenAt = 0;
    /**
     * lastGoodAt is refreshed by accepted fixes, by fixes absorbed while stationary and by
     * initialize. It governs PDR gaps, staleness and re-initialization.
     */
    private long lastGoodAt = 0;
    /**
     * lastGoodAccuracy also records the accuracy of rejected and paused fixes, so the readout
     * shows the current GNSS quality.
     */
    private Double lastGoodAccuracy = null;
    private int rejectStreak = 0;

    private boolean paused = false;
    /**
     * The newest 64 step timestamps, in arrival order. recentSteps and pdrSpeed rely on that
     * order.
     */
    private final ArrayDeque<Long> stepTimes = new ArrayDeque<>();
    /**
     * Distance and steps accumulated toward the next stride-length estimate. They are reset
     * whenever the evidence is broken.
     */
    private double calibDist = 0;
    private int calibSteps = 0;
    /**
     * Steps counted since the last good fix, consumed by calibrateStride.
     */
    private int stepsSinceLastGnss = 0;

    /**
     * azimuth is the smoothed compass bearing in [0, 360) degrees, and azimuthAt is the time of
     * its last sample.
     */
    private Double azimuth = null;
    private long azimuthAt = 0;
    /**
     * headingOffset is added to azimuth to get the direction of travel. It is learned from GNSS
     * bearings by calibrateHeadingOffset.
     */
    private Double headingOffset = null;
    private Double lastHeading = null;

    private final ArrayDeque<double[]> accWindow = new ArrayDeque<>(); // {ts, mag}
    private boolean stationary = false;
    /**
     * A value of -1 means no STILL run is being timed. Otherwise it holds the start time of the
     * current run of STILL classifications.
     */
    private long stillSince = -1;
    private int movingStreak = 0;
    private int escapeStreak = 0;
    /**
     * The east and north position held while stationary. Fixes near it are absorbed instead of
     * moving the track.
     */
    private double anchorE = 0, anchorN = 0;

    /**
     * baroOffset maps pressure altitude onto the GNSS altitude scale, and elevRef is the reference
     * level for the elevation-gain hysteresis.
     */
    private Double baroAlt = null;
    private long baroAt = 0;
    private Double baroOffset = null;
    private Double gnssAlt = null;
    private Double elevRef = null;

    private Fused lastOut = null;
    /**
     * speedEma is an exponential average of output speed. It feeds the displayed speed and
     * maxSpeedMps.
     */
    private double speedEma = 0;
    public double distanceMeters = 0;
    public double elevationGainMeters = 0;
    public int steps = 0;
    public double maxSpeedMps = 0;
    private long movingMs = 0;

    /**
     * Each flag turns true on the first event of its kind and never resets.
     */
    public boolean hasStepDetector;
    public boolean hasAccelerometer;
    public boolean hasBarometer;
    public boolean hasHeading;

    public FusionEngine(String activity, Double stepLengthOverride) {
        this.p = profileFor(activity);
        // For ride the profile default is 0, but ride never uses step-based speed.
        this.stepLength = stepLengthOverride != null ? stepLengthOverride : p.defaultStepLength;
    }

    public boolean usesSteps() { return p.usesSteps; }

    // ---------------- pause / resume ----------------
    public void setPaused(boolean next) {
        // Repeating the current state does nothing, so repeated calls cannot reset the filter.
        if (paused == next) return;
        paused = next;
        if (!next) { // resume: re-acquire from the next fix
            // Clearing initialized sends the next fix through the initial accuracy gate. hasFrame
            // is kept, so the local frame origin survives the pause.
            initialized = false;
            // With lastOut cleared, emit has no previous point, so the distance covered while
            // paused is never counted.
            lastOut = null;
            rejectStreak = 0;
        }
    }

    // ---------------- sensor intake ----------------
    public void onStep(long timeMs) {
        // Step times are recorded even while paused, so cadence and motion classification have
        // evidence right after resume. Only the counters skip paused steps.
        hasStepDetector = true;
        Long prev = stepTimes.peekLast();
        if (prev != null && timeMs - prev < 180) return; // debounce duplicate step events
        stepTimes.addLast(timeMs);
        while (stepTimes.size() > 64) stepTimes.removeFirst();
        if (paused) return;
        steps++;
        stepsSinceLastGnss++;
    }

    public void onAccel(double ax, double ay, double az, long timeMs) {
        hasAccelerometer = true;
        accWindow.addLast(new double[]{timeMs, Math.sqrt(ax * ax + ay * ay + az * az)});
        // Eviction is measured from the newest sample and assumes timestamps arrive in
        // non-decreasing order.
        while (!accWindow.isEmpty() && timeMs - accWindow.peekFirst()[0] > ACC_WINDOW_MS) {
            accWindow.removeFirst();
        }
    }

    public void onHeading(double degrees, long timeMs) {
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) return;
        hasHeading = true;
        // Samples within 2 s are blended toward the new reading along the shortest arc, using a
        // 500 ms time constant. For example, a 100 ms gap gives a = 1 - e^-0.2 ≈ 0.18. After a
        // longer gap the reading is taken as-is.
        if (azimuth != null && timeMs - azimuthAt <= 2000) {
            double tau = 500.0;
            double a = 1 - Math.exp(-(timeMs - azimuthAt) / tau);
            azimuth = lerpAngle(azimuth, degrees, a);
        } else {
            azimuth = wrap360(degrees);
        }
        azimuthAt = timeMs;
    }

    public void onPressure(double hPa, long timeMs) {
        // The range check also rejects NaN, because every comparison with NaN is false.
        if (!(hPa > 300 && hPa < 1100)) return;
        hasBarometer = true;
        // This is the standard-atmosphere formula with sea-level pressure 1013.25 hPa. For
        // example, 900 hPa gives about 989 m.
        double alt = 44330 * (1 - Math.pow(hPa / 1013.25, 0.1903));
        // Readings are smoothed with a 2 s time constant while samples are at most 5 s apart.
        // After a longer gap the new altitude is taken directly.
        if (baroAlt != null && timeMs - baroAt <= 5000) {
            double a = 1 - Math.exp(-(timeMs - baroAt) / 2000.0);
            baroAlt = baroAlt + a * (alt - baroAlt);
        } else {
            baroAlt = alt;
        }
        baroAt = timeMs;
        // Pressure keeps being smoothed while paused, but no elevation gain is counted.
        if (paused) return;
        trackElevation(baroAlt, 1.5);
    }

    /**
     * Feed one GNSS fix. Returns the (possibly re-initialized) output if it was
     * a usable position, else null. Motion + metrics already updated internally.
     */
    public Fused onGnss(double lat, double lon, Double alt, Double accuracy, Double altAccuracy,
                        Double speed, Double speedAccuracy, Double bearing, long timeMs) {
        // A missing horizontal accuracy is treated as 30 m. The raw nullable value is still what
        // gets stored in lastGoodAccuracy.
        double acc = (accuracy == null) ? 30 : accuracy;
        if (firstFixSeenAt == 0) firstFixSeenAt = timeMs;
        // Altitude is handled before the pause check, so the barometer offset and GNSS altitude
        // stay current through a pause.
        handleGnssAltitude(alt, accuracy, altAccuracy);

        if (paused) {
            lastGoodAccuracy = accuracy;
            return null;
        }

        if (!initialized) {
            // The first fix must be at most 25 m accurate. Once 20 s have passed since the first
            // fix, up to 60 m is allowed. For example, a 40 m fix is rejected at 10 s but accepted
            // at 25 s.
            boolean sustained = timeMs - firstFixSeenAt > 20_000;
            if (acc > 25 && !(sustained && acc <= 60)) return null; // outlier gate
            initialize(lat, lon, acc, speed, bearing, timeMs);
            // The output is not marked moving, so emit adds no distance for the jump to a new
            // start position.
            return emit(buildOutput(timeMs, "fused", false));
        }
        // Fixes at or before the state time are dropped, since predict cannot move the state
        // backwards.
        if (timeMs <= tState) return null;

        // After 15 s without a good fix, fixes worse than the profile's maxAccuracy are allowed
        // through again, so a long degraded stretch is not ignored forever.
        boolean staleOverride = timeMs - lastGoodAt > 15_000;
        if (acc > p.maxAccuracy && !staleOverride) {
            lastGoodAccuracy = accuracy;
            return null;
        }

        // Prediction runs before the motion check, so the stationary branch zeroes velocity at the
        // fix time.
        predict(timeMs);
        double[] en = toEN(lat, lon);
        updateMotionState(timeMs, speed, acc, en);

        // While stationary the fix itself is not fused. Velocity is pinned to zero and the
        // position snaps back to the anchor, yet the fix still counts as good for staleness and
        // dead reckoning.
        if (stationary) {
            zeroVelocityUpdate();
            x = new double[]{anchorE, anchorN, 0, 0};
            rejectStreak = 0;
            lastGoodAt = timeMs;
            lastGoodAccuracy = accuracy;
            stepsSinceLastGnss = 0;
            return null;
        }

        // The position sigma is floored at 2.5 m, so an optimistic reported accuracy cannot make
        // the filter overconfident.
        double posSigma = Math.max(acc, 2.5);
        double[][] H = {{1, 0, 0, 0}, {0, 1, 0, 0}};
        double pv = posSigma * posSigma;
        // POSITION_GATE bounds the squared Mahalanobis distance of the 2-D residual. A value of 16
        // corresponds to 4 combined standard deviations.
        boolean accepted = update(en, H, diag(pv, pv), POSITION_GATE);
        if (!accepted) {
            rejectStreak++;
            // A run of rejections, or too long without a good fix, means the filter has diverged.
            // It is then restarted on this fix instead of waiting for fixes to agree with it.
            if (rejectStreak >= MAX_REJECT_STREAK || timeMs - lastGoodAt > REINIT_AFTER_MS) {
                initialize(lat, lon, acc, speed, bearing, timeMs);
                return emit(buildOutput(timeMs, "fused", false));
            }
            lastGoodAccuracy = accuracy;
            return null;
        }
        rejectStreak = 0;

        // GNSS velocity is fused only at 1 m/s and above. Its sigma defaults to 0.5 m/s and is
        // floored at 0.3.
        if (speed != null && bearing != null && speed >= 1.0) {
            double br = Math.toRadians(bearing);
            double velSigma = Math.max((speedAccuracy == null) ? 0.5 : speedAccuracy, 0.3);
            // The bearing is measured clockwise from north, so east is speed times sine and north
            // is speed times cosine.
            double[] z = {speed * Math.sin(br), speed * Math.cos(br)};
            double[][] Hv = {{0, 0, 1, 0}, {0, 0, 0, 1}};
            double vv = velSigma * velSigma;
            update(z, Hv, diag(vv, vv), null);
            calibrateHeadingOffset(bearing, timeMs, speed);
        }

        double pdr = pdrSpeed(timeMs);
        // Step-derived speed corrects only the speed magnitude along the current direction, with
        // sigma 0.2 + 0.25·pdr; at 2 m/s that is 0.7 m/s. It is skipped below 0.3 m/s, where the
        // direction is undefined.
        if (p.usesSteps && pdr > 0 && Math.hypot(x[2], x[3]) > 0.3) {
            double s = 0.2 + 0.25 * pdr;
            updateNonLinearSpeed(pdr, s * s);
        }

        // While STILL evidence is being timed but the engine is not yet stationary, velocity is
        // pulled to zero and the output is not marked moving.
        boolean still = stillSince >= 0;
        if (still) zeroVelocityUpdate();
        clampSpeed();
        // Calibration runs before emit, so it measures distance from the previous output to the
        // newly updated state.
        if (!still) calibrateStride(acc);

        lastGoodAt = timeMs;
        lastGoodAccuracy = accuracy;
        stepsSinceLastGnss = 0;

        return emit(buildOutput(timeMs, "fused", !still));
    }

    /**
     * Advance dead reckoning to `nowMs` so movement is emitted between sparse
     * GNSS fixes. Call at a trackpoint cadence.
     */
    public Fused tick(long nowMs) {
        // Ride profiles and stationary foot profiles without fresh steps return null, so tick only
        // ever produces pedestrian dead reckoning.
        if (!initialized || paused || !hasFrame) return null;
        if (stationary) {
            // At least two steps within 2.5 s take the engine out of stationary, with a 30 m
            // position sigma.
            if (!p.usesSteps || recentSteps(nowMs) < 2) return null;
            exitStationary(30);
        }
        long sinceGood = nowMs - lastGoodAt;
        if (sinceGood < PDR_START_GAP_MS) return null;
        if (!p.usesSteps) return null;

        double pdr = pdrSpeed(nowMs);
        // The heading counts as fresh only if the compass is under 1.5 s old and an offset has
        // already been learned from GNSS.
        boolean headingFresh = azimuth != null && nowMs - azimuthAt < 1500 && headingOffset != null;
        long maxGap = headingFresh ? PDR_MAX_GAP_WITH_HEADING_MS : PDR_MAX_GAP_NO_HEADING_MS;
        if (sinceGood > maxGap) return null;

        predict(nowMs);
        // With no step speed, velocity is pulled to zero and nothing is emitted, so the position
        // stops drifting.
        if (pdr <= 0) {
            zeroVelocityUpdate();
            return null;
        }

        if (headingFresh) {
            // The travel direction is the compass bearing plus the learned offset. The step speed
            // is resolved into east and north velocity with sigma 0.3 + 0.4·pdr.
            double dir = wrap360(azimuth + headingOffset);
            double br = Math.toRadians(dir);
            double s = 0.3 + 0.4 * pdr;
            double[] z = {Math.sin(br) * pdr, Math.cos(br) * pdr};
            double[][] Hv = {{0, 0, 1, 0}, {0, 0, 0, 1}};
            double vv = s * s;
            update(z, Hv, diag(vv, vv), null);
        } else {
            // Without a usable heading only the speed magnitude is corrected, which needs an
            // existing direction above 0.3 m/s.
            if (Math.hypot(x[2], x[3]) < 0.3) return null;
            double s = 0.2 + 0.3 * pdr;
            updateNonLinearSpeed(pdr, s * s);
        }
        clampSpeed();
        return emit(buildOutput(nowMs, "pdr", true));
    }

    /** Current running metrics for the live readout. */
    public Snapshot snapshot(long nowMs) {
        // Speed reads zero unless the last output was moving. The source falls back to none when
        // that output is older than 5 s.
        Snapshot s = new Snapshot();
        boolean moving = lastOut != null && lastOut.moving;
        s.distanceMeters = distanceMeters;
        s.movingSeconds = (int) Math.round(movingMs / 1000.0);
        s.elevationGainMeters = elevationGainMeters;
        s.steps = steps;
        s.maxSpeedMps = maxSpeedMps;
        s.speedMps = moving ? speedEma : 0;
        s.cadenceSpm = cadenceSpm(nowMs);
        // Stride length is reported only after more than 20 steps, so early values from the
        // default are not shown.
        s.strideLengthM = (p.usesSteps && steps > 20) ? stepLength : null;
        s.altitude = currentAltitude();
        s.gpsAccuracy = lastGoodAccuracy;
        s.source = (lastOut != null && nowMs - lastOut.timestamp < 5000) ? lastOut.source : "none";
        s.moving = moving;
        return s;
    }

    // ---------------- Kalman internals ----------------
    private boolean hasFrame = false;

    /**
     * The frame is fixed once by the first initialization (hasFrame) and reused by every
     * re-initialization. It uses a spherical radius of 6371000 m, so one degree of latitude is
     * 111194.93 m, and longitude is scaled by the cosine of the origin latitude.
     */
    private void initialize(double lat, double lon, double acc, Double speed, Double bearing, long t) {
        if (!hasFrame) {
            lat0 = lat; lon0 = lon;
            mPerLat = 111194.92664455874;
            mPerLon = 111194.92664455874 * Math.cos(Math.toRadians(lat));
            hasFrame = true;
        }
        double[] en = toEN(lat, lon);
        double vE = 0, vN = 0;
        if (speed != null && bearing != null && speed >= 1.0) {
            double br = Math.toRadians(bearing);
            vE = speed * Math.sin(br);
            vN = speed * Math.cos(br);
        }
        // Despite its name, posVar is a standard deviation, floored at 3 m. Initial velocity
        // variance is 4, a sigma of 2 m/s.
        double posVar = Math.max(acc, 3.0);
        x = new double[]{en[0], en[1], vE, vN};
        P = diag(posVar * posVar, posVar * posVar, 4, 4);
        tState = t;
        initialized = true;
        rejectStreak = 0;
        lastGoodAt = t;
        lastGoodAccuracy = acc;
        stepsSinceLastGnss = 0;
    }

    private void predict(long t) {
        // This is a constant-velocity model. dt is capped at 10 s, so any gap propagates and adds
        // noise for at most 10 s.
        double dt = (t - tState) / 1000.0;
        if (dt <= 0) return;
        if (dt > 10) dt = 10;
        double[][] F = {
                {1, 0, dt, 0},
                {0, 1, 0, dt},
                {0, 0, 1, 0},
                {0, 0, 0, 1},
        };
        // This is white-acceleration process noise. For example, with dt = 1 s and the walk
        // profile (q = 0.36), qpp = 0.09, qpv = 0.18 and qvv = 0.36.
        double q = p.accelNoise * p.accelNoise;
        double dt2 = dt * dt;
        double qpp = (dt2 * dt2) / 4.0 * q;
        double qpv = (dt2 * dt) / 2.0 * q;
        double qvv = dt2 * q;
        double[][] Q = {
                {qpp, 0, qpv, 0},
                {0, qpp, 0, qpv},
                {qpv, 0, qvv, 0},
                {0, qpv, 0, qvv},
        };
        x = new double[]{
                x[0] + x[2] * dt,
                x[1] + x[3] * dt,
                x[2],
                x[3],
        };
        // P becomes F·P·Fᵀ + Q, and tState moves forward only when dt is positive.
        P = add(mul(mul(F, P), transpose(F)), Q);
        tState = t;
    }

    /** Joseph-form update; optional Mahalanobis gate. Returns false if gated out. */
    private boolean update(double[] z, double[][] H, double[][] R, Double gate) {
        // The innovation is the measurement minus H·x. S is H·P·Hᵀ + R, and K is P·Hᵀ·S⁻¹.
        int m = z.length;
        double[] nu = new double[m];
        for (int i = 0; i < m; i++) {
            double pred = 0;
            for (int j = 0; j < 4; j++) pred += H[i][j] * x[j];
            nu[i] = z[i] - pred;
        }
        double[][] Ht = transpose(H);
        double[][] PHt = mul(P, Ht);
        double[][] S = add(mul(H, PHt), R);
        double[][] SInv = invSmall(S);
        // A singular S is reported as rejection, and the state is left unchanged.
        if (SInv == null) return false;
        if (gate != null) {
            // The gate compares the squared Mahalanobis distance νᵀS⁻¹ν with the threshold before
            // any state change.
            double d2 = quadForm(nu, SInv);
            if (d2 > gate) return false;
        }
        double[][] K = mul(PHt, SInv);
        for (int j = 0; j < 4; j++) {
            double delta = 0;
            for (int i = 0; i < m; i++) delta += K[j][i] * nu[i];
            x[j] += delta;
        }
        double[][] I = identity(4);
        double[][] IKH = sub(I, mul(K, H));
        // The covariance update (I−KH)P(I−KH)ᵀ + KRKᵀ stays symmetric and positive even with
        // rounding.
        P = add(mul(mul(IKH, P), transpose(IKH)), mul(mul(K, R), transpose(K)));
        return true;
    }

    private void updateNonLinearSpeed(double speed, double variance) {
        // The speed measurement is linearised around the current velocity. H is the unit vector of
        // that velocity, so for velocity (3, 4) H = (0, 0, 0.6, 0.8) and the predicted speed is 5.
        double v = Math.hypot(x[2], x[3]);
        if (v < 0.001) return;
        double[] z = {speed};
        double[][] H = {{0, 0, x[2] / v, x[3] / v}};
        double[][] R = {{variance}};
        update(z, H, R, null);
    }

    private void zeroVelocityUpdate() {
        double[] z = {0, 0};
        double[][] H = {{0, 0, 1, 0}, {0, 0, 0, 1}};
        // A variance of 0.0025 means a zero-velocity sigma of 0.05 m/s, which pulls velocity
        // almost fully to rest.
        update(z, H, diag(0.0025, 0.0025), null);
    }

    private void clampSpeed() {
        double v = Math.hypot(x[2], x[3]);
        // The cap is 1.2 times the profile maximum, 4.2 m/s for walk. Scaling both components
        // keeps the direction.
        double cap = p.maxSpeed * 1.2;
        if (v > cap) {
            x[2] *= cap / v;
            x[3] *= cap / v;
        }
    }

    // ---------------- motion state ----------------
    private boolean hasStepSource() { return p.usesSteps && (hasStepDetector || hasAccelerometer); }

    private int classifyMotion(long t, Double speed) {
        // A non-finite speed is treated as absent. hasStepSource is true only for step profiles
        // with a step detector or an accelerometer.
        if (speed != null && (Double.isNaN(speed) || Double.isInfinite(speed))) speed = null;
        boolean sources = hasStepSource();
        if (sources) {
            int steps = recentSteps(t);
            // With step sources, two recent steps are the strongest evidence of movement.
            // Stillness needs zero recent steps and, if speed is known, a speed under 1 m/s.
            if (steps >= 2) return MOVING_STRONG;
            if (speed != null && speed >= 1.5) return MOVING;
            if (steps == 0 && (speed == null || speed < 1.0)) return STILL;
            return UNSURE;
        }
        // Speed thresholds for foot profiles are below 0.5 still, from 0.9 moving and from 1.8
        // strong. For rides they are below 0.8, from 1.5 and from 3.0.
        double stillBelow = p.usesSteps ? 0.5 : 0.8;
        double movingAbove = p.usesSteps ? 0.9 : 1.5;
        if (speed != null) {
            if (speed >= 2 * movingAbove) return MOVING_STRONG;
            if (speed >= movingAbove) return MOVING;
            if (speed < stillBelow) return STILL;
            return UNSURE;
        }
        // The variance test is reached only without a step source and without speed. It needs at
        // least 10 samples, and a population standard deviation of the magnitudes below the
        // profile limit counts as still.
        if (hasAccelerometer && accWindow.size() >= 10) {
            double mean = 0;
            for (double[] e : accWindow) mean += e[1];
            mean /= accWindow.size();
            double var = 0;
            for (double[] e : accWindow) var += (e[1] - mean) * (e[1] - mean);
            double std = Math.sqrt(var / accWindow.size());
            if (std < p.stationaryAccStd) return STILL;
        }
        return UNSURE;
    }

    private void updateMotionState(long t, Double speed, double acc, double[] en) {
        int motion = classifyMotion(t, speed);
        // UNSURE neither starts nor resets the still timer. Any moving class cancels it.
        if (!stationary) {
            if (motion == STILL) {
                if (stillSince < 0) stillSince = t;
            } else if (motion != UNSURE) {
                stillSince = -1;
            }
            if (stillSince >= 0 && t - stillSince >= STILL_ENTER_MS) enterStationary();
            return;
        }
        // Only consecutive MOVING classifications build movingStreak. MOVING_STRONG exits
        // stationary directly.
        movingStreak = (motion == MOVING) ? movingStreak + 1 : 0;
        double dist = Math.hypot(en[0] - anchorE, en[1] - anchorN);
        boolean sources = hasStepSource();
        // The escape radius for foot profiles with step sources is max(30, 3·acc); for example 15
        // m accuracy gives 45 m. Only fixes at most 20 m accurate count toward the streak.
        double escapeRadius = sources ? Math.max(30, acc * 3) : Math.max(20, acc * 2.5);
        int needed = sources ? ESCAPE_FIXES_ON_FOOT : ESCAPE_FIXES;
        escapeStreak = (acc <= 20 && dist > escapeRadius) ? escapeStreak + 1 : 0;
        if (motion == MOVING_STRONG || movingStreak >= MOVING || escapeStreak >= needed) {
            exitStationary(acc);
        }
    }

    private void enterStationary() {
        stationary = true;
        // The anchor is the current filter position. Stride calibration restarts, since stationary
        // time must not enter the distance per step.
        anchorE = x[0];
        anchorN = x[1];
        x[2] = 0;
        x[3] = 0;
        stillSince = -1;
        movingStreak = 0;
        escapeStreak = 0;
        calibDist = 0;
        calibSteps = 0;
    }

    private void exitStationary(double acc) {
        stationary = false;
        stillSince = -1;
        movingStreak = 0;
        escapeStreak = 0;
        // The position variance becomes the larger of the current values and acc². Velocity
        // variance resets to 4 and all cross-covariance is dropped.
        double var = Math.max(Math.max(P[0][0], P[1][1]), acc * acc);
        P = diag(var, var, 4, 4);
    }

    // ---------------- step / cadence / stride ----------------
    private int recentSteps(long t) {
        // The scan walks from the newest step and stops at the first one older than 2.5 s, which
        // relies on timestamps being appended in order.
        int n = 0;
        Iterator<Long> it = stepTimes.descendingIterator();
        while (it.hasNext()) {
            if (t - it.next() <= STEP_EVIDENCE_MS) n++;
            else break;
        }
        return n;
    }

    private List<Long> stepsWithin(long t, long windowMs) {
        List<Long> out = new ArrayList<>();
        for (long ts : stepTimes) if (t - ts <= windowMs) out.add(ts);
        return out;
    }

    private double pdrSpeed(long t) {
        // The rate is (n−1) over the span of steps in the last 4 s. For example, 5 steps across 2
        // s give 2 steps/s, times 0.72 m, which is 1.44 m/s, capped at maxSpeed.
        if (!p.usesSteps || stepTimes.size() < 3) return 0;
        Long latest = stepTimes.peekLast();
        if (latest == null || t - latest > STEP_IDLE_MS) return 0;
        List<Long> win = stepsWithin(t, 4000);
        if (win.size() < 3) return 0;
        double spanS = (win.get(win.size() - 1) - win.get(0)) / 1000.0;
        if (spanS <= 0) return 0;
        double rate = (win.size() - 1) / spanS;
        return Math.min(stepLength * rate, p.maxSpeed);
    }

    private Double cadenceSpm(long t) {
        if (!p.usesSteps) return null;
        List<Long> win = stepsWithin(t, 15_000);
        // The window is 15 s, needs at least 4 steps, and requires the last step within 2 s. For
        // example, 21 steps across 10 s give 120 spm.
        if (win.size() < 4 || t - win.get(win.size() - 1) > STEP_IDLE_MS) return null;
        double spanS = (win.get(win.size() - 1) - win.get(0)) / 1000.0;
        return spanS > 0 ? ((win.size() - 1) / spanS) * 60 : null;
    }

    private void calibrateStride(double acc) {
        // Only the step-detector flag qualifies, not the accelerometer alone. Calibration resets
        // when accuracy is worse than 12 m or the previous output was not fused.
        if (!p.usesSteps || !hasStepDetector) return;
        if (acc > 12 || lastOut == null || !"fused".equals(lastOut.source)) {
            calibDist = 0;
            calibSteps = 0;
            return;
        }
        double[] ll = toLatLon(x[0], x[1]);
        calibDist += haversine(lastOut.latitude, lastOut.longitude, ll[0], ll[1]);
        calibSteps += stepsSinceLastGnss;
        // Every 30 steps the average stride is taken if it lies strictly between 0.3 and 2.2 m,
        // then blended 30%. For example, 0.72 current and 0.80 measured give 0.744.
        if (calibSteps >= 30) {
            double est = calibDist / calibSteps;
            if (est > 0.3 && est < 2.2) stepLength = stepLength * 0.7 + est * 0.3;
            calibDist = 0;
            calibSteps = 0;
        }
    }

    private void calibrateHeadingOffset(double gnssBearing, long t, double gnssSpeed) {
        // Only a compass reading at most 1 s old and a GNSS speed of at least 1.5 m/s are used.
        // The first offset is taken directly, and later ones are blended 10% along the shortest
        // arc. For example, bearing 90 with azimuth 80 gives 10.
        if (azimuth == null || t - azimuthAt > 1000 || gnssSpeed < 1.5) return;
        double offset = wrap180(gnssBearing - azimuth);
        headingOffset = (headingOffset == null) ? wrap360(offset)
                : lerpAngle(headingOffset, offset, 0.1);
    }

    // ---------------- altitude ----------------
    private void handleGnssAltitude(Double alt, Double acc, Double altAcc) {
        if (alt == null || Double.isNaN(alt) || Double.isInfinite(alt)) return;
        // The vertical sigma falls back from altitude accuracy, to 1.5 times the horizontal
        // accuracy, to 50 m. Anything above 25 m is ignored.
        double vert = (altAcc != null) ? altAcc : (acc != null) ? acc * 1.5 : 50;
        if (vert > 25) return;
        gnssAlt = (gnssAlt == null) ? alt : gnssAlt + (alt - gnssAlt) * 0.15;
        // The barometer-to-GNSS offset is learned only from fixes with a vertical sigma of at most
        // 12 m, at a slow 2% blend.
        if (baroAlt != null && vert <= 12) {
            double off = alt - baroAlt;
            baroOffset = (baroOffset == null) ? off : baroOffset + (off - baroOffset) * 0.02;
        }
        // GNSS altitude feeds elevation gain only when there is no barometer, and with a 4 m step
        // instead of 1.5.
        if (!hasBarometer && !paused) trackElevation(gnssAlt, 4.0);
    }

    private void trackElevation(double alt, double minStep) {
        // The reference follows every descent, and gain is added only when altitude climbs at
        // least minStep above it. For example, with the reference at 100 and minStep 1.5, 101 adds
        // nothing while 101.6 adds 1.6 and becomes the new reference.
        if (elevRef == null || alt < elevRef) {
            elevRef = alt;
            return;
        }
        if (alt - elevRef >= minStep) {
            elevationGainMeters += alt - elevRef;
            elevRef = alt;
        }
    }

    private Double currentAltitude() {
        // The barometer gives the smooth shape and the offset puts it on the GNSS scale. Without
        // an offset the smoothed GNSS altitude is preferred when present.
        if (baroAlt != null) return (baroOffset != null) ? baroAlt + baroOffset
                : (gnssAlt != null ? gnssAlt : baroAlt);
        return gnssAlt;
    }

    // ---------------- output / accumulation ----------------
    private Fused buildOutput(long t, String source, boolean allowMoving) {
        // The heading is atan2(east, north), so it is clockwise from north, and it is refreshed
        // only above 0.5 m/s. Accuracy is the sigma of the larger position variance.
        double[] ll = toLatLon(x[0], x[1]);
        double v = Math.hypot(x[2], x[3]);
        if (v > 0.5) lastHeading = wrap360(Math.toDegrees(Math.atan2(x[2], x[3])));
        Fused o = new Fused();
        o.latitude = ll[0];
        o.longitude = ll[1];
        o.altitude = currentAltitude();
        o.accuracy = Math.sqrt(Math.max(P[0][0], P[1][1]));
        o.speed = v;
        o.heading = lastHeading;
        o.timestamp = t;
        o.source = source;
        // An output is moving only if the caller allows it and the filter speed reaches the
        // profile's movingSpeed.
        o.moving = allowMoving && v >= p.movingSpeed;
        return o;
    }

    private Fused emit(Fused out) {
        Fused prev = lastOut;
        if (prev != null && out.moving) {
            long dtMs = out.timestamp - prev.timestamp;
            double d = haversine(prev.latitude, prev.longitude, out.latitude, out.longitude);
            // A segment is added only if its implied speed is at most 1.5 times the profile
            // maximum (5.25 m/s for walk). Moving time adds at most 5 s per output, so gaps are
            // not counted in full.
            if (dtMs > 0 && d / (dtMs / 1000.0) <= p.maxSpeed * 1.5) distanceMeters += d;
            if (dtMs > 0) movingMs += Math.min(dtMs, 5000);
        }
        // The first output seeds the average. After that each output weighs 0.3, and the maximum
        // speed uses this smoothed value.
        speedEma = (prev == null) ? out.speed : out.speed * 0.3 + speedEma * 0.7;
        if (out.moving && speedEma > maxSpeedMps) maxSpeedMps = speedEma;
        lastOut = out;
        return out;
    }

    // ---------------- geo ----------------
    private double[] toEN(double lat, double lon) {
        // This is an equirectangular projection around the frame origin, and toLatLon is its exact
        // inverse.
        return new double[]{(lon - lon0) * mPerLon, (lat - lat0) * mPerLat};
    }

    private double[] toLatLon(double e, double n) {
        return new double[]{lat0 + n / mPerLat, lon0 + e / mPerLon};
    }

    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance in metres on a sphere of mean radius 6371 km, the same radius the
        // local frame uses.
        double R = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.asin(Math.sqrt(a));
    }

    private static double lerpAngle(double a, double b, double t) {
        // Interpolation goes the short way round. For example, a = 350, b = 10 and t = 0.5 give d
        // = 20 and a result of 0.
        double d = wrap180(b - a);
        return wrap360(a + d * t);
    }

    // ---------------- linear algebra (small, fixed 2/4-dim) ----------------
    private static double[][] diag(double... vals) {
        // These helpers allocate new arrays and never modify their inputs. mul assumes the column
        // count of a equals the row count of b.
        double[][] m = new double[vals.length][vals.length];
        for (int i = 0; i < vals.length; i++) m[i][i] = vals[i];
        return m;
    }

    private static double[][] identity(int n) {
        double[][] m = new double[n][n];
        for (int i = 0; i < n; i++) m[i][i] = 1;
        return m;
    }

    private static double[][] transpose(double[][] a) {
        double[][] r = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++) r[j][i] = a[i][j];
        return r;
    }

    private static double[][] mul(double[][] a, double[][] b) {
        int rows = a.length, inner = b.length, cols = b[0].length;
        double[][] r = new double[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                double s = 0;
                for (int k = 0; k < inner; k++) s += a[i][k] * b[k][j];
                r[i][j] = s;
            }
        return r;
    }

    private static double[][] add(double[][] a, double[][] b) {
        double[][] r = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++) r[i][j] = a[i][j] + b[i][j];
        return r;
    }

    private static double[][] sub(double[][] a, double[][] b) {
        double[][] r = new double[a.length][a[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[0].length; j++) r[i][j] = a[i][j] - b[i][j];
        return r;
    }

    /** 1x1 or 2x2 inverse (all our innovation covariances are at most 2x2). */
    private static double[][] invSmall(double[][] m) {
        if (m.length == 1) {
            return m[0][0] != 0 ? new double[][]{{1 / m[0][0]}} : null;
        }
        double a = m[0][0], b = m[0][1], c = m[1][0], d = m[1][1];
        double det = a * d - b * c;
        // Near-singular matrices return null, which update treats as rejecting the measurement.
        if (Math.abs(det) < 1e-12) return null;
        return new double[][]{{d / det, -b / det}, {-c / det, a / det}};
    }

    private static double quadForm(double[] v, double[][] M) {
        // Computes vᵀ·M·v for a square M of the same size as v.
        double s = 0;
        for (int i = 0; i < v.length; i++)
            for (int j = 0; j < v.length; j++) s += v[i] * M[i][j] * v[j];
        return s;
    }

    private static double wrap180(double d) {
        // The result lies in (−180, 180]. For example, 190 becomes −170 and −180 becomes 180.
        double deg = ((d + 180) % 360 + 360) % 360 - 180;
        return deg == -180 ? 180 : deg;
    }

    private static double wrap360(double d) {
        // The double modulo maps negative input into [0, 360). For example, −30 becomes 330.
        return ((d % 360) + 360) % 360;
    }
}
