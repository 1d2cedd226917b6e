// Stand-in for Google Play services location's LocationSettingsRequest (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

/**
 * The builder keeps nothing, so every built request is empty.
 */
public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
