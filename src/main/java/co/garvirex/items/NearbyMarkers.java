package co.garvirex.items;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One place on the nearby map, as a cluster item: its name is the marker label. Category and
 * address are not read back.
 */
public class NearbyMarkers implements ClusterItem {

    private final String mLabel;
    private final Double mLatitude;
    private final Double mLongitude;

    public NearbyMarkers(String label, String category, String address, Double latitude, Double longitude) {
        mLabel = label;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getmLabel() {
        return mLabel;
    }

    public Double getmLatitude() {
        return mLatitude;
    }

    public Double getmLongitude() {
        return mLongitude;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(mLatitude, mLongitude);
    }
}
