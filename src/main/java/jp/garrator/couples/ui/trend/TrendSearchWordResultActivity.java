/*
 * Shows search results under a header with a search field, a back button and a clear button.
 * searchWord builds the intent with the key "query" and the search word. onCreate fills the field
 * with that word and, on first creation only, adds the results fragment. Submitting a new search
 * starts another instance of this activity on top instead of refreshing the current one. The text
 * watcher keeps the clear button visible only while the field has text.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

public class TrendSearchWordResultActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    private static final String EXTRA_KEY = "EXTRA_KEY";
    private static final String EXTRA_VALUE = "EXTRA_VALUE";

    private EditText mHeaderInput;
    private View mHeaderInputCancel;

    /**
     * The key is always "query". The results fragment passes it, with the word, to the article
     * search request.
     */
    public static Intent searchWord(Context context, String word) {
        Intent intent = new Intent(context, TrendSearchWordResultActivity.class);
        intent.putExtra(EXTRA_KEY, "query");
        intent.putExtra(EXTRA_VALUE, word);
        return intent;
    }

    @Override
    protected String getGAScreenName() {
        return "デート検索結果画面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.status_bar_home);
        // キーボードが自動的に出るのを防ぐ
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_trend_search_word_result);

        // ヘッダーへのタッチイベントをブロック
        getV(R.id.activity_trend_search_result_header_layout).setClickable(true);


        View headerBack = getV(R.id.trend_header_search_back);
        headerBack.setOnClickListener(this);
        mHeaderInput = getEt(R.id.trend_header_search_input);
        mHeaderInput.setOnEditorActionListener(this);
        mHeaderInput.addTextChangedListener(this);
        mHeaderInputCancel = getV(R.id.trend_header_search_cancel);
        mHeaderInputCancel.setOnClickListener(this);

        String key = getIntent().getStringExtra(EXTRA_KEY);
        String value = getIntent().getStringExtra(EXTRA_VALUE);

        // This needs an intent built by searchWord; with no EXTRA_KEY, key is null and this line
        // throws.
        if (key.equals("query")) {
            // Setting the text triggers afterTextChanged, so a non-empty word also shows the clear
            // button.
            mHeaderInput.setText(value);
        }

        // After recreation the fragment manager has already restored the results fragment, and
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            TrendSearchResultFragment fragment = TrendSearchResultFragment.newInstance(key, value);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.activity_trend_search_result_content, fragment);
            transaction.commit();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trend_header_search_back:
                finish();
                break;
            case R.id.trend_header_search_cancel:
                mHeaderInput.setText("");
                mHeaderInputCancel.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the search action is handled. It returns true even for empty input, so the keyboard
        // action is consumed without starting a search.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String inputWord = v.getText().toString();
            if (!TextUtils.isEmpty(inputWord)) {
                // A new results screen opens on top, so pressing back returns to the previous
                // word's results.
                Intent intent = searchWord(getApplicationContext(), inputWord);
                startActivity(intent);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, typing one letter shows the clear button, and deleting it, or tapping
        // clear, hides the button again.
        if (s.length() > 0) {
            mHeaderInputCancel.setVisibility(View.VISIBLE);
        } else {
            mHeaderInputCancel.setVisibility(View.GONE);
        }
    }
}
