/*
 * Shows the help screen for users who get no notifications. It builds one message from two string
 * resources, with the first wrapped in a red font tag, and renders it as HTML. The home button
 * closes the screen.
 */
package jp.garrator.couples.ui.settings;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class SettingPushInfoActivity extends BaseActivity {
	/**
	 * 通知設定「通知が届かない方」画面
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Viewのセット
		setContentView(R.layout.activity_push_info_settings);
		
		// メッセージ表示 / 一部を赤色に変更
		TextView textView = (TextView) findViewById(R.id.push_settings_message4);
		// The red span is marked with an HTML font tag, so the text must pass through
		// Html.fromHtml below; set as plain text, the tags would show literally.
		String txtStr = "4.「<font color=#ff0000>"+getString(R.string.setting_push_info_1)+"</font>」"+getString(R.string.setting_push_info_2);
		textView.setText(Html.fromHtml(txtStr));
	
		setTitle(R.string.notification_setting);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here closes only this help screen; the event is still passed on to the
			// superclass.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getGAScreenName() {
		return "通知が届かない方";
	}
	
}
