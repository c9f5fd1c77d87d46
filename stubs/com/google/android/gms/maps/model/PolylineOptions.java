// Stand-in for Google's map SDK (com.google.android.gms.maps.model.PolylineOptions).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
  private final List<LatLng> points = new ArrayList<>();
  /**
   * Starts at 0 (transparent), unlike the SDK's default of opaque black.
   */
  private int color;

  public PolylineOptions add(LatLng... points) {
    this.points.addAll(Arrays.asList(points));
    return this;
  }

  public PolylineOptions color(int color) {
    this.color = color;
    return this;
  }

  public List<LatLng> getPoints() {
    return points;
  }

  public int getColor() {
    return color;
  }
}
