/*
 * Routes a notification tap: reads the unread value and a target name from the launching intent,
 * maps the target to a main-screen tab, and restarts MainActivity on that tab. Albums and photos
 * go to the talk tab, events to the other tab, and profiles and questions to the notice tab.
 * Invites, couples, chats and settings start nothing.
 */
package jp.garrator.couples.ui;

import android.content.Intent;
import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.item.ActionBarTabItem;
import jp.garrator.couples.item.TargetItem;

public class PushActivity extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
           setContentView(R.layout.activity_push);
           receive(getIntent());
    }

    private void receive(Intent intent) {
        String unread = intent.getStringExtra("unread");

        Bundle bundle = intent.getBundleExtra("target");
        // The target name sits inside a nested bundle extra, also keyed "target", not directly on
        // the intent.
        String target = bundle.getString("target");

        if (target.equals(TargetItem.INVITES.target)) {
            // 招待
        } else if (target.equals(TargetItem.COUPLES.target)) {
            // カップル
        } else if (target.equals(TargetItem.CHATS.target)) {
            // チャット
        } else if (target.equals(TargetItem.ALBUMS.target)) {
            // アルバム
            startMainActivity(ActionBarTabItem.TALK.getId(), unread);
        } else if (target.equals(TargetItem.PHOTOS.target)) {
            // 写真
            startMainActivity(ActionBarTabItem.TALK.getId(), unread);
        } else if (target.equals(TargetItem.EVENTS.target)) {
            // イベント
            startMainActivity(ActionBarTabItem.OTHER.getId(), unread);
        } else if (target.equals(TargetItem.PROFILES.target)) {
            // プロフィール
            startMainActivity(ActionBarTabItem.NOTICE.getId(), unread);
        } else if (target.equals(TargetItem.QUESTIONS.target)) {
            // ヒミツ
            startMainActivity(ActionBarTabItem.NOTICE.getId(), unread);
        } else if (target.equals(TargetItem.SETTINGS.target)) {
            // 設定
        }
    }

    public void startMainActivity(int position, String unread) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so MainActivity becomes its only
        // activity. This screen then finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("main_tab_position", position);
        intent.putExtra("main_tab_chat_unread", unread);
        startActivity(intent);
        finish();
    }

}
