// Stand-in for the Google Maps Android utility library's ClusterManager
// (com.google.maps.android:android-maps-utils), built on the maps stand-in: keeps the items; cluster()
// groups those within 100dp of each other at the camera's zoom and has the renderer put them on the
// map. As the map's camera-idle listener it re-clusters; as its marker-click listener it hands a click
// to the cluster or item listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private final Context context;
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Only swaps the renderer: the old one's markers stay and nothing re-clusters, while the real
     * manager removes the old renderer and clusters again.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Runs synchronously on the caller's thread, whereas the real manager clusters in a background
     * task and renders afterwards.
     */
    public void cluster() {
        double span = 100 * context.getResources().getDisplayMetrics().density / (256 * Math.pow(2, map.getCameraPosition().zoom));
        List<T> left = new ArrayList<>(items);
        List<Cluster<T>> clusters = new ArrayList<>();
        while (!left.isEmpty()) {
            T first = left.get(0);
            double[] firstPoint = point(first.getPosition());
            List<T> near = new ArrayList<>();
            for (T item : left) {
                double[] itemPoint = point(item.getPosition());
                if (Math.abs(itemPoint[0] - firstPoint[0]) <= span / 2 && Math.abs(itemPoint[1] - firstPoint[1]) <= span / 2) {
                    near.add(item);
                }
            }
            left.removeAll(near);
            clusters.add(new StaticCluster<>(first.getPosition(), near));
        }
        renderer.onClustersChanged(clusters);
    }

    /** Web Mercator position in the unit square. */
    private static double[] point(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[]{position.longitude / 360 + 0.5, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items;

        StaticCluster(LatLng position, List<T> items) {
            this.position = position;
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
