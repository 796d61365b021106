/*
 * Settings screen that shows the scene interval, character speed and scene rotation values passed
 * in by the launching activity and hands them back as a result. onCreate reads the extras into two
 * spinners and a check box, and both buttons route to one handler. On OK, that handler builds a
 * result intent from the current widget state plus the unchanged sound flag; on Cancel it returns
 * an empty cancelled result. The caller reads the same KEY_ constants from the result.
 */
package jp.co.lanlemex.xmas2011;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class Xmas2011Conf extends Activity {

	private Spinner spinnerInterval;
	private Spinner spinnerSpeed;
	private CheckBox checkRotation;

	public static final String KEY_RESOURCEPATH = "CONF_RESOURCEPATH";
	public static final String KEY_SOUND = "CONF_SOUND";
	public static final String KEY_SCENEROTATION = "CONF_SCENEROTATION";
	public static final String KEY_SCENEINTERVAL = "CONF_SCENEINTERVAL";
	public static final String KEY_CHARACTORSPEED = "CONF_CHARACTORSPEED";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmas2011_conf);

		spinnerInterval = (Spinner)findViewById(R.id.SpinnerInterval);
		spinnerSpeed = (Spinner)findViewById(R.id.SpinnerSpeed);
		checkRotation = (CheckBox)findViewById(R.id.CheckRotation);

		Button ButtonConfOk = (Button)findViewById(R.id.ButtonConfOk);
		ButtonConfOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonOkCancelClick (v);
			}
		});
		Button ButtonConfCancel = (Button)findViewById(R.id.ButtonConfCancel);
		ButtonConfCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonOkCancelClick (v);
			}
		});

		// 設定保存データを取得
		Intent intentRequest = getIntent();

		int wk_inteval = intentRequest.getIntExtra(KEY_SCENEINTERVAL, 10);
		int wk_speed = intentRequest.getIntExtra(KEY_CHARACTORSPEED, 2);
		boolean flg_rotation = intentRequest.getBooleanExtra(KEY_SCENEROTATION, false);

		// The interval is stored 1-based but spinner positions are 0-based, so the default of 10
		// selects position 9; speed is stored as the position itself, so the default 2 selects
		// position 2.
		spinnerInterval.setSelection(wk_inteval - 1);
		spinnerSpeed.setSelection(wk_speed);
		checkRotation.setChecked(flg_rotation);
	}

	private void ButtonOkCancelClick(View v) {
        Intent intentResult = new Intent();

        if(v.getId() == R.id.ButtonConfOk) {
	        //	スピナー設定の取得
        	int intervalIdx = spinnerInterval.getSelectedItemPosition() + 1;
        	int charactorSpeedIdx = spinnerSpeed.getSelectedItemPosition();
        	// the sound setting, which this screen does not show, goes back as it came
        	boolean flg_sound = getIntent().getBooleanExtra(KEY_SOUND, false);
        	boolean flg_rotation = checkRotation.isChecked();
        	intentResult.putExtra(KEY_SCENEINTERVAL, intervalIdx);
        	intentResult.putExtra(KEY_CHARACTORSPEED, charactorSpeedIdx);
        	intentResult.putExtra(KEY_SOUND, flg_sound);
        	intentResult.putExtra(KEY_SCENEROTATION, flg_rotation);
        	setResult(RESULT_OK, intentResult);
        } else {
        	// Cancel returns no extras, so the caller gets none of the values back.
        	setResult(RESULT_CANCELED, intentResult);
        }
	
        finish();
    }

}
