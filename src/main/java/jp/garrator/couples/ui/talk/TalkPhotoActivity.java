package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * トークで送った写真・動画の一覧画面
 */
public class TalkPhotoActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, TalkPhotoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_photo);
        setTitle(getString(R.string.chat_menu_photo));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_talk_photo_container, PhotoGridFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
