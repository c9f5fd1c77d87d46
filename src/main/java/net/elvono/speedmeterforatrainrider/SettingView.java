package net.elvono.speedmeterforatrainrider;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.NumberPicker;

/**
 * 移動平均の設定画面
 */
public class SettingView extends Activity {
  private NumberPicker numberPicker;
  private Resources resources;
  private int movingAverage;
  private Intent intent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settingview);

    resources = getResources();
    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      movingAverage = extras.getInt(MapView.MOVING_AVERAGE);
    }
  }

  // 戻るキーが離されたら設定値を返して終了
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean dispatched;
    // The result is sent only when Back is released. The key press itself still goes to the
    // default handling. numberPicker is set in onStart, so it exists before any key event.
    if (null != event && KeyEvent.KEYCODE_BACK == event.getKeyCode()
        && KeyEvent.ACTION_UP == event.getAction()) {
      if (intent == null) {
        intent = new Intent();
      }
      intent.putExtra(MapView.MOVING_AVERAGE, numberPicker.getValue());
      setResult(RESULT_OK, intent);
      finish();
      dispatched = true;
    } else {
      dispatched = super.dispatchKeyEvent(event);
    }
    return dispatched;
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (numberPicker == null) {
      numberPicker = findViewById(resources.getIdentifier("numberPicker_moving_average",
          "id", getPackageName()));
    } else {
      movingAverage = numberPicker.getValue(); // 選択中の値を保持
    }
    // The range is set before the value, so the stored setting is placed within 1 to 10.
    numberPicker.setMinValue(1); // 1から設定
    numberPicker.setMaxValue(10); // 10まで
    numberPicker.setValue(movingAverage); // 現状の設定値
  }
}
