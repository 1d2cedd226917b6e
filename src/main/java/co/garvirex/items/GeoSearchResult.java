package co.garvirex.items;

import android.location.Address;

/**
 * One geocoder match for the address autocomplete, shown as its address lines joined by commas.
 */
public class GeoSearchResult {

    private final Address address;

    public GeoSearchResult(Address address) {
        this.address = address;
    }

    public String getAddress() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return getAddress();
    }
}
