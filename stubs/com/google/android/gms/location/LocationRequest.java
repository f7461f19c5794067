// Stand-in for Google Play services' location request: the interval and minimum distance that
// the stand-in client hands on to LocationManager.
package com.google.android.gms.location;

/**
 * Priority and the accurate-location wait flag are dropped here, unlike in Play services, which
 * keeps both in the request.
 */
public final class LocationRequest {

    final long minUpdateIntervalMillis;
    final float minUpdateDistanceMeters;

    private LocationRequest(Builder builder) {
        this.minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        this.minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
    }

    public static final class Builder {
        private long minUpdateIntervalMillis;
        private float minUpdateDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            this.minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            this.minUpdateDistanceMeters = meters;
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
