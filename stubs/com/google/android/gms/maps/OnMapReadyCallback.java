// Stand-in for Google's map SDK: the callback that MapFragment.getMapAsync answers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
  void onMapReady(GoogleMap googleMap);
}
