/*
 * Plays a ride on MapView from system properties: gps=off and network=off take those away before
 * launch, average sets the moving average through SettingView, and csv names a file whose lines
 * each set the geocoder's next reply and then deliver one fix. After the launch, after the setting
 * and after each fix it prints the dialogs shown since the last print, the three texts and the
 * map's camera, zoom and lines. Its static helpers are shared with MapViewTest, and fix is the
 * helper that drains the main looper and the background lookup.
 */
package net.elvono.speedmeterforatrainrider;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * The start: runs MapView with Robolectric as the phone, which launches it, delivers the GPS fixes
 * of a CSV file and answers the geocoder (see README). Its name keeps it out of the plain test run;
 * the tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Ride {
  /**
   * How many shown dialogs have already been printed, so each print lists only the new ones.
   */
  private int dialogsPrinted;

  @Test
  public void ride() throws Exception {
    if ("off".equals(System.getProperty("gps"))) {
      shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }
    if ("off".equals(System.getProperty("network"))) {
      shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
          .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
    ActivityController<MapView> controller = launch();
    print(controller.get(), "launch");
    // A value that is not an integer stops the run with NumberFormatException.
    if (System.getProperty("average") != null) {
      setMovingAverage(controller, Integer.parseInt(System.getProperty("average")));
      print(controller.get(), "moving average " + System.getProperty("average"));
    }
    // The csv property must name a readable file; blank lines and lines starting with # are
    // skipped.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("csv")))) {
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // Limit 5 keeps any commas inside the fifth field. The fields are time in ms, latitude,
      // longitude, speed in m/s and address lines split at |: 1000,35.68,139.76,10,a|b answers
      // lines a and b, then delivers a 10 m/s fix at 1000 ms; with four fields or an empty fifth
      // the geocoder answers nothing.
      String[] field = line.split(",", 5);
      // The reply is set before the fix, so that fix's lookup gets it.
      answer(controller.get(), field.length < 5 || field[4].isEmpty() ? new String[0] : field[4].split("\\|"));
      fix(Long.parseLong(field[0]), Double.parseDouble(field[1]), Double.parseDouble(field[2]),
          Float.parseFloat(field[3]));
      print(controller.get(), "fix " + field[0]);
    }
  }

  /** Starts MapView as the launcher does. */
  static ActivityController<MapView> launch() {
    // setup takes the activity through create, start and resume before returning.
    return Robolectric.buildActivity(MapView.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
  }

  static LocationManager locationManager() {
    return (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
  }

  static Location location(String provider, long time, double latitude, double longitude,
      float speed) {
    Location location = new Location(provider);
    location.setTime(time);
    // Elapsed realtime comes from the same milliseconds times 1,000,000, so 1000 ms gives
    // 1,000,000,000 ns and both clocks agree.
    location.setElapsedRealtimeNanos(time * 1000000);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setSpeed(speed);
    return location;
  }

  /**
   * Delivers a GPS fix (speed in m/s) to the listeners registered with the LocationManager, unless
   * GPS is off as on a phone, and waits for the address that MapView looks up in the background.
   */
  static void fix(long time, double latitude, double longitude, float speed) {
    // With GPS off nothing is delivered, but the queues below are still drained.
    if (locationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      shadowOf(locationManager()).simulateLocation(
          location(LocationManager.GPS_PROVIDER, time, latitude, longitude, speed));
    }
    // Runs the location callbacks posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
    // SERIAL_EXECUTOR runs its tasks one at a time in order, so joining an empty task waits for
    // any background lookup queued before it.
    CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).join();
    // Then runs what that lookup posted back to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Sets what MapView's geocoder answers next: one Japanese address of these lines, or none. */
  static void answer(MapView mapView, String... lines) {
    List<Address> addresses = new ArrayList<>();
    // No lines gives an empty list, so the geocoder finds no address.
    if (lines.length > 0) {
      Address address = new Address(Locale.JAPAN);
      for (int i = 0; i < lines.length; i++) {
        // Address line i is the i-th argument.
        address.setAddressLine(i, lines[i]);
      }
      addresses.add(address);
    }
    // The reply goes to the shadow of the activity's own geocoder, read from its field.
    shadowOf((Geocoder) ReflectionHelpers.getField(mapView, "geocoder")).setFromLocation(addresses);
  }

  /** Sets the moving average as a user does: menu item, NumberPicker, Back released. */
  static void setMovingAverage(ActivityController<MapView> controller, int value) {
    // Clicking the item records the SettingView intent instead of starting it.
    shadowOf(controller.get()).clickMenuItem(Menu.NONE);
    IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
    // MapView is paused and stopped as when SettingView covers it, so its pause handling runs.
    controller.pause().stop();
    SettingView settingView = Robolectric.buildActivity(SettingView.class, started.intent).setup().get();
    ((NumberPicker) settingView.findViewById(R.id.numberPicker_moving_average)).setValue(value);
    settingView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // Restart, then the result, then resume: the order in which Android returns to an activity.
    controller.restart();
    // The result code and intent that SettingView holds after Back are handed to MapView.
    shadowOf(controller.get()).receiveResult(started.intent, shadowOf(settingView).getResultCode(),
        shadowOf(settingView).getResultIntent());
    controller.resume();
  }

  static String text(MapView mapView, int id) {
    return ((TextView) mapView.findViewById(id)).getText().toString();
  }

  static GoogleMap map(MapView mapView) {
    // The MapFragment under R.id.map keeps one map, which getMap returns.
    return ((MapFragment) mapView.getFragmentManager().findFragmentById(R.id.map)).getMap();
  }

  private void print(MapView mapView, String when) {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    // Only the dialogs shown since the last print are listed.
    for (Dialog dialog : dialogs.subList(dialogsPrinted, dialogs.size())) {
      System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
          + shadowOf((AlertDialog) dialog).getMessage());
    }
    dialogsPrinted = dialogs.size();
    System.out.println(when + ": speed " + text(mapView, R.id.textView_Speed) + ", acceleration "
        + text(mapView, R.id.textView_Acceleration) + ", address " + text(mapView, R.id.textView_Address));
    GoogleMap map = map(mapView);
    StringBuilder lines = new StringBuilder();
    for (Polyline polyline : map.getPolylines()) {
      // The colour is printed as eight hex digits with alpha, so Color.BLUE prints #ff0000ff,
      // followed by the points as latitude,longitude pairs.
      lines.append(String.format(" #%08x %s", polyline.getColor(), polyline.getPoints()));
    }
    System.out.println("  map: camera " + map.getCameraTarget() + " zoom " + map.getZoom()
        + ", lines" + lines);
  }
}
