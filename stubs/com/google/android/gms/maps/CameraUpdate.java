// Stand-in for Google's map SDK (com.google.android.gms.maps.CameraUpdate): a target, and a zoom
// that is null when the update keeps the map's zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
  final LatLng target;
  final Float zoom;

  CameraUpdate(LatLng target, Float zoom) {
    this.target = target;
    this.zoom = zoom;
  }
}
