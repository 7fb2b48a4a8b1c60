/*
 * Lets the user choose how an event repeats. It reads the current frequency and weekday list from
 * the launching Intent, checks the matching row in the list, and shows a footer with the chosen
 * weekdays only while WEEKLY is selected. Tapping the footer opens a weekday picker, whose result
 * replaces the shared mSelectedDayOfWeekList and refreshes the footer text. Leaving by the back
 * key or the title bar home button returns the checked frequency as RESULT_OK, plus the weekdays
 * only for WEEKLY. Row positions are used directly as indices into RecurrenceFrequency.values(),
 * so the string array and the enum must keep the same order.
 */
package jp.garrator.couples.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.adapter.SettingAdapter.SelectType;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.RRuleUtils;
import jp.garrator.couples.util.RRuleUtils.DayOfWeek;
import jp.garrator.couples.util.RRuleUtils.RecurrenceFrequency;

/**
 * イベントの繰り返し選択画面。
 * 
 */
public class EventRecurrenceSettingActivity extends BaseActivity
        implements OnItemClickListener {

    // 繰り返し頻度キー
    public static final String KEY_RECURRENCE_ITEM = "event_recurrence_item";

    // 選択した繰り返し頻度キー
    public static final String SELECTED_RECURRENCE_ITEM = "event_recurrence_selected_item";

    // 曜日更新リクエストコード
    private static final int REQUEST_RECURRENCE_DAY_OF_WEEK = 0;

    // 選択した繰り返し頻度曜日キー
    public static final String SELECTED_RECURRENCE_DAY_OF_WEEK_ITEM = "event_recurrence_day_of_week_selected_item";

    // 繰り返し頻度曜日キー
    public static final String KEY_RECURRENCE_DAY_OF_WEEK_ITEM = "event_recurrence_day_of_week_item";

    // 繰り返し頻度選択List
    private ListView mListView;

    // 繰り返し頻度Adapter
    private SettingAdapter mAdapter;

    // フッター
    private View mFooter;

    // 繰り返し頻度曜日表示
    private TextView mFooterSelectedDayOfWeekMessage;

    // 選択した繰り返しの曜日リスト
    private List<DayOfWeek> mSelectedDayOfWeekList;

    /**
     * 画面起動用のIntentを生成する。
     * 
     * @param c
     *            コンテキスト
     * @param recurrenceFrequency
     *            選択した繰り返し頻度
     * @param dayOfWeekList
     *            繰り返し頻度曜日リスト
     */
    public static Intent createIntent(Context c,
            RecurrenceFrequency recurrenceFrequency,
            List<DayOfWeek> dayOfWeekList) {
        Intent intent = new Intent(c, EventRecurrenceSettingActivity.class);
        intent.putExtra(KEY_RECURRENCE_ITEM, recurrenceFrequency);
        // The cast selects the Serializable overload of putExtra, so the list passed in must be a
        // Serializable implementation, such as ArrayList, or null.
        intent.putExtra(KEY_RECURRENCE_DAY_OF_WEEK_ITEM,
                (Serializable) dayOfWeekList);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_alarm_setting);
        setTitle(getString(R.string.calendar_recurrence));

        mListView = getLv(R.id.activity_event_alarm_setting_list_view);
        mListView.setDividerHeight(0);
        // The footer is attached before setAdapter, which older ListView versions require.
        // Building it here also sets mFooterSelectedDayOfWeekMessage, which refreshFooterView and
        // onActivityResult depend on.
        mListView.addFooterView(getFooter());

        mAdapter = new SettingAdapter(this, null, 0,
                getResources().getStringArray(R.array.calendar_recurrence_list), true, null, true,
                SelectType.SELECT);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // This runs after the adapter is set, so the checked row and the footer visibility reflect
        // the Intent extras.
        initCheck();
    }

    /**
     * フッタービューを取得する。
     * 
     * @return　繰り返し頻度曜日選択用フッタービュー
     */
    private View getFooter() {
        // The footer is created lazily once, and later calls return the same view.
        if (mFooter == null) {
            // フッタービューを取得する。
            mFooter = getLayoutInflater().inflate(R.layout.footer_setting_reccurence,
                    null);
            mFooterSelectedDayOfWeekMessage = (TextView) mFooter
                    .findViewById(R.id.footer_setting_reccurence_message);
            // At this point in onCreate mSelectedDayOfWeekList is still null, so the text is empty
            // until initCheck loads the list and refreshes the footer.
            mFooterSelectedDayOfWeekMessage.setText(getDisplayDayOfWeek());

            // 曜日選択画面に遷移する。
            mFooter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = EventRecurrenceDayOfWeekSettingActivity
                            .createIntent(EventRecurrenceSettingActivity.this, mSelectedDayOfWeekList);
                    // The picked weekdays come back through onActivityResult under
                    // REQUEST_RECURRENCE_DAY_OF_WEEK.
                    startActivityForResult(intent, REQUEST_RECURRENCE_DAY_OF_WEEK);
                }
            });
        }
        return mFooter;
    }

    /**
     * リストの選択状態を初期化する。
     */
    private void initCheck() {
        RecurrenceFrequency selectItem = (RecurrenceFrequency) getIntent()
                .getSerializableExtra(KEY_RECURRENCE_ITEM);
        // If the extra is missing or matches no value, row 0 and the first enum value are used.
        int index = 0;

        // 表示リスト（選択リスト）の数分ループする。
        for (int i = 0; i < RecurrenceFrequency.values().length; i++) {
            RecurrenceFrequency r = RecurrenceFrequency.values()[i];
            if (selectItem == r) {
                // Enum constants are unique, so at most one iteration matches, and the loop needs
                // no break.
                index = i;
            }
        }

        // 表示リスト（選択リスト）をチェックする。
        mListView.setItemChecked(index, true);
        mAdapter.notifyDataSetChanged();

        // 繰り返し頻度曜日を取得する。
        mSelectedDayOfWeekList = (List<DayOfWeek>) getIntent()
                .getSerializableExtra(KEY_RECURRENCE_DAY_OF_WEEK_ITEM);
        // The frequency is taken from index, not from selectItem, so a null extra falls back to
        // values()[0] instead of hiding the footer because of null.
        RecurrenceFrequency recurrence = RecurrenceFrequency.values()[index];

        // フッタービューを更新する。
        refreshFooterView(recurrence);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // タイトルバーの戻るボタン
            case android.R.id.home:
                // This finishes the activity with a result before super is called.
                finishWithSetResultData();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 指定の位置の選択リストをチェックする。
     * 
     * @param position
     *            指定した選択位置の配列位置
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // リストオブジェクトのチェック状態をOFFにする。
        for (int i = 0; i < mListView.getCount(); i++) {
            // Every row is cleared first, so only the tapped row stays checked.
            mListView.setItemChecked(i, false);
        }

        // リストオブジェクトの選択リストをチェックする。
        mListView.setItemChecked(position, true);

        // フッタービューを更新する。
        RecurrenceFrequency recurrence = RecurrenceFrequency.values()[position];

        // For example, tapping the row whose position equals WEEKLY's ordinal shows the footer,
        // and any other row hides it.
        refreshFooterView(recurrence);
    }

    /**
     * 選択した位置情報（繰り返し頻度、繰り返し頻度曜日）を呼び出し元の画面に返す。
     */
    private void finishWithSetResultData() {
        // If no row is checked, the first frequency is returned.
        int resultIndex = 0;

        // リストビュー分ループする。
        for (int i = 0; i < mListView.getCount(); i++) {

            // 位置のインデックスがチェックされていた場合
            if (mListView.isItemChecked(i)) {
                resultIndex = i;
                break;
            }
        }
        // 繰り返し頻度を取得する。
        RecurrenceFrequency recurrence = RecurrenceFrequency.values()[resultIndex];

        // 呼び出し元に返す値を設定する。
        Intent intent = new Intent();
        intent.putExtra(SELECTED_RECURRENCE_ITEM, recurrence);

        // 繰り返し頻度曜日はweeklyの場合のみ設定する。
        if (recurrence == RecurrenceFrequency.WEEKLY) {
            // For other frequencies this extra is left out, so the caller reads null for the
            // weekdays.
            intent.putExtra(SELECTED_RECURRENCE_DAY_OF_WEEK_ITEM,
                    (Serializable) mSelectedDayOfWeekList);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the result is always set before the activity closes.
        finishWithSetResultData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_RECURRENCE_DAY_OF_WEEK:
            if (resultCode == RESULT_OK) {

                // 繰り返し頻度曜日を取得する。
                mSelectedDayOfWeekList = (List<DayOfWeek>) data
                        .getSerializableExtra("event_day_of_week_items");

                // 曜日選択フッタービューを更新する。
                mFooterSelectedDayOfWeekMessage.setText(getDisplayDayOfWeek());
            }

            break;
        default:
            break;
        }
    }

    /**
     * 指定した繰り返し頻度に合わせてフッタービューを更新する。
     * 
     * @param recurrence
     */
    private void refreshFooterView(RecurrenceFrequency recurrence) {
        if (recurrence == RecurrenceFrequency.WEEKLY) {
            mFooterSelectedDayOfWeekMessage.setText(getDisplayDayOfWeek());
            mFooter.setVisibility(View.VISIBLE);
        } else {
            // ListView.GONE is the inherited View.GONE constant.
            mFooter.setVisibility(ListView.GONE);
        }
    }

    /**
     * 曜日の名称文字列を取得する。
     * 
     * @return　曜日の名称文字列
     */
    private String getDisplayDayOfWeek() {
        StringBuffer sb = new StringBuffer();

        if (mSelectedDayOfWeekList != null) {

            // 選択した繰り返し頻度曜日分のループ
            for (DayOfWeek dayOfWeek : mSelectedDayOfWeekList) {
                if (sb.length() > 0) {
                    // Names are joined with "、", so two selected days give "first、second". A null
                    // or empty list gives "".
                    sb.append("、");
                }
                sb.append(getString(dayOfWeek.getSimpleStringResId()));
            }
        }
        return sb.toString();
    }

    @Override
    protected String getGAScreenName() {
        // This is the fixed screen name returned for BaseActivity's getGAScreenName hook.
        return "繰り返し";
    }
}
