/*
 * Shows a scrolling list of history streams filtered through StreamHelper.getFavoriteStreams, and
 * lets the user open, share or play them. The first load reads the local store on a background
 * thread and displays the result. It then asks the server through Stream.getFavoriteList and, if
 * the response is not empty, re-reads the store from the first page. Scrolling to the last row
 * pages further rows in, using mCurrentOffset, and the broadcast receivers registered while
 * resumed trigger a full reload after a delay. All loads share mStreams and lock on it, and
 * addStream drops duplicates before rows reach the adapter.
 */
package jp.garrator.couples.ui.history;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.history.HistoryAdapter;
import jp.garrator.couples.helper.HistoryUiHelper;
import jp.garrator.couples.helper.QAShareHelper;
import jp.garrator.couples.helper.StreamHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.album.KenBurnsActivity;
import jp.garrator.couples.ui.history.anniversary.ShareFragment;
import jp.garrator.couples.ui.question.EditAnswerActivity;
import jp.garrator.couples.ui.question.QuestionDetailActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

/**
 *
 * お気に入りフラグメントクラス
 */
public class FavoriteFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * ブロードキャストアクション
     */
    public final static String ACTION_IntentService = "jp.garrator.couples.FAVORITE";

    /**
     * 初期イベントオンオフDefault
     */
    public static final boolean DEFAULT_EVENT_ENABLED = false;

    /**
     * １ページ読み込む数
     */
    private static final int LIMIT = 100;

    /**
     * 回答画面のリクエストコード
     */
    private static final int REQUEST_ANSWER = 0;

    /**
     * 詳細画面のリクエストコード
     */
    private static final int REQUEST_DETAIL = 1;

    /**
     * チャット詳細画面のリクエストコード
     */
    private static final int REQUEST_CHAT_DETAIL = 102;

    /**
     * プログレスバー
     */
    private View mProgressBar;

    /**
     * フッター
     */
    private View mFooter;

    /**
     * 再生ボタン
     */
    private MenuItem item;

    /**
     * 履歴アダプター
     */
    private HistoryAdapter mAdapter;

    /**
     * リソース
     */
    private Resources mResources;

    /**
     * ストリーム. Loads fill it on background threads and the UI thread reads it, so both hold its
     * lock while they use it.
     */
    private List<Stream> mStreams;

    /**
     * 選択したイベント
     */
    private Event mSelectedEvent;

    /**
     * シェアフラグメント
     */
    private ShareFragment mShareFragment;

    /**
     * QAシェアローディング画面
     */
    private View mQAShareLoadingView;

    /**
     * QAシェア読み込み中かフラグ
     */
    private boolean mIsQAShareLoading = false;

    /**
     * 取得済み数
     */
    private int mCurrentOffset = 0;

    /**
     * 追加読み込み中かフラグ
     */
    private boolean mIsAddIn = false;

    /**
     * Set in onPause and checked in onResume, so only a return to this screen reloads the list;
     * the first resume is left to initAdapter.
     */
    private boolean mIsOnPaused = false;

    /**
     * タイムライン更新ブロードキャスト
     */
    private CompleteReceiver completeReceiver;

    /**
     * プッシュ更新ブロードキャスト
     */
    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * Shown by confirmNoFavorite only when mStreams is empty, and hidden until the first check so
     * it does not flash during loading.
     */
    private View mEmptyView;

    /**
     * QAシェアのローディングON、OFFリスナーを作成
     */
    private QAShareHelper.OnLoadFinishListener mOnLoadFinishListener = new QAShareHelper.OnLoadFinishListener() {
        @Override
        public void onFinish() {
            // Clears the flag set before each share call, so onOptionsItemSelected and
            // onBackPressed start acting on input again.
            mIsQAShareLoading = false;
        }
    };

    /**
     * インスタンス作成
     * @return お気に入りフラグメントクラス
     */
    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    /**
     * インテントを作成する
     *
     * @return インテント
     */
    public static Intent createIntent() {
        // The action and category match the filter registered for completeReceiver in onResume, so
        // sending this intent triggers a reload two seconds later, but only while the fragment is
        // resumed.
        Intent intent = new Intent();
        intent.setAction(ACTION_IntentService);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the play item stays null, so the
        // play button methods do nothing.
        setHasOptionsMenu(true);

        // The partner is looked up from the id stored on the current user, and both are handed to
        // the adapter.
        final Myself myself = Myself.find();
        final User partner = User.findByIdentity(myself.getPartnerId());

        mStreams = new ArrayList<>();
        mAdapter = new HistoryAdapter(getFragmentActivity(), new ArrayList<Stream>(), myself, partner, this, false, true);
        // The listener is required by the adapter but position changes are ignored here.
        mAdapter.setOnPositionChangeListener(new HistoryAdapter.OnPositionChangeListener() {
            @Override
            public void onPositionChange(int position) {
            }
        });
        mAdapter.setOnClickListener(new HistoryAdapter.OnClickListener() {
            @Override
            public void onClick(Question question) {
                // Taps that Utils.isDoubleClickEvent flags are dropped. A question that already
                // has my answer opens its detail screen; otherwise the answer editor opens.
                // onActivityResult has no case for REQUEST_DETAIL or REQUEST_ANSWER, so coming
                // back from either screen reloads nothing here.
                if (!Utils.isDoubleClickEvent()) {
                    if (question.getAnswerFromMe() != null) {
                        final Intent intent = new Intent(getFragmentActivity(), QuestionDetailActivity.class);
                        intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                        startActivityForResult(intent, REQUEST_DETAIL);
                    } else {
                        final Intent intent = new Intent(getFragmentActivity(), EditAnswerActivity.class);
                        intent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                        startActivityForResult(intent, REQUEST_ANSWER);
                    }
                }
            }

            @Override
            public void onTwitterClick(Question question) {
                // The flag is raised before the helper starts and is lowered only through
                // mOnLoadFinishListener; until then, back presses and menu actions are ignored.
                mIsQAShareLoading = true;
                QAShareHelper.onTwitterClick(question, getFragmentActivity(), FavoriteFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
            }

            @Override
            public void onInstagramClick(Question question) {
                mIsQAShareLoading = true;
                QAShareHelper.onInstagramClick(question, getFragmentActivity(), FavoriteFragment.this, mQAShareLoadingView, mOnLoadFinishListener);
            }

            @Override
            public void onEditClick(Question question) {
                // アクションバーを隠す
                hideActionBar();

                // シェアフラグメントの設定
                mShareFragment = ShareFragment.newInstance(question);
                // The share screen goes into a child container. onBackPressed removes it and
                // restores the action bar. commitAllowingStateLoss lets the transaction go through
                // even after the activity state has been saved.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_favorite_share_fragment_container, mShareFragment);
                transaction.commitAllowingStateLoss();
            }
        });

        // ブロードキャストレシーバーを作成する
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                // Both receivers wait two seconds before reloading through refresh.
                refresh(2000);
            }
        });
        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh(2000);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the play button drawables built in disablePlayButton and enablePlayButton.
        mResources = getResources();
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        mEmptyView = rootView.findViewById(R.id.no_favorite_memory);
        mEmptyView.setVisibility(View.GONE);

        mProgressBar = rootView.findViewById(R.id.progress_bar);
        // Inflated without a parent and attached as a list footer in onActivityCreated;
        // visibleFooter and invisibleFooter toggle the progress bar inside it.
        mFooter = inflater.inflate(R.layout.include_progress_bar, null, false);
        mQAShareLoadingView = getV(rootView, R.id.include_qa_share_loading_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner stays visible until local rows are shown or the server request ends.
        mProgressBar.setVisibility(View.VISIBLE);

        // Footers are added before setListAdapter, which older ListView versions require. The
        // second footer adds bottom space. Both count toward totalItemCount in onScroll.
        getListView().addFooterView(mFooter);
        getListView().addFooterView(HistoryUiHelper.makeFooter(getActivity(), mResources, R.dimen.history_bottom_margin));

        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
        initAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorite_fragment_bar, menu);
        // Stored so confirmNoFavorite can enable or disable the button later; it stays null until
        // the menu is created, which both button methods check.
        item = menu.findItem(R.id.action_favorite_play);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a share is loading, the menu actions are skipped, but the item is still passed to
        // super.
        if (!mIsQAShareLoading) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getFragmentActivity().finish();
                    break;
    
                case R.id.action_favorite_play:
                    // The slideshow opens only when Photo.countFavorite is non-zero; request code
                    // 0 has no case in onActivityResult.
                    if(isContainsPhotoFavorite()){
                        final Intent intent = new Intent(getFragmentActivity(), KenBurnsActivity.class);
                        intent.putExtra("ken_burns_activity_from", KenBurnsActivity.FROM.FAVORITE.getId());
                        getFragmentActivity().startActivityFromFragment(this, intent, 0);
                    }
                    break;
    
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * お気にいり写真があるかどうかチェック
     */
    private boolean isContainsPhotoFavorite(){
        // Any non-zero count, including a negative one, counts as having a photo.
        final int photoFavoriteCount = Photo.countFavorite();
        return photoFavoriteCount != 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // タイムライン更新ブロードキャストを登録する
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_IntentService);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are registered on every resume and unregistered on every pause. Keeping
            // the two balanced matters, because unregistering a receiver that is not registered
            // throws IllegalArgumentException.
            getFragmentActivity().registerReceiver(completeReceiver, intentFilter);
        }

        // プッシュ更新ブロードキャストを登録する
        {
            IntentFilter intentFilter = new IntentFilter();
            // An update broadcast for any of these four targets triggers the same two-second
            // reload.
            intentFilter.addAction(TargetItem.PHOTOS.getAction());
            intentFilter.addAction(TargetItem.EVENTS.getAction());
            intentFilter.addAction(TargetItem.QUESTIONS.getAction());
            intentFilter.addAction(TargetItem.CHATS.getAction());
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter);
        }

        // The flag is cleared first, so only one reload runs per return; the 100 ms delay posts it
        // after resume completes.
        if (mIsOnPaused) {
            mIsOnPaused = false;
            refresh(100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsOnPaused = true;
        // After this, broadcasts sent while paused are missed; the reload in onResume catches up
        // on them.
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 13 only restores the action bar. Codes 0, 1000 and 102, which other
        // launches here use, fall through with no action.
        switch (requestCode) {
            case 13:
                showActionBar();
                break;

            // Matches the event detail launch in onItemClick. Instance or transient events have
            // their related streams deleted, the selection is cleared, and the list reloads with
            // no delay.
            case 1001:
                if (mSelectedEvent != null) {
                    if (mSelectedEvent.isInstanceEvent() || mSelectedEvent.isTransientEvent()) {
                        mSelectedEvent.deleteRelatedStreams();
                    }
                    mSelectedEvent = null;
                }
                refresh(0);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row, footers included, is visible. For example, with 102 rows, the
        // first visible at 92 and 10 shown, 92 + 10 = 102 calls getAdditional. It fires on every
        // scroll event at the bottom, and mIsAddIn keeps these calls from overlapping.
        if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
            getAdditional();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // A row past the adapter's (a footer, or any row of an empty list) maps to no stream, so
        // clicks on it are ignored.
        if (position < mAdapter.getCount()) {
            final Stream item = mAdapter.getItem(position);
            if (item != null) {
                // Each type opens its own detail screen with its own request code. Answer and
                // event screens are opened with their menus hidden.
                switch (item.getStreamType()) {
                    case ANSWERS:
                        final Question question = item.getQuestion();
                        final Intent answerIntent = new Intent(getFragmentActivity(), QuestionDetailActivity.class);
                        answerIntent.putExtra("jp.garrator.couples.QUESTION_ID", question.getIdentity());
                        answerIntent.putExtra("jp.garrator.couples.IS_MENU_SHOWN", false);
                        getFragmentActivity().startActivityFromFragment(this, answerIntent, 1000);
                        break;

                    case EVENTS:
                        // Kept until onActivityResult sees code 1001, which decides whether to
                        // delete the event's related streams.
                        mSelectedEvent = item.getEvent();
                        final Intent eventIntent = EventDetailActivity.createIntent(getFragmentActivity(), mSelectedEvent);
                        eventIntent.putExtra("jp.garrator.couples.IS_MENU_SHOWN", false);
                        getFragmentActivity().startActivityFromFragment(this, eventIntent, 1001);
                        break;

                    case CHAT:
                        TalkMessage talkMessage = item.getTalkMessage();
                        final Intent chatIntent = new Intent(getFragmentActivity(), ChatDetailActivity.class);
                        // The chat screen is located by the message's display time in epoch
                        // milliseconds.
                        chatIntent.putExtra("jp.garrator.couples.CHAT_DISPLAY_AT", talkMessage.getDisplayAt().getTime());
                        getFragmentActivity().startActivityFromFragment(this, chatIntent, REQUEST_CHAT_DETAIL);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 読み込み
     *
     * @param delay 遅延
     */
    private void refresh(long delay) {
        // The Handler posts to the calling thread's looper, so even a delay of 0 runs the reload
        // later rather than inside the current call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left while the reload waited.
                if (getFragmentActivity() != null) {
                    fetchUpdateStreams();
                }
            }
        }, delay);
    }

    /**
     * 初期化
     */
    private void initAdapter() {
        // The database read runs in the background under the mStreams lock. On the UI thread, the
        // adapter is replaced only if rows were found, which hides the spinner and shows the
        // paging footer. The server fetch then runs in every case; with an empty store, the
        // spinner stays up until it answers.
        ThreadHelper.runInBackgroundThenUi(new Runnable() {
            public void run() {
                synchronized (mStreams) {
                    getLatestFavoritesFromDB();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                synchronized (mStreams) {
                    if (mStreams != null && !mStreams.isEmpty()) {
                        mAdapter.clear();
                        mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(),
                                mStreams,
                                true));
                        mProgressBar.setVisibility(View.GONE);
                        visibleFooter();
                    }
                }
                fetchLatestFavorites();
            }
        });
    }

    /**
     * お気に入りデータの取得
     */
    private void fetchLatestFavorites() {
        // Skips the request once the fragment is detached, because the callbacks touch views and
        // the activity.
        if (mAdapter != null && getFragmentActivity() != null) {
            Stream.getFavoriteList(getFragmentActivity(),
                    new RequestListener.SuccessListener<List<Stream>>() {
                        @Override
                        public void onResponse(List<Stream> response) {
                            // A non-empty response restarts paging: offset 0, empty list, then the
                            // first page with results. An empty response or a failure leaves the
                            // local rows shown and only updates the spinner and the empty state.
                            if (!response.isEmpty()) {
                                mProgressBar.setVisibility(View.VISIBLE);
                                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (mStreams) {
                                            // The offset must be reset together with the list;
                                            // otherwise the reread would continue after rows that
                                            // are no longer in mStreams.
                                            mCurrentOffset = 0;
                                            mStreams.clear();
                                            getLatestFavoritesFromDB();
                                        }
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (mStreams) {
                                            if (mStreams != null && !mStreams.isEmpty()) {
                                                mAdapter.clear();
                                                mAdapter.setStreams(StreamHelper.getStreamsForAdapter
                                                        (getFragmentActivity(),
                                                                mStreams,
                                                                true));
                                            }
                                            // The spinner is hidden and the empty state rechecked
                                            // even when the reread found nothing, so the empty
                                            // message can appear.
                                            mProgressBar.setVisibility(View.GONE);
                                            confirmNoFavorite();
                                        }
                                    }
                                });
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                confirmNoFavorite();
                            }
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            mProgressBar.setVisibility(View.GONE);
                            confirmNoFavorite();
                        }
                    });
        }
    }

    /**
     * DBからお気に入りデータの取得
     */
    private void getLatestFavoritesFromDB() {
        // The caller must hold the mStreams lock. The page count is rounded up: 250 rows with
        // LIMIT 100 gives (250 + 99) / 100 = 3 pages. Pages are read in order until mStreams holds
        // anything, so a page with no favorites does not leave the list blank when later pages
        // have some. A count of 0 reads nothing.
        final int count = Stream.count();
        // 切り上げ除算でページ数を求める
        for (int i = 0; i < (count + LIMIT - 1) / LIMIT; i++) {
            final List<Stream> localStreams = Stream.findAdditional(LIMIT, mCurrentOffset);
            // The offset moves by raw rows read, not by favorites kept, so getAdditional continues
            // right after the last row examined.
            mCurrentOffset += localStreams.size();
            addStream(StreamHelper.getFavoriteStreams(localStreams));
            if (!mStreams.isEmpty()) {
                break;
            }
        }
    }

    /**
     * データを取得する
     * <p/>
     * サーバーからお気に入りを取得し、DBから全件読み込みなおす。
     */
    private void fetchUpdateStreams() {
        // Only success matters here; the response itself is ignored, and the whole store is reread
        // with findAll. Failure does nothing, leaving the list and spinner as they were.
        Stream.getFavoriteList(getFragmentActivity(), new RequestListener.SuccessListener<List<Stream>>() {
            @Override
            public void onResponse(List<Stream> response) {
                mProgressBar.setVisibility(View.VISIBLE);
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStreams) {
                            final List<Stream> streams = Stream.findAll();
                            // With the offset at the full row count, the next getAdditional reads
                            // nothing and hides the footer instead of re-adding rows.
                            mCurrentOffset = streams.size();
                            mStreams.clear();
                            addStream(StreamHelper.getFavoriteStreams(streams));
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStreams) {
                            // Unlike the other loads, the adapter is cleared and refilled even
                            // when the list is empty, so deleted favorites disappear.
                            mAdapter.clear();
                            mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(),
                                    mStreams,
                                    true));
                            mProgressBar.setVisibility(View.GONE);
                            confirmNoFavorite();
                        }
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
            }
        });
    }

    /**
     * お気に入りが一件もない場合に空のメッセージを表示する
     */
    private void confirmNoFavorite() {
        // Runs on the UI thread. An empty list disables play and shows the message. Otherwise play
        // is enabled only if a favorite photo exists, since the slideshow needs photos.
        if (mStreams.isEmpty()) {
            disablePlayButton();
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            if(isContainsPhotoFavorite()){
                enablePlayButton();
            } else {
                disablePlayButton();
            }
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Disabling also fades the icon to alpha 125 out of 255, roughly half.
     */
    private void disablePlayButton(){
        if (item != null) {
            item.setEnabled(false);
            Drawable d = mResources.getDrawable(R.drawable.icon_play_favorite);
    
            // ボタンを押下不可能にする
            d = d.mutate();
            // mutate gives this drawable its own state, so the alpha change does not spread to
            // other drawables loaded from the same resource.
            d.setAlpha(125);
    
            item.setIcon(d);
        }
    }

    /**
     * A freshly loaded drawable is used; because the disabled copy was mutated, this one keeps
     * full opacity.
     */
    private void enablePlayButton(){
        if (item != null) {
            item.setEnabled(true);
            Drawable d = mResources.getDrawable(R.drawable.icon_play_favorite);

            // ボタンを押下可能にする
            item.setIcon(d);
        }
    }

    /**
     * 戻るボタン押下時の処理
     */
    public void onBackPressed() {
        // シェアページの解除
        if (mShareFragment != null) {
            // An open share screen is closed first. With no share screen, the activity finishes
            // unless a share is still loading, in which case the press does nothing.
            showActionBar();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mShareFragment);
            transaction.commitAllowingStateLoss();
            mShareFragment = null;
        } else if (!mIsQAShareLoading) {
            getFragmentActivity().finish();
        }
    }

    /**
     * 追加読み込み
     */
    private void getAdditional() {
        // mIsAddIn blocks overlapping page loads and is cleared on every path. Paging runs only
        // after something is listed; an empty list stops immediately.
        if (!mIsAddIn) {
            mIsAddIn = true;
            if (mStreams != null && !mStreams.isEmpty()) {
                // Filled in the background and read on the UI thread. Its size is the raw row
                // count, which tells whether the store had anything left.
                final List<Stream> streams = new ArrayList<>();
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStreams) {
                            streams.addAll(Stream.findAdditional(LIMIT, mCurrentOffset));
                            mCurrentOffset += streams.size();
                            final List<Stream> addStreams = StreamHelper.getFavoriteStreams(streams);
                            addStream(addStreams);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Any rows read cause a redraw, even if none of them were favorites; zero
                        // rows means the end of the store, so the footer spinner is hidden.
                        if (streams.size() > 0) {
                            synchronized (mStreams) {
                                mAdapter.clear();
                                mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(), mStreams, true));
                            }
                            mIsAddIn = false;
                        } else {
                            mIsAddIn = false;
                            invisibleFooter();
                        }
                    }
                });
            } else {
                mIsAddIn = false;
            }
        }
    }

    /**
     * フッタ表示
     */
    private void visibleFooter() {
        // Affects only the spinner inside the paging footer; the bottom margin footer stays.
        mFooter.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    /**
     * フッタ非表示
     */
    private void invisibleFooter() {
        mFooter.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * 重複を確認しながらタイムライン用のリストに追加する。
     *
     * @param addStreams 追加するStreamオブジェクトのリスト
     */
    private void addStream(final List<Stream> addStreams) {
        // The caller must hold the mStreams lock; a null argument adds nothing. Because each kept
        // stream joins mStreams before the next is checked, duplicates inside addStreams are
        // dropped too.
        if (mStreams != null && addStreams != null) {
            for (final Stream addStream : addStreams) {
                boolean isContains = false;
                for (final Stream item : mStreams) {
                    // A stream with identity 0 is matched on type plus event identity for events,
                    // or on getId for other types; these matches keep scanning without breaking,
                    // which does not change the result.
                    if (addStream.getIdentity() == 0) {
                        if (addStream.getStreamType() == item.getStreamType()) {
                            switch (item.getStreamType()) {
                                case EVENTS:
                                    if (addStream.getEvent().getIdentity() == item.getEvent().getIdentity()) {
                                        isContains = true;
                                    }
                                    break;
                                default:
                                    if (addStream.getId() == item.getId()) {
                                        isContains = true;
                                    }
                            }
                        }
                    } else {
                        // A stream with a non-zero identity is a duplicate when any listed item
                        // has the same identity, whatever its type.
                        if (addStream.getIdentity() == item.getIdentity()) {
                            isContains = true;
                            break;
                        }
                    }
                }

                // Kept streams are appended, so the list keeps load order: first page, later
                // pages, then additions.
                if (!isContains) {
                    mStreams.add(addStream);
                }
            }
        }
    }
}
