package com.google.android.maps;

/**
 * Stand-in for the Google Maps add-on's GeoPoint, which no registry serves: a point in integer
 * microdegrees, with only the members the app calls.
 */
public class GeoPoint {
    private final int latitudeE6, longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
