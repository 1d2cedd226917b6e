package co.garvirex.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picker of the map's filter panel: the same wheel as GarviRexPicker.
 */
public class GarviRexPickerView_Filters extends GarviRexPicker {

    public GarviRexPickerView_Filters(Context context) {
        super(context);
    }

    public GarviRexPickerView_Filters(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
