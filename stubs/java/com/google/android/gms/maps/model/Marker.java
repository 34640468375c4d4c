// Stand-in for Google Maps' Marker: what GoogleMap.addMarker returns (the app keeps none).
package com.google.android.gms.maps.model;

public final class Marker {
}
