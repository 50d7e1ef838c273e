/** Stand-in for Google Maps Android API (play-services-maps; no pre-AndroidX version is served here): only the members this app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
