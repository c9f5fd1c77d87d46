/*
 * Robolectric tests that run MapView through Ride's helpers: launch starts it, fix feeds GPS fixes
 * to the shadow LocationManager and drains the main looper and the background lookup, answer sets
 * the geocoder's next reply, and setMovingAverage does the round trip through SettingView. Each
 * test then reads the speed, acceleration and address texts, the GoogleMap's state, the shown
 * dialogs, the keep-screen-on window flag or the registered location listeners. Two shadow
 * classes, chosen per test with @Config, replace the LocationManager's update request and the
 * Geocoder lookup. Preferences are written before a launch to give MapView a stored setting, and
 * read afterwards to see what it stored.
 */
package net.elvono.speedmeterforatrainrider;

import static net.elvono.speedmeterforatrainrider.Ride.answer;
import static net.elvono.speedmeterforatrainrider.Ride.fix;
import static net.elvono.speedmeterforatrainrider.Ride.launch;
import static net.elvono.speedmeterforatrainrider.Ride.locationManager;
import static net.elvono.speedmeterforatrainrider.Ride.map;
import static net.elvono.speedmeterforatrainrider.Ride.setMovingAverage;
import static net.elvono.speedmeterforatrainrider.Ride.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * The default shared preferences, where MapView keeps its setting under MOVING_AVERAGE; tests
   * write it before a launch and read it after a change.
   */
  private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

  /** A LocationManager that refuses GPS updates, as without location permission. */
  @Implements(LocationManager.class)
  public static class RefusingLocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM,
        LocationListener listener) {
      // This is Android's answer to an update request without location permission;
      // refusedGpsUpdatesWarn expects MapView to turn it into the GPS warning dialog.
      throw new SecurityException();
    }
  }

  /** A geocoder that finds nothing and notes the thread that asked it. */
  @Implements(Geocoder.class)
  public static class ThreadNotingGeocoder {
    /**
     * Static because Robolectric makes the shadow instance itself; it stays null until some lookup
     * runs, which addressIsLookedUpOffTheMainThread checks first.
     */
    static Thread asker;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      asker = Thread.currentThread();
      return Collections.emptyList();
    }
  }

  private static void fixKmh(long time, float kmh) {
    // Converts km/h to the m/s that Location speeds use by dividing by 3.6, so 36 km/h gives 10
    // m/s; the position never changes, so only the speed differs between fixes.
    fix(time, 35.68, 139.76, kmh / 3.6f);
  }

  private static boolean keepsScreenOn(Activity activity) {
    // True when FLAG_KEEP_SCREEN_ON is among the window's flags, which MapView sets while resumed
    // and clears on pause.
    return (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void launchShowsTheLastKnownFixAndAsksForGpsEverySecond() {
    // A network fix at 10 m/s and no GPS fix, so the expected 36.0 km/h (10 × 3.6) comes from this
    // last known location at launch.
    shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        Ride.location(LocationManager.NETWORK_PROVIDER, 0, 35.68, 139.76, 10));
    ActivityController<MapView> controller = Robolectric.buildActivity(MapView.class);
    // Gives the not yet created activity a Geocoder, so that answer, which reads this field, has
    // an instance to set before setup runs the launch lookup.
    ReflectionHelpers.setField(controller.get(), "geocoder", new Geocoder(app));
    answer(controller.get(), "東京都千代田区");
    MapView mapView = controller.setup().get();

    assertEquals("36.0 km/h", text(mapView, R.id.textView_Speed));
    assertEquals("東京都千代田区", text(mapView, R.id.textView_Address));
    assertTrue(keepsScreenOn(mapView));
    assertEquals(1000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER)
        .get(0).getIntervalMillis());
    // With the shadows' default GPS and network state, launch shows no warning.
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }

  @Test
  public void launchWarnsOfGpsOffAndNoNetwork() {
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Null active network info means no connection.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    launch();

    List<?> dialogs = ShadowDialog.getShownDialogs();
    // Both warnings show, GPS first and network second.
    assertEquals(2, dialogs.size());
    AlertDialog gps = (AlertDialog) dialogs.get(0);
    assertEquals(app.getString(R.string.attention), shadowOf(gps).getTitle());
    assertEquals(app.getString(R.string.to_be_enable_GPS), shadowOf(gps).getMessage());
    assertEquals(app.getString(R.string.to_be_enable_Network),
        shadowOf((AlertDialog) dialogs.get(1)).getMessage());
    gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The dismissal after a button click is posted to the main looper, so the looper is idled
    // before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(gps.isShowing());
  }

  @Test
  @Config(shadows = RefusingLocationManager.class)
  public void refusedGpsUpdatesWarn() {
    // RefusingLocationManager makes launch's GPS request throw; the latest dialog must be the GPS
    // warning.
    launch();
    assertEquals(app.getString(R.string.to_be_enable_GPS),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
  }

  @Test
  public void fixesShowTheMovingAverageOfTheStoredSetting() {
    preferences.edit().putInt(MapView.MOVING_AVERAGE, 3).commit();
    MapView mapView = launch().get();
    fixKmh(0, 36);
    fixKmh(1000, 26);
    fixKmh(2000, 28);
    fixKmh(3000, 30);

    // These values fit a mean over the last three fixes, the 36 km/h reference included: 36, 26
    // and 28 give 30 at 2000 ms, and 26, 28 and 30 give 28 at 3000 ms, a change of −2 km/h in 1 s.
    assertEquals("28.0 km/h", text(mapView, R.id.textView_Speed));
    assertEquals("-2.00 km/h/s", text(mapView, R.id.textView_Acceleration));
  }

  @Test
  public void firstFixIsOnlyTheReferenceAndOneFixIsAveragedWithoutASetting() {
    MapView mapView = launch().get();
    fixKmh(0, 36);
    // A lone first fix shows 0.0 and no acceleration; it serves only as the reference.
    assertEquals("0.0 km/h", text(mapView, R.id.textView_Speed));
    assertEquals("", text(mapView, R.id.textView_Acceleration));

    fixKmh(1000, 40);
    // Without a stored setting one fix is averaged: 40 shows as given, and (40 − 36) km/h over the
    // 1 s between fixes gives 4.00 km/h/s.
    assertEquals("40.0 km/h", text(mapView, R.id.textView_Speed));
    assertEquals("4.00 km/h/s", text(mapView, R.id.textView_Acceleration));
  }

  @Test
  public void storedFixesAreCutBackWhenTheSettingShrinks() {
    ActivityController<MapView> controller = launch();
    setMovingAverage(controller, 3);
    fixKmh(0, 0);
    fixKmh(1000, 10);
    fixKmh(2000, 20);
    fixKmh(3000, 30);
    // Shrinking the setting to one drops the older fixes, so after it grows back to three only 40
    // and 50 remain: (40 + 50) / 2 = 45.0, where keeping 30 as well would give 40.0.
    setMovingAverage(controller, 1);
    fixKmh(4000, 40);
    setMovingAverage(controller, 3);
    fixKmh(5000, 50);

    assertEquals("45.0 km/h", text(controller.get(), R.id.textView_Speed));
  }

  @Test
  public void fixesShowTheAddressThatTheGeocoderGives() {
    MapView mapView = launch().get();
    fixKmh(0, 36);
    // The reply is set before the fix whose lookup uses it. These four lines come out last to
    // first, while the two-line reply below keeps its order, and no reply empties the text.
    answer(mapView, "Unnamed Rd", "丸の内一丁目", "千代田区", "日本");
    fixKmh(1000, 36);
    assertEquals("日本千代田区丸の内一丁目Unnamed Rd", text(mapView, R.id.textView_Address));

    answer(mapView, "日本", "東京都千代田区");
    fixKmh(2000, 36);
    assertEquals("日本東京都千代田区", text(mapView, R.id.textView_Address));

    answer(mapView);
    fixKmh(3000, 36);
    assertEquals("", text(mapView, R.id.textView_Address));
  }

  @Test
  @Config(shadows = ThreadNotingGeocoder.class)
  public void addressIsLookedUpOffTheMainThread() {
    launch();
    fixKmh(0, 36);
    fixKmh(1000, 36);
    assertNotNull(ThreadNotingGeocoder.asker);
    // The recorded thread must not be the one that runs the main looper.
    assertNotSame(Looper.getMainLooper().getThread(), ThreadNotingGeocoder.asker);
  }

  @Test
  public void fixesDrawOneBlueLineAndMoveTheCamera() {
    MapView mapView = launch().get();
    // Every fix is 10 m/s, so only the positions matter here.
    fix(0, 35.680, 139.760, 10);
    fix(1000, 35.681, 139.761, 10);
    fix(2000, 35.682, 139.762, 10);

    GoogleMap map = map(mapView);
    // Three fixes give one blue polyline, not one per fix, holding two points; the last point is
    // at the newest fix and the camera follows it. A delta of 0 asks for exact equality.
    assertEquals(1, map.getPolylines().size());
    assertEquals(Color.BLUE, map.getPolylines().get(0).getColor());
    assertEquals(2, map.getPolylines().get(0).getPoints().size());
    assertEquals(35.682, map.getPolylines().get(0).getPoints().get(1).latitude, 0);
    assertEquals(35.682, map.getCameraTarget().latitude, 0);
  }

  @Test
  public void readyMapStartsAtTheLastKnownFixWithItsControls() {
    // A last known GPS fix, where the map starts at zoom 15 once it is ready.
    shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER,
        Ride.location(LocationManager.GPS_PROVIDER, 0, 35.68, 139.76, 0));
    MapView mapView = launch().get();

    GoogleMap map = map(mapView);
    assertEquals(35.68, map.getCameraTarget().latitude, 0);
    assertEquals(15, map.getZoom(), 0);
    assertTrue(map.isMyLocationEnabled());
    assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
    assertTrue(map.getUiSettings().isZoomControlsEnabled());
    // MapView is its own marker click listener and returns true for a marker, which the map SDK
    // reads as the click being consumed.
    assertSame(mapView, map.getOnMarkerClickListener());
    assertTrue(map.getOnMarkerClickListener().onMarkerClick(new Marker()));

    // With no requested permissions left in the package, a fresh launch leaves the my-location
    // layer off; GoogleMap.setMyLocationEnabled here only stores its flag, so this false comes
    // from MapView.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .requestedPermissions = new String[0];
    assertFalse(map(launch().get()).isMyLocationEnabled());
  }

  @Test
  public void settingViewPicksTheValueThatMapViewUsesStoresAndStartsWith() {
    preferences.edit().putInt(MapView.MOVING_AVERAGE, 4).commit();
    ActivityController<MapView> controller = launch();
    // The settings menu item has the id Menu.NONE; the intent it starts is used to build
    // SettingView as the system would.
    shadowOf(controller.get()).clickMenuItem(Menu.NONE);
    Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    NumberPicker picker = Robolectric.buildActivity(SettingView.class, intent).setup().get()
        .findViewById(R.id.numberPicker_moving_average);
    // The picker opens at the stored 4 and allows 1 to 10.
    assertEquals(4, picker.getValue());
    assertEquals(1, picker.getMinValue());
    assertEquals(10, picker.getMaxValue());

    setMovingAverage(controller, 2);
    fixKmh(0, 0);
    fixKmh(1000, 20);
    fixKmh(2000, 30);
    // With two fixes averaged, 20 and 30 give 25.0, and the new value is kept in preferences.
    assertEquals("25.0 km/h", text(controller.get(), R.id.textView_Speed));
    assertEquals(2, preferences.getInt(MapView.MOVING_AVERAGE, 0));

    // A later launch passes the stored 2 to SettingView as the MOVING_AVERAGE extra.
    MapView next = launch().get();
    shadowOf(next).clickMenuItem(Menu.NONE);
    assertEquals(2, shadowOf(next).getNextStartedActivityForResult().intent
        .getIntExtra(MapView.MOVING_AVERAGE, 0));
  }

  @Test
  public void resultWithoutExtrasChangesNothing() {
    MapView mapView = launch().get();
    shadowOf(mapView).clickMenuItem(Menu.NONE);
    // An OK result whose intent has no extras must not store a setting.
    shadowOf(mapView).receiveResult(shadowOf(mapView).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent());
    assertFalse(preferences.contains(MapView.MOVING_AVERAGE));
  }

  @Test
  public void pauseStopsUpdatesAndResumeRestoresThemAndTheyOutlastAProviderOff() {
    ActivityController<MapView> controller = launch();
    ShadowLocationManager gps = shadowOf(locationManager());
    controller.pause();
    // Pausing unregisters the listener and clears the keep-screen-on flag.
    assertTrue(gps.getLocationUpdateListeners().isEmpty());
    assertFalse(keepsScreenOn(controller.get()));

    controller.resume();
    // Resume registers exactly one listener, the activity itself.
    assertEquals(Collections.singletonList(controller.get()), gps.getLocationUpdateListeners());
    assertTrue(keepsScreenOn(controller.get()));

    // GPS goes off and on, with the looper idled after each change so the provider callbacks run;
    // the single listener must remain, neither removed nor added twice.
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.singletonList(controller.get()), gps.getLocationUpdateListeners());
  }
}
