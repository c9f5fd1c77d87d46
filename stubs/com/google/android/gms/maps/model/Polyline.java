// Stand-in for Google's map SDK (com.google.android.gms.maps.model.Polyline): keeps its points and
// colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
  private List<LatLng> points;
  private final int color;

  public Polyline(List<LatLng> points, int color) {
    this.points = new ArrayList<>(points);
    this.color = color;
  }

  /** A copy of the points, as the real map hands out. */
  public List<LatLng> getPoints() {
    return new ArrayList<>(points);
  }

  public void setPoints(List<LatLng> points) {
    this.points = new ArrayList<>(points);
  }

  public int getColor() {
    return color;
  }
}
