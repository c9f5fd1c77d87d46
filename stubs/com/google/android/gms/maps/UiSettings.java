// Stand-in for Google's map SDK (com.google.android.gms.maps.UiSettings): keeps the two flags.
package com.google.android.gms.maps;

public class UiSettings {
  /**
   * Starts false; the SDK shows the my-location button by default.
   */
  private boolean myLocationButtonEnabled;
  private boolean zoomControlsEnabled;

  public void setMyLocationButtonEnabled(boolean enabled) {
    myLocationButtonEnabled = enabled;
  }

  public void setZoomControlsEnabled(boolean enabled) {
    zoomControlsEnabled = enabled;
  }

  public boolean isMyLocationButtonEnabled() {
    return myLocationButtonEnabled;
  }

  public boolean isZoomControlsEnabled() {
    return zoomControlsEnabled;
  }
}
