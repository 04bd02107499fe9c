// Stand-in for the Google Play services maps model Marker: type only (the app never creates one).
package com.google.android.gms.maps.model;

public final class Marker {
}
