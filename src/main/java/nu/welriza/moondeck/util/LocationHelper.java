/*
 * Tracks the device position through both the GPS and network providers, hands accepted fixes to a
 * subclass through locationFetched, and offers static helpers for great-circle distance, walking
 * time and display strings. Callers may set refresh limits and then call startListening, which
 * registers both providers and seeds the current location from the last known fix. stopListening
 * unregisters both listeners and saves the current location to shared preferences, and
 * load_last_known_location later reads it back from there. Network fixes are passed on only until
 * the first GPS fix arrives; after that, GPS alone updates the current location.
 */
package nu.welriza.moondeck.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import nu.welriza.moondeck.app.App;

public abstract class LocationHelper implements LocationListener {
    public boolean VERBOSE = false;

    private LocationManager mLocationManager;
    protected Location mCurrentLocation;
    /**
     * Set true by the first GPS fix. From then on the network listener ignores its fixes, and
     * nothing in this class sets the flag back to false.
     */
    protected boolean gps_fixed = false;

    protected float min_distance; // in meters.
    protected long min_time; // in milliseconds.

    public LocationHelper(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both limits start at zero, so updates are not limited by time or distance unless
        // setRefreshParams is called before startListening.
        min_distance = 0;
        min_time = 0;
    }

    /**
     * Haversine distance in kilometres on a sphere of radius 6367 km, with x as latitude and y as
     * longitude in degrees, which is how the GeoPoint overload passes them. Two points one degree
     * of latitude apart come out at about 111 km.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = Math.toRadians(x2 - x1);
        double dy = Math.toRadians(y2 - y1);

        double a = Math.pow(Math.sin(dx / 2), 2) +
            Math.cos(Math.toRadians(x1)) * Math.cos(Math.toRadians(x2)) *
            Math.pow(Math.sin(dy / 2), 2);

        // Rounding can push sqrt(a) slightly above 1, which would make asin return NaN, so the
        // value is capped at 1.
        double c = 1 < Math.sqrt(a) ? 1 : Math.sqrt(a);
        double distance = 2 * 6367 * Math.asin(c);

        return distance;
    }

    public static double distance(GeoPoint p1, GeoPoint p2) {
        // GeoPoint stores microdegrees, so dividing by 1E6 gives degrees; for example, 59330000
        // becomes 59.33.
        return distance(p1.getLatitudeE6() / 1E6, p1.getLongitudeE6() / 1E6,
                        p2.getLatitudeE6() / 1E6, p2.getLongitudeE6() / 1E6);
    }

    /**
     * Returns null for anything over 5 km, and also for NaN, because the comparison is false.
     * Example: 2.5 km gives 30 minutes, while 0.05 km gives 0.6, which truncates to 0 and is
     * raised to the minimum of 1.
     */
    public static Integer distance_to_minutes(double distance) {
        int distance_in_min;

        /*
         * At 5 km / h, compute the number of minutes it'd take to walk this
         * distance.
         */
        if (distance <= 5) {
            distance_in_min = (int) (60 * (distance / 5));
            distance_in_min = Math.max(distance_in_min, 1);
            return distance_in_min;
        } else
            return null;
    }

    /**
     * Takes kilometres. For example, 0.0625 truncates to "62 m", values from 0.1 up to 1 keep one
     * decimal in km, and 3.6 rounds to "4 km".
     */
    public static String distance_to_units(double distance) {
        if (Double.isNaN(distance))
            return "";
        else if (distance < 0.1)
            return (int) (distance * 1000) + " m";
        else if (distance < 1)
            return String.format("%.1f", distance) + " km";
        else
            return Math.round(distance) + " km";
    }

    private void logVerbose(String msg) {
        if (VERBOSE) {
            Log.v("LocationHelper: " + msg);
        }
    }

    public static GeoPoint load_last_known_location() {
        GeoPoint location;

        SharedPreferences last_known_location =
            App.context().getSharedPreferences("last_known_location",
                                               Context.MODE_PRIVATE);
        // The NaN defaults mean nothing has been saved yet, and in that case null is returned.
        float l_lat = last_known_location.getFloat("lat", Float.NaN);
        float l_lon = last_known_location.getFloat("lon", Float.NaN);

        if (Float.isNaN(l_lat) || Float.isNaN(l_lon))
            location = null;
        else
            /* XXX: Surely there's a better way to convert to GeoPoint.*/
            location = new GeoPoint((int) (l_lat * 1E6),
                                    (int) (l_lon * 1E6));
        return location;
    }

    public static GeoPoint locationToGeoPoint(Location location) {
        return new GeoPoint((int) (location.getLatitude() * 1E6),
                            (int) (location.getLongitude() * 1E6));
    }

    private void save_last_known_location() {
        if (mCurrentLocation == null)
            return;

        // Stored as floats, which keep only about seven significant digits of each coordinate.
        float l_lat = (float) mCurrentLocation.getLatitude();
        float l_lon = (float) mCurrentLocation.getLongitude();

        SharedPreferences last_known_location =
            App.context().getSharedPreferences("last_known_location",
                                               Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = last_known_location.edit();
        editor.putFloat("lat", l_lat);
        editor.putFloat("lon", l_lon);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Called for every GPS fix, and for network fixes that arrive before any GPS fix.
     */
    protected abstract void locationFetched(Location location);

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public boolean isLocationAquired() {
        return gps_fixed;
    }

    public void onLocationChanged(Location location) {
        logVerbose("gps location fetched, accuraccy: " + location.getAccuracy());
        mCurrentLocation = location;
        gps_fixed = true;
        locationFetched(location);
    }

    /**
     * Network fixes come through this separate listener so they can be dropped once GPS has a fix.
     */
    private LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (!gps_fixed) {
                logVerbose("network location fetched, accuraccy: " + location.getAccuracy());
                // locationFetched runs before mCurrentLocation is updated, so getCurrentLocation
                // called inside that callback still returns the previous fix.
                locationFetched(location);
                mCurrentLocation = location;
            }
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public void onProviderDisabled(String provider) {}
    public void onProviderEnabled(String provider) {}
    public void onStatusChanged(String provider, int status, Bundle extras) {}


    /**
     * The new values apply only to requests made by the next startListening call.
     */
    public void setRefreshParams(float min_distance_, long min_time_) {
        min_distance = min_distance_;
        min_time = min_time_;
    }

    public void startListening() {
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                min_time, min_distance, this);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                min_time, min_distance, networkListener);

        // The seeded fix prefers GPS over network, and it neither sets gps_fixed nor calls
        // locationFetched.
        if (mCurrentLocation == null) {
            Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastKnown == null)
                lastKnown = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (lastKnown != null)
                mCurrentLocation = lastKnown;
        }
    }

    public void stopListening() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(networkListener);
        }

        // Persisting here is what lets load_last_known_location return this position on a later
        // run.
        if (mCurrentLocation != null)
            save_last_known_location();
    }
}
