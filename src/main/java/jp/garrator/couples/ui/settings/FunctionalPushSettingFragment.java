/*
 * Edits per-feature push notification switches shown as a multiple-choice checklist. SettingItem
 * maps each switch to a row position, and the position depends on whether the date feature is
 * enabled, since that choice also selects which of two string arrays fills the list. onResume
 * rebuilds the adapter and calls refresh, which checks rows first from the locally stored Push and
 * then from the server's response. update writes the checked state back on every row tap, on pause
 * and on the home action: it saves the local Push and sends the values through
 * Push.updateFunctionalSettings. mRefreshToken is shared by refresh and taps, so a late server
 * response is dropped once the user has touched the list.
 */
package jp.garrator.couples.ui.settings;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.SettingAdapter;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.request.SettingRequest;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.util.CouplesError;

/**
 * FunctionalPushSettingFragment.
 * 
 * <p>
 * 機能別通知のフラグメント
 *
 */
public class FunctionalPushSettingFragment extends BaseListFragment {

    private ListView mListView = null;
    private SettingAdapter mSettingAdapter = null;
    /**
     * Set in onResume before refresh runs. update and setListViewItems pass it to getPosition, so
     * they depend on it being set.
     */
    private Context mContext;
    /**
     * Incremented by each refresh and each tap. A server response is applied only while this still
     * equals the value captured when its request was sent.
     */
    private int mRefreshToken = 0;

    public static FunctionalPushSettingFragment newInstance() {
        return new FunctionalPushSettingFragment();
    }

    /**
     * Row positions for each switch: the first number applies when the date feature is enabled,
     * the second when it is not. Gaps are rows with no switch. For example, EVENT_CREATE is row 7
     * in the full list and row 5 in the list without date items. ARTICLES has -1 in the second
     * set, which is outside any list position.
     */
    private enum SettingItem {
        CHAT_CREATE(1, 1),
        CHAT_BACKGROUND_UPDATE(2, 2),
        CHAT_COMMENT_CREATE(3, 3),
        ARTICLES(5, -1),
        EVENT_CREATE(7, 5),
        EVENT_UPDATE(8, 6),
        EVENT_COMMENT_CREATE(9, 7),
        ALBUM_CREATE(11, 9),
        ALBUM_UPDATE(12, 10),
        PHOTO_CREATE(13, 11),
        PHOTO_COMMENT_CREATE(14, 12),
        NOTE_CREATE(16, 14),
        POST_CREATE(17, 15),
        ANSWER_CREATE(19, 17),
        QUESTION_COMMENT_CREATE(20, 18),
        PROFILE_UPDATE(22, 20),
        FAVORITE_CREATE(24, 22),
        TOP_IMAGE_UPDATE(26, 24),
        NOTICE(28, 26),

        /**
         * Fallback returned by toItem when no entry's position matches. 999 lies well beyond every
         * position listed above.
         */
        NULL(999, 999);
        private int mJapanPosition;

        private SettingItem(int japanPosition, int taiwanPosition){
            this.mJapanPosition = japanPosition;
            this.mTaiwanPosition = taiwanPosition;
        }

        /**
         * Scans the entries in declaration order and returns the first whose current position
         * equals the argument, or NULL if none does. For example, position 7 yields EVENT_CREATE
         * with the date feature enabled and EVENT_COMMENT_CREATE without it.
         */
        private static SettingItem toItem(Context context, int position) {
            final SettingItem[] items = values();
            SettingItem result = NULL;
            for (SettingItem item : items) {
                if(item.getPosition(context) == position){
                    result = item;
                    break;
                }
            }
            return result;
        }

        private int mTaiwanPosition;

