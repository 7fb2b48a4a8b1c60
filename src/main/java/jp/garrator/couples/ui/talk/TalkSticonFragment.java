/*
 * Shows a sticker picker: a horizontal tab strip with a history tab at index 0 and one tab per
 * package from SticonPackage.findAll, above a grid of stickers for the selected tab. Tab clicks
 * and a delayed start-up call both go through setCurrentTab, which saves the chosen index in
 * shared preferences, resets the grid through init, and loads either one package's stickers or the
 * first history page on an AsyncTask. Further history pages are requested by onScroll, gated by
 * mLoadingHistory and mHistoryEnd; package tabs remove that scroll listener. Tapping a sticker
 * saves it as sent in the background and hands its template string to the parent TalkFragment.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.SticonHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Sticon;
import jp.garrator.couples.model.SticonPackage;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.view.HorizontalListView;

public class TalkSticonFragment extends BaseFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Row limit of one history query and threshold of the last-page test: a query returning 41
     * rows marks the history as ended.
     */
    private static final int PAGE_MAX_NUM = 42;

    private GridView mGridView;
    private HorizontalListView mTabListView;
    private SticonAdapter mSticonAdapter;
    private SticonTabAdapter mSticonTabAdapter;
    /**
     * One-based history page number, reset to 1 by init and incremented by onScroll before each
     * further fetch.
     */
    private int mPage = 1;
    /**
     * True while a history page query is running.
     */
    private boolean mLoadingHistory;
    /**
     * True once a history query returns fewer rows than a full page.
     */
    private boolean mHistoryEnd;

    public static TalkSticonFragment newInstance() {
        return new TalkSticonFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_sticon, null);

        mGridView = getGv(view, R.id.fragment_chat_sticon_grid);
        mTabListView = (HorizontalListView) view.findViewById(R.id.include_sticon_tab_horizontal_list_view);
        // The fragment handles tab clicks itself; onItemClick forwards the clicked position to
        // setCurrentTab.
        mTabListView.setOnItemClickListener(this);

        // タブリスト設定
        initTabAdapter();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved tab is restored 100 ms later through a Handler on the current thread's looper
        // rather than inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCurrentTab(getTabPosition());
            }
        }, 100);
    }

    /**
     * A position past the adapter's end means the tab list is stale, so packages are re-read in
     * the background, the tab adapter is rebuilt and the call retries. Example: saved index 3 with
     * 3 entries (history plus 2 packages); if 3 packages are found, 3 is not below 3, the rebuilt
     * adapter has 4 entries and the retry selects index 3; if only 2 are found, it stops and no
     * tab is selected.
     */
    private void setCurrentTab(final int position) {
        if (position >= mSticonTabAdapter.getCount()) {
            new AsyncTask<Void, Void, List<SticonPackage>>() {
                @Override
                protected List<SticonPackage> doInBackground(Void... voids) {
                    return SticonPackage.findAll();
                }

                @Override
                protected void onPostExecute(List<SticonPackage> sticonPackages) {
                    super.onPostExecute(sticonPackages);

                    // Skips UI work once the fragment is no longer added.
                    if (!isAdded() || sticonPackages.size() < position) { return; }
                    initTabAdapter();
                    setCurrentTab(position);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The null entry at index 0 is the history tab, so a null item selects history.
            SticonPackage sticonPackage = mSticonTabAdapter.getItem(position);
            if (sticonPackage != null) {
                setSticons(sticonPackage.getIdentity());
            } else {
                setHistory();
            }
            // getTabPosition reads this same key back on the next start.
            SharedPreferencesHelper.save(getFragmentActivity(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_STICON_TAB_INDEX", position);
            mSticonTabAdapter.setSelectedPosition(position);
        }
    }

    private int getTabPosition() {
        // The default 1 is the first package tab, just after the history entry.
        int position = SharedPreferencesHelper.getInteger(getFragmentActivity(), "jp.garrator.couples.KEY_SHARED_PREFERENCE_STICON_TAB_INDEX", 1);
        if (mTabListView == null) {
            position = 0;
        }
        return position;
    }

    private void initTabAdapter() {
        List<SticonPackage> sticonPackages = SticonPackage.findAll();
        // Inserting null shifts every package by one, so saved indexes and adapter positions
        // include the history entry; findAll must return a list that accepts add.
        sticonPackages.add(0, null);
        // Highlight starts on index 0 until setCurrentTab moves it.
        mSticonTabAdapter = new SticonTabAdapter(getFragmentActivity(), sticonPackages, 0);
        mTabListView.setAdapter(mSticonTabAdapter);
    }

    /**
     * Builds a new adapter on every tab switch, so an older fetch, which captured the previous
     * adapter, fills a discarded adapter instead of the visible grid. Also resets paging so a new
     * history run starts at page 1 with both flags cleared.
     */
    private void init() {
        // Adapterのセット
        mSticonAdapter = new SticonAdapter(getFragmentActivity(), 0, new ArrayList<Sticon>());
        mGridView.setAdapter(mSticonAdapter);
        mGridView.deferNotifyDataSetChanged();

        // リスナー設定
        setChatSticonListener();

        // ページ数初期化
        this.mPage = 1;
        mLoadingHistory = false;
        mHistoryEnd = false;
    }

    /**
     * Package stickers load in one query without paging, which is why the scroll listener is
     * removed here.
     */
    private void setSticons(long packageId) {
        // 初期化
        init();

        // スタンプセット
        fetchSticons(packageId);

        // AdapterのセットorNotify
        mGridView.setAdapter(mSticonAdapter);

        // スクロールリスナーセット
        mGridView.setOnScrollListener(null);
    }

    private void setHistory() {
        // 初期化
        init();

        // 履歴スタンプセット
        fetchHistorySticon(mPage);

        // AdapterのセットorNotify
        mGridView.setAdapter(mSticonAdapter);

        // スクロールリスナーセット
        mGridView.setOnScrollListener(this);
    }

    /**
     * The whole package is read in one background query.
     */
    private void fetchSticons(final long packageId) {
        new AsyncTask<Void, Void, List<Sticon>>() {
            // Captures the adapter current when the fetch starts, so results after a later tab
            // switch land in the replaced adapter and are never shown.
            private final SticonAdapter mAdapter = mSticonAdapter;
            @Override
            protected List<Sticon> doInBackground(Void... params) {
                SticonPackage sticonPackage = SticonPackage.findByIdentity(packageId);
                return sticonPackage.findSticons();
            }

            @Override
            protected void onPostExecute(List<Sticon> sticons) {
                super.onPostExecute(sticons);
                // Results are dropped if the fragment has been detached meanwhile.
                if (!isDetached()) {
                    mAdapter.addAll(sticons);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fetchHistorySticon(final int page) {
        // Set before the task starts so scroll callbacks during the query do not request the same
        // page again.
        mLoadingHistory = true;
        new AsyncTask<Void, Void, List<Sticon>>() {
            private final SticonAdapter mAdapter = mSticonAdapter;
            private boolean mLastPage;
            @Override
            protected List<Sticon> doInBackground(Void... params) {
                List<Sticon> sendSticons = Sticon.findHistoryLimitAndOffset(PAGE_MAX_NUM, (page - 1) * PAGE_MAX_NUM);
                // The last-page test uses the raw row count before filtering, so a full page whose
                // rows are all filtered out still counts as not last.
                mLastPage = sendSticons.size() < PAGE_MAX_NUM;
                List<Sticon> historySticons = new ArrayList<Sticon>();
                // 端末にダウンロードされているパッケージに絞り込む
                if (!sendSticons.isEmpty()) {
                    for (Sticon sticon : sendSticons) {
                        SticonPackage sticonPackage = SticonPackage.findByIdentity(sticon.getSticonPackage().getIdentity());
                        if (sticonPackage != null) {
                            if (sticonPackage.isDownloaded()) {
                                historySticons.add(sticon);
                            }
                        }
                    }
                }
                return historySticons;
            }

            @Override
            protected void onPostExecute(List<Sticon> historySticons) {
                super.onPostExecute(historySticons);
                // A result for a replaced adapter is ignored without touching the flags, which
                // init has already reset for the new tab.
                if (isDetached() || mAdapter != mSticonAdapter) {
                    return;
                }
                mLoadingHistory = false;
                mHistoryEnd = mLastPage;
                // An empty page adds nothing; a later scroll callback still asks for the next
                // page unless this was the last one.
                if (!historySticons.isEmpty()) {
                    mAdapter.addAll(historySticons);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setChatSticonListener() {
        // Only wired when nested in TalkFragment; otherwise SticonAdapter never sets click
        // listeners and taps do nothing.
        final Fragment parent = getParentFragment();
        if (parent != null && parent instanceof TalkFragment) {
            mSticonAdapter.setSelectSticonListener(new SelectSticonListener() {
                @Override
                public void onSelectSticon(Sticon sticon) {
                    ((TalkFragment) parent).appendSticonToEditText(
                            SticonHelper.getSticonTemplateString(sticon.getSticonPackage().getIdentity(), sticon.getIdentity()));
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks once the fragment has no activity.
        if (getActivity() == null) return;
        setCurrentTab(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last item is on screen, no page is loading and the end is not reached.
        // Each such callback advances mPage and queries the next offset, e.g. page 2 reads from
        // offset 42.
        if (!mLoadingHistory && !mHistoryEnd && totalItemCount == firstVisibleItem + visibleItemCount) {
            mPage++;
            fetchHistorySticon(mPage);
        }
    }

    /**
     * Renders tab icons: package tabs load a selected or normal image, the null history entry uses
     * a fixed drawable that is greyscaled when selected.
     */
    private static class SticonTabAdapter extends ArrayAdapter<SticonPackage> {
        private int mSelectedPosition;
        private ColorMatrixColorFilter mColorMatrixColorFilter;

        public SticonTabAdapter(Context context, List<SticonPackage> sticonPackages, int selectedPosition) {
            super(context, 0, sticonPackages);
            setSelectedPosition(selectedPosition);

            ColorMatrix colorMatrix = new ColorMatrix();
            // Saturation 0 turns the filter into greyscale.
            colorMatrix.setSaturation(0);
            mColorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_sticon_tab, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SticonPackage sticonPackage = getItem(position);

            if (sticonPackage != null) {
                if (position == mSelectedPosition) {
                    Glide.with(getContext())
                            .load(sticonPackage.getSelectedImagePath())
                            .dontAnimate()
                            .into(holder.image);
                } else {
                    Glide.with(getContext())
                            .load(sticonPackage.getNormalImagePath())
                            .dontAnimate()
                            .into(holder.image);
                }
            } else {
                if (position == mSelectedPosition) {
                    holder.image.setImageResource(R.drawable.chat_btn_history_glay);
                    // Set on every bind because recycled views keep the previous filter; the
                    // unselected branch clears it with null.
                    holder.image.setColorFilter(mColorMatrixColorFilter);
                } else {
                    holder.image.setImageResource(R.drawable.chat_btn_history_glay);
                    holder.image.setColorFilter(null);
                }
            }
            setBackGroundDrawable(holder.image, position);
            return convertView;
        }

        /**
         * Set on every bind for the same recycling reason: the selected tab gets the highlight
         * drawable, all others a transparent background.
         */
        private void setBackGroundDrawable(ImageView imageView, int position) {
            if (position == mSelectedPosition) {
                imageView.setBackgroundResource(R.drawable.stamp_tab_selected);
            } else {
                imageView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
        }

        /**
         * Notifying redraws every tab so the highlight moves.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.mSelectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        private static class ViewHolder {
            ImageView image;

            ViewHolder(View view) {
                image = (ImageView) view.findViewById(R.id.item_sticon_tab_image);
            }
        }
    }


    /**
     * Inner non-static class so image callbacks can check the fragment's isAdded.
     */
    private class SticonAdapter extends ArrayAdapter<Sticon> {
        private SelectSticonListener mSelectSticonListener;

        public SticonAdapter(Context context, int resource, List<Sticon> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_sticon_grid_like, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Sticon sticon = getItem(position);
            // Records which sticker this recycled view now shows; the network callback below
            // compares against it.
            holder.sticon = sticon;
            final File localImage = sticon.getImageFile();
            // Image source order: local file, then the sticker's URL, then a server fetch of the
            // sticker to obtain its URL.
            if (localImage.exists()) {
                Glide.with(getContext())
                        .load(localImage)
                        .signature(new StringSignature(sticon.getSticonPackage().getUpdatedAt().toString()))
                        .dontAnimate()
                        .priority(Priority.HIGH)
                        .into(holder.imageView);
            } else {
                if (sticon.getImageUrl() != null) {
                    Glide.with(getContext())
                            .load(sticon.getImageUrl())
                            .dontAnimate()
                            .priority(Priority.HIGH)
                            .into(holder.imageView);
                } else {
                    final ViewHolder finalHolder = holder;
                    Sticon.getSticon(getContext(), sticon.getIdentity(), new RequestListener.SuccessListener<Sticon>() {
                        @Override
                        public void onResponse(Sticon response) {
                            // Loads only if the fragment is still added and the view still shows
                            // the same sticker, so a slow response cannot paint a recycled cell.
                            if (isAdded() && finalHolder.sticon == sticon) {
                                Glide.with(getContext())
                                        .load(response.getImageUrl())
                                        .priority(Priority.HIGH)
                                        .into(finalHolder.imageView);
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        // Failures are ignored and the view keeps whatever image it had.
                        @Override
                        public void onErrorResponse(CouplesError error) {
                        }
                    });
                }
            }

            if (mSelectSticonListener != null) {
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving sent and lastSendAt runs in the background while the selection
                        // callback fires at once on the main thread, without waiting for the save.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                sticon.setSent(true);
                                sticon.setLastSendAt(new Date());
                                sticon.save();
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mSelectSticonListener.onSelectSticon(sticon);
                    }
                });
            }
            return convertView;
        }

        public void setSelectSticonListener(SelectSticonListener selectSticonListener) {
            this.mSelectSticonListener = selectSticonListener;
        }


        private class ViewHolder {
            ImageView imageView;
            Sticon sticon;

            public ViewHolder(View imageView) {
                this.imageView = (ImageView) imageView.findViewById(R.id.item_sticon_grid);
            }
        }
    }

    public interface SelectSticonListener {
        public void onSelectSticon(Sticon sticon);
    }
}
