// Stand-in for Google Play services maps' GoogleMap (com.google.android.gms:play-services-maps): draws
// nothing; keeps the camera, markers, settings and listeners it is given, and calls the camera
// listeners (on the main thread, after the call) when the camera is moved, as a map does. The
// my-location layer reads the device's position through the location stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final Context context;
    private final GoogleApiClient locationClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private LocationListener myLocationUpdates;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(Context context) {
        this.context = context;
        locationClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        handler.post(this::cameraMoved);
    }

    public void animateCamera(CameraUpdate update) {
        // Applies the update on the next main-loop turn, where the real map animates over a
        // default duration.
        animateCamera(update, 0, null);
    }

    /** The camera reaches the update's position when durationMs has passed. */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // The callback's onCancel is never called here, while the real map calls it when another
        // camera move interrupts the animation.
        handler.postDelayed(() -> {
            cameraPosition = update.applyTo(cameraPosition);
            cameraMoved();
            if (callback != null) {
                callback.onFinish();
            }
        }, durationMs);
    }

    private void cameraMoved() {
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        // No position check here, whereas the real map throws IllegalArgumentException when the
        // options have no position.
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Padding is only stored; unlike on the real map, it shifts neither the controls nor the
        // camera's centre.
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always true, whereas the real map returns false when it finds problems in the style
        // JSON.
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        followMyLocation();
    }

    /** The device's last known position while the my-location layer is on, else null. */
    public Location getMyLocation() {
        return myLocationEnabled ? LocationServices.FusedLocationApi.getLastLocation(locationClient) : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
        followMyLocation();
    }

    private void followMyLocation() {
        if (myLocationUpdates != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, myLocationUpdates);
            myLocationUpdates = null;
        }
        final OnMyLocationChangeListener listener = onMyLocationChangeListener;
        if (myLocationEnabled && listener != null) {
            myLocationUpdates = location -> listener.onMyLocationChange(location);
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, LocationRequest.create(), myLocationUpdates);
        }
    }

    /** A blank screen-sized picture, since the stand-in draws no map. */
    public void snapshot(final SnapshotReadyCallback callback) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
