// Stand-in for Google Play services maps' MapView (com.google.android.gms:play-services-maps): an empty
// view, since the stand-in map draws no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }
}
