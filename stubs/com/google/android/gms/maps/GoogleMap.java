// Stand-in for Google's map SDK (com.google.android.gms.maps.GoogleMap). It draws nothing: it keeps
// the camera, the lines, the flags and the marker listener that it is given, for a run to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  private final UiSettings uiSettings = new UiSettings();
  private final List<Polyline> polylines = new ArrayList<>();
  private LatLng cameraTarget;
  private float zoom;
  private boolean myLocationEnabled;
  private OnMarkerClickListener onMarkerClickListener;

  GoogleMap() {
  }

  public void moveCamera(CameraUpdate update) {
    cameraTarget = update.target;
    if (update.zoom != null) {
      zoom = update.zoom;
    }
  }

  /**
   * Stores the flag without a permission check, unlike the SDK, which throws SecurityException
   * without location permission.
   */
  public void setMyLocationEnabled(boolean enabled) {
    myLocationEnabled = enabled;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline polyline = new Polyline(options.getPoints(), options.getColor());
    polylines.add(polyline);
    return polyline;
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    onMarkerClickListener = listener;
  }

  public LatLng getCameraTarget() {
    return cameraTarget;
  }

  public float getZoom() {
    return zoom;
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  /**
   * Returns the live list; the SDK's map has no such getter.
   */
  public List<Polyline> getPolylines() {
    return polylines;
  }

  public OnMarkerClickListener getOnMarkerClickListener() {
    return onMarkerClickListener;
  }
}
