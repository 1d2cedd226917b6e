// Stand-in for Google Play services maps' Marker (com.google.android.gms:play-services-maps): a marker the
// map keeps until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> markers;

    /** Made by GoogleMap.addMarker; markers is the map's list that holds it. */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public void remove() {
        markers.remove(this);
    }
}
