package co.garvirex.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * The address field: an autocomplete text field whose suggestions (items.GeoSearchResult, shown
 * and completed as their address) come from the Geocoder adapter its screen sets.
 */
public class GeocodingAutoComplete extends AppCompatAutoCompleteTextView {

    public GeocodingAutoComplete(Context context) {
        super(context);
    }

    public GeocodingAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
