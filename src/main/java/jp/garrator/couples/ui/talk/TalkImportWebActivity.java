package jp.garrator.couples.ui.talk;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * トーク履歴の取り込み結果 (サーバーが返した HTML、extra "html_data") を表示する画面
 */
public class TalkImportWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_import_web);
        setTitle(getString(R.string.chat_import_get_talk));
        WebView webView = (WebView) findViewById(R.id.activity_talk_import_web_view);
        String html = getIntent().getStringExtra("html_data");
        webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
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
