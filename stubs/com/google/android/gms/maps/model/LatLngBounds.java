// Stand-in for the Google Maps bounds; the map stand-in does not fit its camera to them.
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public LatLngBounds(LatLng southwest, LatLng northeast) {
    }
}
