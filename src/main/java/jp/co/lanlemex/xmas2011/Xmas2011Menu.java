/*
 * Story selection screen: for each title passed as an extra it adds a full-width button to the
 * layout, then adds a cancel button last. A story button's tag holds its index, which the click
 * handler returns under STORY_INDEX with RESULT_OK; the cancel button returns RESULT_CANCELED with
 * no extras.
 */
package jp.co.lanlemex.xmas2011;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class Xmas2011Menu extends Activity {

	public static final String KEY_MENU = "MENU_";
	public static final String KEY_STORYNUM = "MENU_SOTRYNUM";

	Button buttonCancel = null;
	Button[] buttonMenus = null;
	
	public class ButtonMenuListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			buttonMenuClick(v);
		}
	}

	public class ButtonCancelListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			buttonCancelClick(v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmas2011_menu);

		final LinearLayout menuLayout=(LinearLayout)findViewById(R.id.menuLayout);

		Intent intentMenu = getIntent();
		int story_num = intentMenu.getIntExtra(KEY_STORYNUM, 0);
		ButtonMenuListener menuListener = new ButtonMenuListener();

		// With a count of zero or less, no story buttons are made and only the cancel button
		// shows.
		if(story_num > 0) {
			buttonMenus = new Button[story_num];
			for(int i=0 ; i < story_num ; i++) {
				// Builds a two-digit key suffix: for i = 3, 10003 gives substring "03", so the key
				// is MENU_03.
				String menu_key = KEY_MENU + Integer.toString(10000 + i).substring(3, 5);
				String menu_title = intentMenu.getStringExtra(menu_key);
				// Stops at the first missing or empty title, leaving later slots of buttonMenus
				// null.
				if(menu_title == null || menu_title.length() == 0) {
					// タイトルなし
					break;
				}

				// ボタンの作成
				Button button = new Button(this);
				button.setText(menu_title);
				button.setTag(new Integer(i));
				button.setOnClickListener(menuListener);
				menuLayout.addView(button, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// メニューボタンの登録
				buttonMenus[i] = button;
			}
		}

		// キャンセルボタンの作成
		buttonCancel = new Button(this);
		buttonCancel.setText("取り消し");
		buttonCancel.setOnClickListener(new ButtonCancelListener());
		menuLayout.addView(buttonCancel, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	private void buttonMenuClick(View v) {
		// The tag set when the button was made holds its 0-based position among the titles.
		int index = (Integer) v.getTag();
		Intent i = new Intent();
		i.putExtra("STORY_INDEX", index);
		setResult(RESULT_OK, i);
		finish();
    }
	
	private void buttonCancelClick(View v) {
		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);
		finish();
	}
}
