// Stand-in for Google's map SDK (com.google.android.gms.maps.model.Marker): the map shows none.
package com.google.android.gms.maps.model;

public final class Marker {
}
