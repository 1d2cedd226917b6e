/*
 * Moves a Google Map camera to a supplied location with a given bearing, a fixed zoom and a fixed
 * tilt. It also manages the accelerometer and magnetic-field sensors. The constructor looks up
 * both sensors. start registers this listener for both of them, and stop unregisters it, so the
 * two calls must be paired or the sensors stay active. setGoogleMap and setLocation supply the map
 * and position that the camera code needs; while either is null, the camera is left untouched.
 */
package co.garvirex.items;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GarviRexBearing implements SensorEventListener {

    static final private String TAG = "GarviRex Bearing";
    /**
     * These are the tilt in degrees and the zoom level applied on every camera move.
     */
    private final float myLocTiltFloat = 18.0f;
    private static final float myLocZoomFloat = 15.2f;
    private GoogleMap googleMap;
    private SensorManager sensorManager;
    private Location mycurrentlocation;
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float azimuth = 0f;
    /**
     * This is the azimuth last sent to the camera. adjustArrow moves the camera with it before
     * copying azimuth in, so the camera trails azimuth by one call.
     */
    private float currectAzimuth = 0f;
    private Sensor gsensor;
    private Sensor msensor;


    public GarviRexBearing(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices that lack that sensor type.
        gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public void setGoogleMap(GoogleMap map) {
        this.googleMap = map;
    }

    public void setLocation(Location myloc) {
        this.mycurrentlocation = myloc;
    }

    public void start() {
        // SENSOR_DELAY_GAME requests a faster update rate than the normal UI delay.
        sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        // Unregistering without a sensor argument removes this listener from every sensor it was
        // registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void adjustArrow() {
        if (googleMap == null) {
            return;
        }

        updateCamera(currectAzimuth);
        currectAzimuth = azimuth;
    }

    private void updateCamera(float bearing) {
        if (mycurrentlocation == null) {
            return;
        }
        LatLng myloc = new LatLng(mycurrentlocation.getLatitude(), mycurrentlocation.getLongitude());

        CameraPosition oldPos = CameraPosition.fromLatLngZoom(myloc, myLocZoomFloat);
        CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).zoom(myLocZoomFloat).tilt(myLocTiltFloat).build();
        // moveCamera repositions the view instantly, with no animation.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));

        // Each call installs a do-nothing move listener, which replaces any listener set earlier
        // on this map.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {

            }
        });
    }

}
