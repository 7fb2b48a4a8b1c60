/*
 * Hosts a ChatDetailFragment that is built from a single long extra. createIntent stores that
 * extra, and setFragment reads it back when the activity is created.
 */
package jp.garrator.couples.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class ChatDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_detail);
		setFragment(getIntent());
	}

	/**
	 * Build the launching intent here so the extra key matches the one setFragment reads.
	 */
	public static Intent createIntent(Context context, long displayAt) {
		Intent intent = new Intent(context, ChatDetailActivity.class);
		intent.putExtra("jp.garrator.couples.CHAT_DISPLAY_AT", displayAt);
		return intent;
	}

	private void setFragment(Intent intent) {
		// The value read here is the displayAt given to createIntent; if the extra is missing, the
		// fragment receives 0.
		long chatId = intent.getLongExtra("jp.garrator.couples.CHAT_DISPLAY_AT", 0L);
		Fragment fragment = ChatDetailFragment.newInstance(chatId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.activity_chat_detail_fragment_container, fragment);
		ft.commitAllowingStateLoss();
	}

}
