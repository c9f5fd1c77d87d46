/*
 * Shows the device's speed, acceleration and street address, and draws the travelled route on a
 * Google map. onCreate seeds the display from the last known fix, trying the GPS, network and
 * passive providers in turn. After that, onLocationChanged converts each GPS fix to km/h, averages
 * speed and acceleration over recent fixes kept in pastPoint, geocodes the previous fix in the
 * background and extends the route polyline. Location updates and the keep-screen-on flag are
 * switched on in onStart and onResume and off in onPause, onStop and onDestroy. The averaging
 * window comes back from SettingView and is saved in SharedPreferences.
 */
package net.elvono.speedmeterforatrainrider;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * 地図上に情報を表示するクラス
 */
@SuppressWarnings("deprecation")
public class MapView extends AppCompatActivity implements LocationListener,
    OnMapReadyCallback, OnMarkerClickListener {

  // 設定用
  static final String MOVING_AVERAGE = "moving_average";

  // 各種情報表示
  private TextView textViewSpeed;
  private TextView textViewAcceleration;
  private TextView textViewAddress;
  private Resources resources;
  private StringBuilder sbAddr;

  private LatLng lastLatLng;
  private Location lastLocation;
  /**
   * Speed of lastLocation in km/h, compared with the next fix to get acceleration.
   */
  private float lastSpeed = 0;
  /**
   * Keyed by fix time in ms, so descendingKeySet visits the newest fix first and firstKey is the
   * oldest.
   */
  private TreeMap<Long, PastPoint> pastPoint; // 過去の速度
  /**
   * Count of fixes averaged, the current one included; SettingView offers 1 to 10, and 1 shows the
   * raw values.
   */
  private int moving_average = 1; // 移動平均

  private ConnectivityManager connectManager;
  private LocationManager locationManager;
  private Geocoder geocoder; // 逆ジオコーディング

  // Map
  private GoogleMap map;
  private Polyline route;

  // 画面が消えないようにする
  private Window window;

  // 設定の保存
  private SharedPreferences sharedPreferences;

  /**
   * 初期化
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this comes first.
    supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

    if (connectManager == null) {
      connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }
    getLocationManager();

    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      AttentionDialog.show(this, getString(R.string.attention),
          getString(R.string.to_be_enable_GPS));
    }
    if (connectManager.getActiveNetworkInfo() == null) {
      AttentionDialog.show(this, getString(R.string.attention),
          getString(R.string.to_be_enable_Network));
    }

    // 設定を取得
    if (sharedPreferences == null) {
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }
    // Falls back to 1, meaning no averaging, on first run before anything is saved.
    moving_average = sharedPreferences.getInt(MOVING_AVERAGE, 1);

    pastPoint = new TreeMap<>();
    resources = getResources();

    // Each later provider is tried only if the earlier ones gave no fix; a SecurityException shows
    // the matching warning and leaves lastLocation null.
    if (lastLocation == null) {
      try {
        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      } catch (SecurityException e) { // GPSを有効にするためダイアログ表示
        AttentionDialog.show(this, getString(R.string.attention),
            getString(R.string.to_be_enable_GPS));
      }
    }
    if (lastLocation == null) {
      try {
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      } catch (SecurityException e) { // ネットワークを有効にするためダイアログ表示
        AttentionDialog.show(this, getString(R.string.attention),
            getString(R.string.to_be_enable_Network));
      }
    }
    if (lastLocation == null) {
      try {
        lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      } catch (SecurityException e) {
        // 何もしない
      }
    }
    // With no cached fix at all, lastLatLng stays null so onMapReady skips centring, and the speed
    // shows 0.0.
    if (lastLocation != null) {
      lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
      // m/s から km/h に換算
      lastSpeed = lastLocation.getSpeed() * 3600 / 1000;
    }

    // Runs on the UI thread here; with a null location it only empties sbAddr, so the address
    // field starts blank.
    getAddress(lastLocation); // 住所

    setContentView(R.layout.mapview);
    // Needs resources from above and the layout just set, or the view lookups come back null.
    getTextView(); // 各種表示設定
    textViewSpeed.setText(
        String.format(Locale.getDefault(), "%.1f %s", lastSpeed, getText(R.string.speed_unit)));
    textViewAddress.setText(sbAddr);

    // MapViewの取得
    final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    // onMapReady arrives later and sets map; until then onLocationChanged asks for it again.
    mapFragment.getMapAsync(this);

    addWindowAlwaysOn();
    requestLocationUpdates();
  }

  /**
   * オプションメニューの設定
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Item id Menu.NONE (0) is what onOptionsItemSelected and the request code in onActivityResult
    // match on.
    menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.options_menu__title));
    return true;
  }

  /**
   * オプションメニューの選択
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case Menu.NONE:
        Intent intent = new Intent(this, SettingView.class);
        intent.putExtra(MOVING_AVERAGE, moving_average);
        startActivityForResult(intent, Menu.NONE);
        return true;
      default:
        return false;
    }
  }

  /**
   * 設定画面から戻ってきたときに呼ばれる
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // SettingView sets RESULT_OK only when Back is released, so other exits leave the setting
    // unchanged.
    if (requestCode == Menu.NONE && resultCode == RESULT_OK && null != intent) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // pastPoint is not trimmed here; the next fix cuts it to the new window size.
        moving_average = extras.getInt(MOVING_AVERAGE); // 移動平均
        Editor editor = sharedPreferences.edit();
        editor.putInt(MOVING_AVERAGE, moving_average);
        editor.apply();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onResume follows onStart, and onPause precedes onStop and onDestroy, so updates run only
    // while the activity is in the foreground.
    active();
  }

  @Override
  protected void onResume() {
    super.onResume();
    active();
  }

  @Override
  public void onPause() {
    super.onPause();
    deActive();
  }

  @Override
  public void onStop() {
    super.onStop();
    deActive();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    deActive();
  }

  /**
   * 位置情報、Locationが変更した場合に呼ばれる
   */
  @Override
  public void onLocationChanged(Location location) {
    final LatLng nowLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    // Location.getSpeed is in m/s; times 3600 / 1000 gives km/h, so 10 m/s is 36.0 km/h.
    final float nowSpeed = location.getSpeed() * 3600 / 1000;

    float acceleration;
    float ave_speed;
    float ave_acceleration;

    // The first fix after a start with no cached location is only stored, since acceleration needs
    // a previous fix.
    if (lastLocation != null) {
      final long lPeriod = location.getTime() - lastLocation.getTime(); // 更新間隔
      // Speed change in km/h divided by the interval in ms, times 1000, gives km/h per second. For
      // example, 36 to 40 km/h over 1000 ms gives 4.0. A fix with the previous one's time gives 0.
      acceleration = lPeriod == 0 ? 0 : (nowSpeed - lastSpeed) / lPeriod * 1000;
      // The sums start with the current fix, which is why the count below starts at 1.
      ave_acceleration = acceleration;
      ave_speed = nowSpeed;
      // 1から開始
      int iPeriodCount = 1;
      // Adds the newest moving_average - 1 stored fixes. For example, with moving_average 3,
      // stored speeds 40 then 38 and 42 now, the sum is 120 over 3 fixes, shown as 40.0.
      for (Long key : pastPoint.descendingKeySet()) {
        if (iPeriodCount < moving_average) {
          ave_speed += pastPoint.get(key).getSpeed();
          ave_acceleration += pastPoint.get(key).getAcceleration();
          iPeriodCount++;
        }
      }

      // 住所表示: the previous fix is looked up in the background, then shown on the UI thread.
      final Location previous = lastLocation;
      // Geocoding may wait on the network, so it runs on AsyncTask's background executor; the
      // address is copied to a String before being posted to the UI thread.
      AsyncTask.execute(() -> {
        getAddress(previous);
        final String address = sbAddr.toString();
        runOnUiThread(() -> textViewAddress.setText(address));
      });
      getTextView();
      textViewSpeed.setText(String.format(Locale.getDefault(), "%.1f %s", ave_speed / iPeriodCount,
          getText(R.string.speed_unit)));
      textViewAcceleration.setText(String.format(Locale.getDefault(), "%.2f %s",
          ave_acceleration / iPeriodCount, getText(R.string.acceleration_unit)));

      // Map更新
      if (connectManager.getActiveNetworkInfo() != null) {
        if (map == null) {
          final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
          mapFragment.getMapAsync(this);
        } else {
          if (route == null) {
            // The first point creates the blue polyline; later ones are appended and set back on
            // it.
            route = map.addPolyline(new PolylineOptions().add(nowLatLng).color(Color.BLUE));
          } else {
            List<LatLng> points = route.getPoints();
            points.add(nowLatLng);
            route.setPoints(points);
          }
          map.moveCamera(CameraUpdateFactory.newLatLng(nowLatLng));
        }
      }

      // Leaves at most moving_average - 1 entries, so with the put below the map holds at most
      // moving_average. The isEmpty check stops firstKey from throwing once the map is empty,
      // which the size test alone would not if moving_average were below 1.
      while (!pastPoint.isEmpty() && pastPoint.size() > moving_average - 1) {
        pastPoint.remove(pastPoint.firstKey());
      }
      pastPoint.put(location.getTime(), new PastPoint(nowSpeed, acceleration));
    }
    // Updated only after the address lookup above has taken the previous fix.
    lastLocation = location;
    lastLatLng = nowLatLng;
    lastSpeed = nowSpeed;
  }

  /**
   * プロバイダ（今回はGPS）が有効になった際に呼ばれる
   */
  @Override
  public void onProviderEnabled(String provider) {
    requestLocationUpdates();
  }

  /**
   * プロバイダ（今回はGPS）が無効になった際に呼ばれる
   */
  @Override
  public void onProviderDisabled(String provider) {
    // Updates stay requested, or onProviderEnabled would never arrive.
  }

  /**
   * プロバイダのステータスが変更された際に呼ばれる
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // 処理無し
  }

  /**
   * MAPView初期化
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    if (lastLatLng != null) {
      // Zoom 15 is applied only here; later camera moves keep whatever zoom the map has.
      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15));
    }

    final PackageManager pm = getPackageManager();
    // The my-location layer throws a SecurityException without fine location permission, so it is
    // enabled only when granted.
    if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName())
        == PackageManager.PERMISSION_GRANTED) {
      googleMap.setMyLocationEnabled(true);
    }

    final UiSettings uis = googleMap.getUiSettings();
    uis.setMyLocationButtonEnabled(true);
    uis.setZoomControlsEnabled(true);
    googleMap.setOnMarkerClickListener(this);

    // Assigned last, so onLocationChanged uses map only after it is fully set up.
    map = googleMap;
  }

  /**
   * マーカークリックを無効化
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    // Returning true consumes the click, so the map neither opens an info window nor moves the
    // camera.
    return true;
  }

  /**
   * LocationManager取得
   */
  private void getLocationManager() {
    if (locationManager == null) {
      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }
  }

  /**
   * 位置情報の取得設定
   */
  private void requestLocationUpdates() {
    // Asks for GPS fixes about every 1000 ms with no minimum distance, so a stationary device
    // still gets updates; without permission only the warning is shown.
    try {
      // getSpeed()を使いたいのでGPS精度求む
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
          1000, 0, this);
    } catch (SecurityException e) {
      AttentionDialog.show(this, getString(R.string.attention),
          getString(R.string.to_be_enable_GPS));
    }
  }

  /**
   * 位置情報の取得解除
   */
  private void removeLocationUpdates() {
    try {
      locationManager.removeUpdates(this);
    } catch (SecurityException e) {
      // 解除できなくても無視
    }
  }

  /**
   * 画面が消えないようにする
   */
  private void addWindowAlwaysOn() {
    if (window == null) {
      window = getWindow();
    }
    // Keeps the screen on while this window is shown; removeWindowAlwaysOn clears the same flag.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * 画面が消えるようもとに戻す
   */
  private void removeWindowAlwaysOn() {
    if (window == null) {
      window = getWindow();
    }
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * 起動フラグ
   */
  private void active() {
    addWindowAlwaysOn();
    getLocationManager();
    requestLocationUpdates();
  }

  /**
   * 起動フラグ解除
   */
  private void deActive() {
    removeWindowAlwaysOn();
    getLocationManager();
    removeLocationUpdates();
  }

  /**
   * テキストビューの設定
   */
  private void getTextView() {
    if (textViewSpeed == null) {
      // Ids are resolved by name at runtime; findViewById finds them only after setContentView.
      textViewSpeed = findViewById(
          resources.getIdentifier("textView_Speed", "id", getPackageName()));
    }
    if (textViewAcceleration == null) {
      textViewAcceleration = findViewById(
          resources.getIdentifier("textView_Acceleration", "id", getPackageName()));
    }
    if (textViewAddress == null) {
      textViewAddress = findViewById(
          resources.getIdentifier("textView_Address", "id", getPackageName()));
    }
  }

  /**
   * 住所の取得
   */
  private void getAddress(Location location) {
    // Stays null if location is null or the lookup throws, which leaves sbAddr empty.
    List<Address> laddr = null;

    if (geocoder == null) {
      geocoder = new Geocoder(this);
    }

    if (location != null) {
      try {
        laddr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      } catch (IOException e) {
        // 表示できなくても問題なし
      }
    }

    if (sbAddr == null) {
      sbAddr = new StringBuilder();
    } else {
      // sbAddr is reused across calls, so it is cleared before appending.
      sbAddr.delete(0, sbAddr.length());
    }

    if (laddr != null) {
      for (Address addr : laddr) {
        // For Japanese-locale results whose first line is Unnamed Rd and whose last line is 日本,
        // lines are appended last to first, so Unnamed Rd, X, 日本 becomes 日本XUnnamed Rd; other
        // results keep their order. Lines are joined with no separator.
        if ((Locale.JAPAN.equals(addr.getLocale()) || Locale.JAPANESE.equals(addr.getLocale())) &&
            ("Unnamed Rd".equals(addr.getAddressLine(0)) &&
                "日本".equals(addr.getAddressLine(addr.getMaxAddressLineIndex())))) {
          // 英語表記から英語以外の順に修正
          for (int iAddrNo = addr.getMaxAddressLineIndex(); iAddrNo >= 0; iAddrNo--) {
            sbAddr = sbAddr.append(addr.getAddressLine(iAddrNo));
          }
        } else {
          for (int iAddrNo = 0; iAddrNo <= addr.getMaxAddressLineIndex(); iAddrNo++) {
            sbAddr = sbAddr.append(addr.getAddressLine(iAddrNo));
          }
        }
      }
    }
  }
}
