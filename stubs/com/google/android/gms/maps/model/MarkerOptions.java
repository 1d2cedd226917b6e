// Stand-in for Google Play services maps' MarkerOptions (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

/**
 * Holds position and icon only, of the real options' many.
 */
public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
