// Stand-in for Google Play services location's LocationRequest (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

/**
 * Only the interval can be read back, unlike Play services, which also exposes the priority.
 */
public final class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    private int priority = 102;
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = interval / 6;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