        /**
         * Uses the same date check as getSettingArray, so positions line up with whichever string
         * array filled the list.
         */
        public int getPosition(Context context){
            return I18nHelper.isDateEnabled(context) ? mJapanPosition : mTaiwanPosition;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        setTitle(R.string.menu_notification_setting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The footer is added here, before onResume sets the list adapter. Adding it first keeps
        // the call order older ListView versions require.
        mListView = getListView();
        View footer = getActivity().getLayoutInflater().inflate(R.layout.footer_push_setting, null);
        mListView.addFooterView(footer);
    }

    @Override
    public void onResume() {
        super.onResume();
        ColorDrawable separate_line_color = new ColorDrawable(getResources().getColor(R.color.couples_number104));
        mListView.setDivider(separate_line_color);
        mListView.setDividerHeight(1);
        mListView.setBackgroundColor(getResources().getColor(R.color.couples_number107));
        // Multiple choice mode is set before the adapter is attached, so setItemChecked can mark
        // rows independently and taps toggle them.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A fresh adapter is built on every resume from the array chosen by the current date
        // setting. Its row order must match SettingItem's positions.
        mSettingAdapter = new SettingAdapter(getActivity(), getFragmentManager(), 0,
            getResources().getStringArray(getSettingArray()), true, false, SettingAdapter.SelectType.CHECK);

        setListAdapter(mSettingAdapter);

        // This must be assigned before refresh, because every getPosition call in the methods
        // below reads mContext.
        mContext = getActivity();
        refresh();
    }

    // デート機能が無効な場合はデート関連の項目を除いたリストを使う
    private int getSettingArray()
    {
        // The choice of array must agree with SettingItem.getPosition, which applies the same
        // check to pick row positions.
        return I18nHelper.isDateEnabled(getFragmentActivity()) ? R.array.functional_push_list
            : R.array.functional_push_list_except_date;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves the current checks even if no row was tapped. After the home
        // action, this runs a second time with the same values.
        final SparseBooleanArray checked = mListView.getCheckedItemPositions();
        final Push push = Push.find();
        update(checked, push);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Bumping the token makes any server response still in flight ignored, so it cannot
        // overwrite this tap. By the time this runs, the ListView has already toggled the tapped
        // row's checked state.
        mRefreshToken++;
        final SparseBooleanArray checked = mListView.getCheckedItemPositions();
        final Push push = Push.find();
        update(checked, push);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                final SparseBooleanArray checked = mListView.getCheckedItemPositions();
                final Push push = Push.find();
                update(checked, push);

                getActivity().finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * updates switch from user selection
     */
    private void update(SparseBooleanArray checked, Push push) {
        // Each flag is read by its row position for the current list. Keys absent from the array
        // read as false; for example, with the date feature disabled, EVENT_CREATE is read from
        // key 5.
        final boolean push_notice = checked.get(SettingItem.NOTICE.getPosition(mContext));
        final boolean push_articles = checked.get(SettingItem.ARTICLES.getPosition(mContext));
        final boolean push_chat_create = checked.get(SettingItem.CHAT_CREATE.getPosition(mContext));
        final boolean push_chat_background_update = checked.get(SettingItem.CHAT_BACKGROUND_UPDATE.getPosition(mContext));
        final boolean push_chat_comment_create = checked.get(SettingItem.CHAT_COMMENT_CREATE.getPosition(mContext));
        final boolean push_event_create = checked.get(SettingItem.EVENT_CREATE.getPosition(mContext));
        final boolean push_event_update = checked.get(SettingItem.EVENT_UPDATE.getPosition(mContext));
        final boolean push_event_comment_create = checked.get(SettingItem.EVENT_COMMENT_CREATE.getPosition(mContext));
        final boolean push_album_create = checked.get(SettingItem.ALBUM_CREATE.getPosition(mContext));
        final boolean push_album_update = checked.get(SettingItem.ALBUM_UPDATE.getPosition(mContext));
        final boolean push_photo_create = checked.get(SettingItem.PHOTO_CREATE.getPosition(mContext));
        final boolean push_photo_comment_create = checked.get(SettingItem.PHOTO_COMMENT_CREATE.getPosition(mContext));
        final boolean push_note_create = checked.get(SettingItem.NOTE_CREATE.getPosition(mContext));
        final boolean push_post_create = checked.get(SettingItem.POST_CREATE.getPosition(mContext));
        final boolean push_answer_create = checked.get(SettingItem.ANSWER_CREATE.getPosition(mContext));
        final boolean push_question_comment_create = checked.get(SettingItem.QUESTION_COMMENT_CREATE.getPosition(mContext));
        final boolean push_profile_update = checked.get(SettingItem.PROFILE_UPDATE.getPosition(mContext));
        final boolean push_favorite_create = checked.get(SettingItem.FAVORITE_CREATE.getPosition(mContext));
        final boolean push_top_image_update = checked.get(SettingItem.TOP_IMAGE_UPDATE.getPosition(mContext));

        // 更新
        push.setPushNotice(push_notice);
        push.setPushArticles(push_articles);
        push.setPushChatCreate(push_chat_create);
        push.setPushChatBackgroundUpdate(push_chat_background_update);
        push.setPushChatCommentCreate(push_chat_comment_create);
        push.setPushEventCreate(push_event_create);
        push.setPushEventUpdate(push_event_update);
        push.setPushEventCommentCreate(push_event_comment_create);
        push.setPushAlbumCreate(push_album_create);
        push.setPushAlbumUpdate(push_album_update);
        push.setPushPhotoCreate(push_photo_create);
        push.setPushPhotoCommentCreate(push_photo_comment_create);
        push.setPushNoteCreate(push_note_create);
        push.setPushPostCreate(push_post_create);
        push.setPushAnswerCreate(push_answer_create);
        push.setPushQuestionCommentCreate(push_question_comment_create);
        push.setPushProfileUpdate(push_profile_update);
        push.setPushFavoriteCreate(push_favorite_create);
        push.setPushTopImageUpdate(push_top_image_update);
        // The local record is saved before the values are sent to the server. The outcome of the
        // server call is not observed here.
        push.save();

        // The flags are passed positionally, so their order must match the parameter order of
        // updateFunctionalSettings.
        Push.updateFunctionalSettings(getFragmentActivity(), push_notice, push_articles, push_chat_create,
            push_chat_background_update, push_chat_comment_create, push_event_create, push_event_update,
            push_event_comment_create, push_album_create, push_album_update, push_photo_create,
            push_photo_comment_create, push_note_create, push_post_create, push_answer_create,
            push_question_comment_create, push_profile_update, push_favorite_create, push_top_image_update);
    }

    /**
     * Local values are shown at once. The server's values replace them when the response arrives,
     * unless a row was toggled in the meantime.
     */
    private void refresh() {
        // Captures a new token so that only the newest refresh, and only if no tap followed it,
        // may apply the server's values.
        final int token = ++mRefreshToken;
        final Push push = Push.find();
        // Local values are shown at once, before the request is made.
        setListViewItems(push);

        SettingRequest.getInstance(mContext).getSettingsList(
            new RequestListener.SuccessListener<Push>() {

                @Override
                public void onResponse(Push response) {
                    // A tap or a later refresh after this request changes mRefreshToken, and the
                    // response is then discarded.
                    if (token == mRefreshToken) {
                        setListViewItems(response);
                    }
                }
            }, new RequestListener.FailureListener() {

                // On failure, the locally stored values remain shown.
                @Override
                public void onErrorResponse(CouplesError error) {
                }
            });
    }

    /**
     * Sets every row's checked state from the given Push, each at the position chosen by the
     * current date setting. It does not save or send anything.
     */
    private void setListViewItems(final Push push) {
        // ViewListの更新
        mListView.setItemChecked(SettingItem.CHAT_CREATE.getPosition(mContext), push.isPushChatCreate());
        mListView.setItemChecked(SettingItem.CHAT_BACKGROUND_UPDATE.getPosition(mContext),
            push.isPushChatBackgroundUpdate());
        mListView.setItemChecked(SettingItem.CHAT_COMMENT_CREATE.getPosition(mContext), push.isPushChatCommentCreate());
        mListView.setItemChecked(SettingItem.ARTICLES.getPosition(mContext), push.isPushArticles());
        mListView.setItemChecked(SettingItem.EVENT_CREATE.getPosition(mContext), push.isPushEventCreate());
        mListView.setItemChecked(SettingItem.EVENT_UPDATE.getPosition(mContext), push.isPushEventUpdate());
        mListView.setItemChecked(SettingItem.EVENT_COMMENT_CREATE.getPosition(mContext), push.isPushEventCommentCreate());
        mListView.setItemChecked(SettingItem.ALBUM_CREATE.getPosition(mContext), push.isPushAlbumCreate());
        mListView.setItemChecked(SettingItem.ALBUM_UPDATE.getPosition(mContext), push.isPushAlbumUpdate());
        mListView.setItemChecked(SettingItem.PHOTO_CREATE.getPosition(mContext), push.isPushPhotoCreate());
        mListView
            .setItemChecked(SettingItem.PHOTO_COMMENT_CREATE.getPosition(mContext), push.isPushPhotoCommentCreate());
        mListView.setItemChecked(SettingItem.NOTE_CREATE.getPosition(mContext), push.isPushNoteCreate());
        mListView.setItemChecked(SettingItem.POST_CREATE.getPosition(mContext), push.isPushPostCreate());
        mListView.setItemChecked(SettingItem.ANSWER_CREATE.getPosition(mContext), push.isPushAnswerCreate());
        mListView.setItemChecked(SettingItem.QUESTION_COMMENT_CREATE.getPosition(mContext),
            push.isPushQuestionCommentCreate());
        mListView.setItemChecked(SettingItem.PROFILE_UPDATE.getPosition(mContext), push.isPushProfileUpdate());
        mListView.setItemChecked(SettingItem.FAVORITE_CREATE.getPosition(mContext), push.isPushFavoriteCreate());
        mListView.setItemChecked(SettingItem.TOP_IMAGE_UPDATE.getPosition(mContext), push.isPushTopImageUpdate());
        mListView.setItemChecked(SettingItem.NOTICE.getPosition(mContext), push.isPushNotice());
    }

    @Override
    protected String getGAScreenName() {
        // Screen name reported for this screen.
        return "通知設定";
    }
}
