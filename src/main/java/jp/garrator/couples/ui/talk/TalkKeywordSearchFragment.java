/*
 * Shows a chat keyword search panel: a themed search bar whose text changes are debounced through
 * RxBinding and then drive a background message lookup whose hits fill a list adapter. Input
 * shorter than two characters only resets the panel to a translucent, empty state, while two or
 * more characters start a search whose result is applied only if the box still holds that same
 * keyword. Taps, result clicks and result display are reported to a SearchListener found at attach
 * time. The text subscription is created in onCreateView and released in onDestroyView.
 */
package jp.garrator.couples.ui.talk;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.model.User;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * <P>
 * トークのキーワード検索フラグメント。
 * </P>
 */
public class TalkKeywordSearchFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    /**
     * Debounced text-change subscription created in onCreateView; onDestroyView unsubscribes it so
     * no callback touches views after they are gone.
     */
    private Subscription mSubscription;

    /**
     * Receiver of cancel, result-click and result-shown events; stays null when neither the
     * activity nor the parent fragment implements SearchListener, and every call site checks for
     * that.
     */
    private SearchListener mListener;

    private EditText mSearchInputEditText;

    private ImageView mResetButton;

    private View mEmptyView;

    private TextView mResultCount;

    private View mSearchBar;

    private KeywordSearchResultAdapter mAdapter;

    /**
     * Last keyword of two or more characters handed to a search, set before the lookup finishes;
     * onItemClick passes it along with the tapped message.
     */
    private String mKeyword;

    /**
     * Resource id, not a color value, of the translucent backdrop used for the result area while
     * no results are shown; white replaces it once hits arrive.
     */
    private int transColor = R.color.trans_black_for_chat_fragment_container_bg;

    private View mResultView;

    /**
     * Full-screen backdrop behind the panel; tapping it cancels the search only while its click
     * listener is attached, which is before any result has been shown.
     */
    private View mBackGroundView;

    /**
     * インスタンス生成(Fragmentのnewルール)
     *
     * @return 生成したフラグメント
     */
    public static TalkKeywordSearchFragment newInstance() {
        return new TalkKeywordSearchFragment();
    }

    /**
     * The activity is checked first, so when both the activity and the parent fragment implement
     * SearchListener the activity wins.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parentFragment = getParentFragment();
        if (activity instanceof SearchListener) {
            mListener = (SearchListener) activity;
        } else if (parentFragment instanceof SearchListener) {
            mListener = (SearchListener) parentFragment;
        }
    }

    /**
     * Builds the panel, applies theme colors, opens the keyboard on the search box and wires the
     * debounced search pipeline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_talk_keyword_search, container, false);
        // 検索キーワード用EditText
        mSearchInputEditText = (EditText) fragment.findViewById(R.id.talk_keyword_search_input);
        // Switches the window's soft-input mode with the box's focus: pan while it is focused,
        // resize otherwise, so the rest of the screen is not resized while searching.
        mSearchInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // FragmentにフォーカスがあるときはソフトウェアキーボードのPanを有効に
                    getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } else {
                    // Fragment+背面のフォーカスがないときはResizeに戻す
                    getFragmentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }
        });
        mSearchInputEditText.setOnClickListener(this);
        mSearchInputEditText.setOnEditorActionListener(this);
        mSearchInputEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getFragmentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open right after requesting focus, so the user can type as soon as
        // the panel appears.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        mResetButton = (ImageView) fragment.findViewById(R.id.talk_keyword_search_reset);
        mResetButton.setOnClickListener(this);
        // キャンセル(EditTextの右隣のボタン)
        View talkClose = fragment.findViewById(R.id.talk_keyword_search_cancel);
        talkClose.setOnClickListener(this);

        // 検索結果リストビュー周り
        ListView listView = (ListView) fragment.findViewById(R.id.fragment_talk_keyword_search_listview);
        listView.setOnItemClickListener(this);
        mAdapter = new KeywordSearchResultAdapter(getFragmentActivity());
        listView.setAdapter(mAdapter);
        // 検索結果が0件の場合に表示
        mEmptyView = fragment.findViewById(R.id.include_no_keyword_search_result_container);
        mEmptyView.setVisibility(View.GONE);
        // 検索結果件数
        mResultCount = (TextView) fragment.findViewById(R.id.fragment_talk_keyword_search_result_count_text_view);
        mResultCount.setVisibility(View.GONE);
        // 検索結果表示領域
        mResultView = fragment.findViewById(R.id.fragment_talk_keyword_search_result);
        // 背景
        mBackGroundView = fragment.findViewById(R.id.fragment_talk_keyword_search_background);
        mBackGroundView.setOnClickListener(this);

        //検索ボックスバー
        mSearchBar = fragment.findViewById(R.id.talk_keyword_search_bar);
        mSearchBar.setOnClickListener(this);

        ThemeColorItem theme = ThemeColorHelper.getTheme(getFragmentActivity());

        // Only the navy blue theme tints the reset icon white; every other theme clears any filter
        // so the icon keeps its own colors.
        if (theme == ThemeColorItem.NAVY_BLUE) {
            mResetButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        } else {
            mResetButton.clearColorFilter();
        }

        mSearchBar.setBackgroundResource(theme.getColorResId());
        // 検索バー内丸角テキストエリアのカラー設定
        LayerDrawable layerDrawable = (LayerDrawable) (getResources().getDrawable(R.drawable.drw_talk_keyword_search_input_bg));
        // Both rounded layers of the input background are recolored with the theme color before
        // the drawable is set on the input area.
        GradientDrawable drawable1 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.talk_keyword_search_edit_1);
        GradientDrawable drawable2 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.talk_keyword_search_edit_2);
        drawable1.setColor(getResources().getColor(theme.getColorResId()));
        drawable2.setColor(getResources().getColor(theme.getColorResId()));
        View view = fragment.findViewById(R.id.talk_keyword_search_input_area);
        view.setBackgroundDrawable(layerDrawable);

        StateListDrawable drawableYourMsg = new StateListDrawable();
        // The first matching state wins: the not-pressed entry shows the theme color and the
        // pressed entry shows the theme's border color, giving the cancel button press feedback.
        drawableYourMsg.addState(new int[] { -android.R.attr.state_pressed },
            new ColorDrawable(getFragmentActivity().getResources().getColor(theme.getColorResId())));
        drawableYourMsg.addState(new int[] { android.R.attr.state_pressed },
            new ColorDrawable(getFragmentActivity().getResources().getColor(theme.getColorBorderResId())));
        talkClose.setBackgroundDrawable(drawableYourMsg);
        // 500ミリ秒以内に次の入力が無ければ判定して検索表示する
        mSubscription = RxTextView.textChanges(mSearchInputEditText)
                .throttleWithTimeout(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        // RxBinding emits the current text on subscribe, so the empty branch also
                        // sets up the panel's first state after the initial delay.
                        if (charSequence.length() == 0) {
                            /** 検索キーワードが 0 文字、初期状態の初期検索状態の時の処理 */
                            mResetButton.setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.GONE);
                            mAdapter.clear();
                            mResultCount.setText(null);
                            mResultCount.setVisibility(View.GONE);
                            mResultView.setVisibility(View.VISIBLE);
                            mResultView.setBackgroundColor(getResources().getColor(transColor));
                            mBackGroundView.setVisibility(View.VISIBLE);
                            // Reattaches the backdrop click listener, which a shown result
                            // removes, so after clearing the text a backdrop tap cancels again.
                            mBackGroundView.setOnClickListener(TalkKeywordSearchFragment.this);
                        } else if (charSequence.length() == 1) {
                            /** 検索キーワードが 1 文字の時の処理 */
                            mResetButton.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.GONE);
                            mAdapter.clear();
                            mResultCount.setText(null);
                            mResultCount.setVisibility(View.GONE);
                            mResultView.setVisibility(View.VISIBLE);
                            mResultView.setBackgroundColor(getResources().getColor(transColor));
                            mBackGroundView.setVisibility(View.VISIBLE);
                            mBackGroundView.setOnClickListener(TalkKeywordSearchFragment.this);
                        } else {
                            /** 検索キーワードが 2 文字以上になった場合の処理 */
                            mResetButton.setVisibility(View.VISIBLE);

                            // 検索処理を行う
                            final String keyword = charSequence.toString();
                            mKeyword = keyword;
                            // doInBackground uses the keyword captured when the task is created.
                            // Tasks go to the shared thread pool, so several searches can run at
                            // once.
                            new AsyncTask<Void, Void, List<TalkMessage>>() {

                                @Override
                                protected List<TalkMessage> doInBackground(Void... params) {
                                    return TalkMessage.findByKeyword(keyword);
                                }

                                @Override
                                protected void onPostExecute(List<TalkMessage> talkMessages) {
                                    super.onPostExecute(talkMessages);

                                    // Activityが無いもしくはDetach済みの場合は処理しない
                                    if (getActivity() == null || isDetached()) {
                                        return;
                                    }
                                    // Drops a result whose keyword no longer matches the box.
                                    // Typing "ab", pausing, then "abc" may finish the "ab" lookup
                                    // last; without this check it would overwrite the "abc" hits.
                                    if (!keyword.equals(mSearchInputEditText.getText().toString())) {
                                        return;
                                    }
                                    boolean hasResult;
                                    // A null or empty result shows the no-result view and hides
                                    // both the count and the list area.
                                    if (talkMessages == null || talkMessages.isEmpty()) {
                                        mEmptyView.setVisibility(View.VISIBLE);
                                        mResultCount.setVisibility(View.GONE);
                                        mResultView.setVisibility(View.GONE);
                                        hasResult = false;
                                    } else {
                                        mEmptyView.setVisibility(View.GONE);
                                        mResultCount.setVisibility(View.VISIBLE);
                                        mResultCount.setText(getString(R.string.keyword_search_result_count, talkMessages.size()));
                                        mResultView.setVisibility(View.VISIBLE);
                                        // A white background replaces the translucent one so
                                        // result rows read as an opaque list over the chat.
                                        mResultView.setBackgroundColor(getResources().getColor(R.color.white));
                                        hasResult = true;
                                    }
                                    mBackGroundView.setVisibility(View.VISIBLE);
                                    // With a result on screen, a backdrop tap no longer cancels;
                                    // only the cancel button does until the text is cleared or cut
                                    // to one character.
                                    mBackGroundView.setOnClickListener(null);
                                    if (mListener != null) {
                                        mListener.onShowSearchResult(hasResult);
                                    }

                                    // The keyword is set before the rows are replaced, because the
                                    // adapter uses it when it renders each row.
                                    mAdapter.setKeyword(keyword);
                                    mAdapter.clear();
                                    mAdapter.addAll(talkMessages);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the debounced stream with the view; a search already running still reaches
        // onPostExecute, which returns early once the activity is gone or the fragment is
        // detached.
        mSubscription.unsubscribe();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_keyword_search_input:
                // Reopens the list area only when both it and the no-result view are hidden,
                // leaving a visible no-result message in place.
                if (mResultView.getVisibility() == View.GONE && mEmptyView.getVisibility() == View.GONE) {
                    mResultView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.talk_keyword_search_reset:
                /** EditText 内の削除ボタン処理 */
                mSearchInputEditText.setText("");
                mResetButton.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mAdapter.clear();
                // Requests a redraw of the now empty list straight away after clearing it.
                mAdapter.notifyDataSetChanged();
                mResultCount.setText(null);
                mResultCount.setVisibility(View.GONE);
                mResultView.setVisibility(View.VISIBLE);
                mResultView.setBackgroundColor(getResources().getColor(transColor));
                break;
            case R.id.talk_keyword_search_cancel:
            // The cancel button and the backdrop share one path; the fragment does not remove
            // itself and leaves closing the panel to the listener.
            case R.id.fragment_talk_keyword_search_background:
            /** キャンセルボタンまたは背景が押されたときのロジック */
                if (mListener != null) {
                    mListener.onSearchCancel();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            TalkMessage talkMessage = (TalkMessage) parent.getItemAtPosition(position);
            mListener.onSearchTalkMessageClick(talkMessage, mKeyword);
            mBackGroundView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is consumed, and it just hides the keyboard since
        // searching already runs on text change; other actions return false and keep default
        // handling.
        boolean doneConsumed = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            WindowHelper.hideSoftInputFromWindow(getFragmentActivity());
            doneConsumed = true;
        }
        return doneConsumed;
    }

    @Override
    protected String getGAScreenName() {
        // Screen name passed to the base fragment's analytics reporting.
        return "キーワード検索";
    }

    /**
     * Empties the list and restores the translucent, countless result area, but leaves the search
     * text, the reset button and the no-result view as they are.
     */
    public void clearSearchResult() {
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mResultView.setVisibility(View.VISIBLE);
        mResultView.setBackgroundColor(getResources().getColor(transColor));
        mResultCount.setText(null);
        mResultCount.setVisibility(View.GONE);
    }

    /**
     * <p>
     * キーワード検索結果リストのアダプタ。
     * </p>
     */
    private static class KeywordSearchResultAdapter extends ArrayAdapter<TalkMessage> {
        /**
         * 検索したキーワード。
         */
        private String mKeyword;

        /**
         * setKeyword
         *
         * @param keyword keyword
         */
        public void setKeyword(String keyword) {
            this.mKeyword = keyword;
        }

        /**
         * My情報。
         */
        private Myself mMyself;

        /**
         * パートナー情報。
         */
        private User mPartner;

        /**
         * インフレータ。
         */
        private LayoutInflater mLayoutInflater;

        /**
         * コンストラクタ。
         *
         * @param context コンテキスト
         */
        public KeywordSearchResultAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout; the current
            // user and partner are loaded once here, so icon URLs reflect the data at construction
            // time.
            super(context, 0);
            this.mMyself = Myself.find();
            this.mPartner = User.findByIdentity(this.mMyself.getPartnerId());

            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TalkMessage talkMessage = getItem(position);
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag only when convertView is null.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_talk_search, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_talk_search_message_icon);
                holder.message = (TextView) convertView.findViewById(R.id.item_talk_search_message);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Messages sent by the current user show their own icon; all others show the partner's
            // icon.
            if (talkMessage.isFromMe()) {
                // 自分のアイコン画像URLを設定
                Glide.with(getContext()).load(mMyself.getImageUrl()).fitCenter().into(holder.icon);
            } else {
                // 相手のアイコン画像URLを設定
                Glide.with(getContext()).load(mPartner.getImageUrl()).fitCenter().into(holder.icon);
            }

            // テキストの取得と整形
            String text = talkMessage.getText();
            // The message text is first reshaped around the keyword, and sticon spans are then
            // computed on that reshaped string, so their begin and end indexes refer to the text
            // actually displayed.
            SpannableString str = new SpannableString(TalkMessageHelper.parseKeywordSearchResult(getContext(),text, mKeyword));

            // スタンプ等のスパン処理
            int sticonSizePixel = (int) getContext().getResources().getDimension(R.dimen.history_adapter_talk);
            List<TalkMessageToken> tokenList = TalkMessageHelper.getSticonSpanTokens(getContext(), str.toString(), sticonSizePixel);
            for (TalkMessageToken token : tokenList) {
                str.setSpan(token.characterStyle, token.beginIndex, token.endIndex, token.flags);
            }
            holder.message.setText(str);
            return convertView;
        }

        /**
         * <p>
         * ViewHolder。
         * </p>
         */
        private static class ViewHolder {
            public ImageView icon;

            public TextView message;
        }
    }

    /**
     * 検索操作のリスナー。
     */
    public interface SearchListener {
        /**
         * 検索結果リストタッチ時コマンド。
         *
         * @param message 検索結果データ
         * @param keyword 検索ワード
         */
        void onSearchTalkMessageClick(TalkMessage message, String keyword);

        /**
         * キャンセルボタン押下処理。
         */
        void onSearchCancel();

        /**
         * トークキーワード検索で、検索結果を表示したときの処理。
         *
         * @param hasResult 検索結果が一件以上あるかどうか
         */
        void onShowSearchResult(boolean hasResult);
    }
}
