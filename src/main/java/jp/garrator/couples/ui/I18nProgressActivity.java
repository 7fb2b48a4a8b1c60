/*
 * Shows a centred spinner while I18nHelper deletes the stored language-specific contents, then
 * restarts the app at SplashActivity in a fresh task and closes this screen.
 * ThreadHelper.runInBackgroundThenUi gets the delete as its first task and the restart as its
 * second.
 */
package jp.garrator.couples.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.ThreadHelper;

/**
 * 端末の言語が変わった時に、言語ごとの内容 (質問、予定、記事など) を消して最初から読み直す
 */
public class I18nProgressActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        setEmptyTitle();

        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the delete does not hold this activity.
                I18nHelper.deleteAll(getApplicationContext());
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The start screen fetches the contents again in the new language.
                Intent intent = new Intent(I18nProgressActivity.this, SplashActivity.class);
                // NEW_TASK together with CLEAR_TASK drops every activity of the old task, this one
                // included, so no screen holding old-language contents stays on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

}
