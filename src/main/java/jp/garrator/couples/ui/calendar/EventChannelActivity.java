package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * イベントチャンネル (公開カレンダー) 一覧 (EventChannelFragment) の Activity.
 */
public class EventChannelActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, EventChannelActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_host_container, EventChannelFragment.newInstance())
                    .commit();
        }
    }
}
