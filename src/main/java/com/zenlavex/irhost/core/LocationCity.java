package com.zenlavex.irhost.core;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.zenlavex.irhost.util.LogUtil;

import java.util.List;
import java.util.Locale;

/**
 * Finds the country code and city of the last known location, synchronously on the calling
 * thread, and reports them through onCity.
 */
public abstract class LocationCity {

    private static final String TAG = "LocationCity";

    private Context context;

    public LocationCity(Activity context) {
        this.context = context;
    }

    /**
     * onCity gets result 0 with the first address found, 1 when no location is known, 2 when the
     * geocoder finds no address or fails. country and city are null unless the result is 0.
     */
    public void location() {
        Location location = getLastKnownLocation();
        if (location == null) {
            LogUtil.w(TAG, "location()-no known location");
            onCity(null, null, 1);
            return;
        }
        Address address = null;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "location()-geocoder failed:" + e);
        }
        if (address == null) {
            onCity(null, null, 2);
            return;
        }
        onCity(address.getCountryCode(), address.getLocality(), 0);
    }

    private Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "getLastKnownLocation()-no permission:" + e);
        }
        return null;
    }

    /**
     * @param result 0 found, 1 no location known, 2 no address for it
     */
    public abstract void onCity(String country, String city, int result);
}
