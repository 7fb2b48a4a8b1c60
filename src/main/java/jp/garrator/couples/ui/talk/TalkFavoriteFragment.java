/*
 * Shows the user's favorite streams in a list and keeps it current. Favorites are found by
 * scanning the local Stream table in pages of LIMIT rows, keeping the favorites and de-duplicating
 * them into mStreams, and then rebuilding the adapter from mStreams. On start, initAdapter shows
 * whatever the local table already holds, then requests the favorite list and rescans if the reply
 * is non-empty. While the fragment is resumed, two broadcast receivers schedule a full reload, and
 * scrolling to the end pages in more rows. Background work runs on AsyncTask.SERIAL_EXECUTOR, so
 * tasks that reset and append to mStreams and mCurrentOffset run one at a time, not interleaved.
 */
package jp.garrator.couples.ui.talk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.TalkFavoriteAdapter;
import jp.garrator.couples.helper.HistoryUiHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.StreamHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.User;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.ui.history.ChatDetailActivity;
import jp.garrator.couples.util.CouplesError;

public class TalkFavoriteFragment extends BaseListFragment implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Action matched by completeReceiver's filter in onResume; a broadcast with this action
     * triggers refresh(REFRESH_WAIT).
     */
    public static final String ACTION_IntentService = "jp.garrator.couples.FAVORITE";

    /**
     * Rows read from the Stream table per page, not favorites per page.
     */
    private static final int LIMIT = 100;

    /**
     * Delay in milliseconds before a refresh triggered by either receiver.
     */
    private static final int REFRESH_WAIT = 2000;
    private static final int REQUEST_TALK_DETAIL = 102;

    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;

    private TalkFavoriteAdapter mAdapter;
    /**
     * Count of table rows read so far, used as the next findAdditional offset. It counts rows, not
     * favorites: after two pages of 100 rows holding 3 favorites, it is 200.
     */
    private int mCurrentOffset = 0;
    /**
     * Guards getAdditional, because onScroll keeps firing while the end of the list is visible.
     */
    private boolean mIsAddIn = false;
    /**
     * Lets onResume tell a return from pause apart from the first resume, which initAdapter
     * already covers.
     */
    private boolean mIsOnPaused = false;
    /**
     * De-duplicated favorites and the only source the adapter is rebuilt from. It is changed
     * inside doInBackground and read in onPostExecute.
     */
    private List<Stream> mStreams;

    // View
    private View mEmptyView;
    private View mFooter;
    private View mProgressBar;

    public static TalkFavoriteFragment newInstance() {
        return new TalkFavoriteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Myself user = Myself.find();
        User partner = User.findByIdentity(user.getPartnerId());
        mStreams = new ArrayList<>();
        String chatTextColor = SharedPreferencesHelper.getString(getContext(),
                "jp.garrator.couples.KEY_SHARED_PREFERENCE_CHAT_TEXT_COLOR");
        mAdapter = new TalkFavoriteAdapter(getFragmentActivity(), new ArrayList<>(),
                user, partner, chatTextColor);

        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh(REFRESH_WAIT);
            }
        });

        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh(REFRESH_WAIT);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk_favorite, container, false);

        mEmptyView = view.findViewById(R.id.fragment_talk_favorite_no_result);
        mEmptyView.setVisibility(View.GONE);
        mProgressBar = view.findViewById(R.id.progress_bar);
        // Inflated with no parent because addFooterView attaches it later; its own progress_bar is
        // the paging spinner.
        mFooter = inflater.inflate(R.layout.include_progress_bar, null, false);

        String backgroundImageUrl = TalkHelper.getBackgroundImageUrl(getContext());
        if (!TextUtils.isEmpty(backgroundImageUrl)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.fragment_talk_favorite_background_image_view);
            Glide
                    .with(getContext())
                    .load(backgroundImageUrl)
                    .dontAnimate()
                    .thumbnail(0.3f)
                    .into(imageView);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays visible until a load finishes. If the table holds no favorites, it stays until the
        // favorite-list request answers.
        mProgressBar.setVisibility(View.VISIBLE);

        // Footers are added before setListAdapter, which older ListView versions require. They
        // also count toward totalItemCount in onScroll.
        getListView().addFooterView(mFooter);
        getListView().addFooterView(HistoryUiHelper.makeFooter(getActivity(), getResources(), R.dimen.history_bottom_margin));
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);

        initAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // receiverの登録
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TalkFavoriteFragment.ACTION_IntentService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onPause, so broadcasts refresh the list only while
        // the fragment is resumed.
        getFragmentActivity().registerReceiver(completeReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(TargetItem.CHATS.getAction());
        intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, intentFilter2);

        // Reloads soon after returning from pause, since favorites may have changed meanwhile.
        if (mIsOnPaused) {
            mIsOnPaused = false;
            refresh(100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsOnPaused = true;
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when the last row, which with footers is the footer, is visible. An empty list
        // never pages.
        if (totalItemCount != 0) {
            if (totalItemCount == firstVisibleItem + visibleItemCount) {
                getAdditional();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter.getCount() > 0) {
            Stream stream = mAdapter.getItem(position);
            // Only CHAT streams open a detail screen, which receives the message display time in
            // epoch milliseconds.
            if (stream != null && stream.getStreamType() == Stream.Type.CHAT) {
                TalkMessage talkMessage = stream.getTalkMessage();
                Intent intent = new Intent(getFragmentActivity(), ChatDetailActivity.class);
                intent.putExtra("jp.garrator.couples.CHAT_DISPLAY_AT", talkMessage.getDisplayAt().getTime());
                getFragmentActivity().startActivityFromFragment(this, intent, REQUEST_TALK_DETAIL);
            }
        }
    }

    /**
     * The Handler binds to the calling thread's looper. wait is in milliseconds; calls are not
     * merged, so two broadcasts schedule two reloads.
     */
    private void refresh(long wait) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchUpdateStreams();
            }
        }, wait);
    }

    /**
     * Shows cached favorites first, then always asks for the favorite list. The spinner is hidden
     * and the footer spinner shown only when the table already had favorites.
     */
    private void initAdapter() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                getLatestFavoritesFromDB();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (mStreams != null && !mStreams.isEmpty()) {
                    mAdapter.clear();
                    mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(), mStreams, true, true));
                    mProgressBar.setVisibility(View.GONE);
                    visibleFooter();
                }
                fetchLatestFavorites();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void fetchLatestFavorites() {
        if (mAdapter != null) {
            // The reply is only checked for emptiness. A non-empty reply makes the list rescan the
            // local table from row 0; an empty reply or an error keeps the current list and hides
            // the spinner.
            Stream.getFavoriteList(getFragmentActivity(),
                    new RequestListener.SuccessListener<List<Stream>>() {
                        @Override
                        public void onResponse(List<Stream> response) {
                            if (!response.isEmpty()) {
                                mProgressBar.setVisibility(View.VISIBLE);
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Reset before scanning: getLatestFavoritesFromDB starts
                                        // at mCurrentOffset and stops once mStreams is non-empty,
                                        // so both must start fresh.
                                        mCurrentOffset = 0;
                                        mStreams.clear();
                                        getLatestFavoritesFromDB();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        if (mStreams != null && !mStreams.isEmpty()) {
                                            mAdapter.clear();
                                            mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(), mStreams, true, true));
                                        }
                                        // Runs even when no favorites were found, so the empty
                                        // view can appear.
                                        mProgressBar.setVisibility(View.GONE);
                                        confirmNoFavorite();
                                    }
                                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                confirmNoFavorite();
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            // web request エラー時はスピナーを消し、空表示を確認する.
                            mProgressBar.setVisibility(View.GONE);
                            confirmNoFavorite();
                        }
                    }
            );
        }
    }

    /**
     * Reads pages until mStreams is non-empty or every page is read. The page count is count
     * divided by LIMIT rounded up: 250 rows give (250 + 99) / 100 = 3 pages, and 0 rows give none.
     * If mStreams is already non-empty on entry, it stops after one page.
     */
    private void getLatestFavoritesFromDB() {
        int count = Stream.count();
        int loopCount = (count + LIMIT - 1) / LIMIT;
        for (int i = 0; i < loopCount; i++) {
            List<Stream> streams = Stream.findAdditional(LIMIT, mCurrentOffset);
            // Advances by rows read, not favorites kept, so the next page starts right after this
            // one.
            mCurrentOffset += streams.size();
            addStream(StreamHelper.getFavoriteStreams(streams, true));
            // DBにお気に入りがあるレコードが1つもなければloopし続ける
            if (!mStreams.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Reloads the whole table on any successful reply, whatever it holds. Setting mCurrentOffset
     * to the row total makes later getAdditional pages start after every row already read.
     */
    private void fetchUpdateStreams() {
        Stream.getFavoriteList(getFragmentActivity(),
            new RequestListener.SuccessListener<List<Stream>>() {
                @Override
                public void onResponse(List<Stream> response) {
                    mProgressBar.setVisibility(View.VISIBLE);

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            List<Stream> streams = Stream.findAll();
                            mCurrentOffset = streams.size();
                            mStreams.clear();
                            addStream(StreamHelper.getFavoriteStreams(streams, true));
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Unlike the other paths, the adapter is rebuilt even when mStreams is
                            // empty, so removed favorites disappear.
                            mAdapter.clear();
                            mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(), mStreams, true, true));
                            mProgressBar.setVisibility(View.GONE);
                            confirmNoFavorite();
                        }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    // 現時点では web request エラーは無視.
                }
            }
        );
    }

    private void getAdditional() {
        // 処理中でないこと
        if (!mIsAddIn) {
            mIsAddIn = true;
        } else {
            return;
        }

        final List<Stream> streams = new ArrayList<>();
        if (mStreams != null && !mStreams.isEmpty()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // streams is a captured final list, filled here and read in onPostExecute.
                    streams.addAll(Stream.findAdditional(LIMIT, mCurrentOffset));
                    mCurrentOffset += streams.size();
                    addStream(StreamHelper.getFavoriteStreams(streams, true));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // A non-empty page rebuilds the list even if it held no favorites. An empty
                    // page means no rows remain, so the footer spinner is hidden.
                    if (streams.size() > 0) {
                        mAdapter.clear();
                        mAdapter.setStreams(StreamHelper.getStreamsForAdapter(getFragmentActivity(), mStreams, true, true));
                        mIsAddIn = false;
                    } else {
                        mIsAddIn = false;
                        invisibleFooter();
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            mIsAddIn = false;
        }
    }

    private void visibleFooter() {
        // The footer's own spinner, not the main progress bar.
        View footerProgressBar = mFooter.findViewById(R.id.progress_bar);
        footerProgressBar.setVisibility(View.VISIBLE);
    }

    private void invisibleFooter() {
        View footerProgressBar = mFooter.findViewById(R.id.progress_bar);
        footerProgressBar.setVisibility(View.GONE);
    }

    /**
     * Appends favorites not already in mStreams. A stream with identity 0 is matched by type plus
     * non-null id; otherwise it is matched by identity alone. A null id with identity 0 never
     * matches, so such streams are always added.
     */
    private void addStream(List<Stream> addStreams) {
        if (mStreams != null && addStreams != null) {
            for (Stream addStream : addStreams) {
                boolean isAdded = false;
                for (Stream favoriteStream : mStreams) {
                    if (addStream.getIdentity() == 0) {
                        // タイプとIDでユニークとする
                        if ((addStream.getStreamType() == favoriteStream.getStreamType()) && addStream.getId() != null && addStream.getId().equals(favoriteStream.getId())) {
                            isAdded = true;
                        }
                    } else {
                        // identityが存在する時はidentityでユニークとする
                        if (addStream.getIdentity() == favoriteStream.getIdentity()) {
                            isAdded = true;
                            break;
                        }
                    }
                }
                if (!isAdded) {
                    mStreams.add(addStream);
                }
            }
        }
    }

    /**
     * Shows the empty view only when no favorites are held.
     */
    private void confirmNoFavorite() {
        if (mStreams.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

}
