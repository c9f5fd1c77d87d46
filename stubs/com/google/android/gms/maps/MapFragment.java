// Stand-in for Google's map SDK (com.google.android.gms.maps.MapFragment), which needs Google Play
// services and Google's map servers. It draws nothing; its one GoogleMap keeps what it is told.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
  private final GoogleMap map = new GoogleMap();
  private final List<OnMapReadyCallback> waiting = new ArrayList<>();

  /** The map is ready once the fragment has resumed; a callback asked for before then waits. */
  public void getMapAsync(OnMapReadyCallback callback) {
    if (isResumed()) {
      callback.onMapReady(map);
    } else {
      waiting.add(callback);
    }
  }

  /** The one map of this fragment, for a run to read. */
  public GoogleMap getMap() {
    return map;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return new View(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    for (OnMapReadyCallback callback : waiting) {
      callback.onMapReady(map);
    }
    waiting.clear();
  }
}
