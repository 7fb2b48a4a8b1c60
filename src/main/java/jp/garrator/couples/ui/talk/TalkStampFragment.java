/*
 * Shows a strip of tabs for the user's stamp packs and a grid of the stickers in the selected tab.
 * The tab list loads in the background, with a null placeholder added at each end: the first is
 * the history tab and the last opens the shop. Choosing a tab shows one of three things: the
 * pack's stickers from local storage, an expired view with a delete button, or the send history
 * loaded in pages as the grid scrolls. If a pack's zip is not stored locally, a download service
 * is started, and its completion broadcast reloads the tab. The chosen tab index is saved in
 * shared preferences and restored. Tapping a sticker either sends it through the parent
 * TalkFragment at once or first shows an enlarged preview that sends on tap.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.model.Sticker;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.service.StampDownloadService;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.view.HorizontalListView;

public class TalkStampFragment extends BaseFragment implements View.OnTouchListener, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Page size for history paging: page 3 reads up to 16 rows starting at offset (3 - 1) * 16 =
     * 32.
     */
    private static final int PAGE_MAX_NUM = 16;

    /**
     * StampAdapter calls this when a sticker cell is tapped, passing the cell's image view so a
     * preview can be placed over it and reuse its drawable.
     */
    public interface SelectStampListener {
        void onSelectStamp(Sticker sticker, ImageView stickerImageView);
    }

    private HorizontalListView mTabListView;
    private GridView mGridView;
    private ProgressBar mProgressBar;

    private Button mDeleteButton;
    private TextView mExpiredText;

    private StampAdapter mStampAdapter;
    private StampTabAdapter mStampTabAdapter;

    /**
     * Created in onCreate and registered only between onResume and onPause, so download
     * completions that arrive while paused are not seen.
     */
    private CompleteReceiver mCompleteReceiver;

    /**
     * 履歴取得用
     */
    private int mPage = 1;
    /**
     * mHistoryLoading stops onScroll from starting a second page request while one is running.
     */
    private boolean mHistoryLoading;
    /**
     * Set once a history query returns no rows, which ends paging; init clears both flags and sets
     * mPage back to 1.
     */
    private boolean mHistoryEnd;

    public static TalkStampFragment newInstance() {
        return new TalkStampFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs when the stamp download broadcast arrives: it hides the spinner and reselects the
        // stored tab. fetchStickers then finds the local zip and fills the grid. The isAdded check
        // skips this when the fragment's views are no longer attached.
        mCompleteReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                if (TalkStampFragment.this.isAdded()) {
                    mProgressBar.setVisibility(View.GONE);
                    setCurrentTab(getTabPosition());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat_stamp, null);
        mExpiredText = getTv(view, R.id.fragment_chat_stamp_expired_text);
        mDeleteButton = getBtn(view, R.id.fragment_chat_stamp_delete);
        mDeleteButton.setOnClickListener(this);

        mProgressBar = getPb(view, R.id.progress_bar_drawable);
        mGridView = getGv(view, R.id.fragment_chat_stamp_grid);
        mGridView.setOnTouchListener(this);

        mTabListView = (HorizontalListView) view.findViewById(R.id.include_stamp_tab_horizontal_list_view);
        mTabListView.setOnItemClickListener(this);

        // mStampTabAdapter stays null until the background pack query finishes and builds the
        // adapter.
        initTabAdapter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts with this action reach mCompleteReceiver; registering here and
        // unregistering in onPause keeps the two calls paired.
        final IntentFilter intentFilter = new IntentFilter("jp.garrator.couples.service.stampdownload");
        getFragmentActivity().registerReceiver(mCompleteReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(mCompleteReceiver);
        // Any spinner shown for a download is hidden on pause and is not shown again on resume.
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Four cases. A pack in use shows the grid and its stickers. A pack no longer in use shows the
     * expired view. A null at position 0 is the history tab. A null at any other position is the
     * trailing shop tab: it opens the shop and returns before the selection is changed or saved,
     * so the previous tab stays highlighted and stored.
     */
    private void setCurrentTab(final int position) {
        Pack pack = mStampTabAdapter.getItem(position);
        if (pack != null) {
            if (pack.isInUsageAt()) {
                showStampGridView();
                setStickers(pack.getIdentity());

            } else {
                showStampExpiredView();
            }
        } else {
            if (position != 0) {
                startActivity(StampShopActivity.createIntent(getFragmentActivity()));
                return;
            } else {
                showStampGridView();
                setHistory();
            }
        }
        mStampTabAdapter.setSelectedPosition(position);
        SharedPreferencesHelper.save(getFragmentActivity(),
                "jp.garrator.couples.KEY_SHARED_PREFERENCE_STAMP_TAB_INDEX", position);
    }

    /**
     * Reads the saved index, which defaults to 1, the first pack. An index equal to or past the
     * last slot, the shop placeholder, falls back to 0, the history tab. Example: three packs give
     * count 5, so a saved 4 becomes 0 and a saved 3 is kept.
     */
    private int getTabPosition() {
        int position = SharedPreferencesHelper.getInteger(getFragmentActivity(),
                "jp.garrator.couples.KEY_SHARED_PREFERENCE_STAMP_TAB_INDEX", 1);
        int itemCount = mTabListView.getAdapter().getCount();
        if (mTabListView == null || (itemCount - 1) <= position) {
            position = 0;
        }
        return position;
    }

    private void initTabAdapter() {
        new AsyncTask<Void, Void, List<Pack>>() {
            @Override
            protected List<Pack> doInBackground(Void... params) {
                return Pack.findExistMyStamp();
            }

            @Override
            protected void onPostExecute(List<Pack> list) {
                super.onPostExecute(list);
                // Results that arrive after the fragment has left its activity are dropped.
                if (!isAdded()) return;

                // The leading null becomes the history tab and the trailing null the shop tab;
                // setCurrentTab and StampTabAdapter.getView both pick their behaviour from these
                // nulls.
                list.add(0, null);
                list.add(list.size(), null);
                // The adapter starts with position 0 selected; setCurrentTab then moves the
                // highlight to the restored tab.
                mStampTabAdapter = new StampTabAdapter(getFragmentActivity(), list, 0);
                mTabListView.setAdapter(mStampTabAdapter);
                setCurrentTab(getTabPosition());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each call makes a new adapter with an empty list. Background tasks compare the adapter they
     * captured against mStampAdapter, so results meant for a previously chosen tab are dropped.
     */
    private void init() {
        mStampAdapter = new StampAdapter(getFragmentActivity(), 0, new ArrayList<Sticker>());
        mGridView.setAdapter(mStampAdapter);
        mGridView.deferNotifyDataSetChanged();
        // The select listener lives on the adapter, so it has to be attached again to each new
        // adapter.
        setChatStampListener();
        mPage = 1;
        mHistoryLoading = false;
        mHistoryEnd = false;
    }

    private void setStickers(final long packageId) {
        init();
        fetchStickers(packageId);
        mGridView.setAdapter(mStampAdapter);
        // Clearing the scroll listener means onScroll paging runs only while the history tab is
        // shown.
        mGridView.setOnScrollListener(null);
    }

    private void setHistory() {
        init();
        fetchHistorySticker(mPage);
        mGridView.setAdapter(mStampAdapter);
        // Lets onScroll request further history pages.
        mGridView.setOnScrollListener(this);
    }

    /**
     * In the background, loads the pack and reads its stickers only if its zip is stored locally;
     * otherwise it returns a null list. On the main thread, a null list shows the spinner and
     * starts StampDownloadService with the pack's zip URL. The completion broadcast then reselects
     * the tab through mCompleteReceiver, and this method runs again with the zip present.
     */
    private void fetchStickers(final long id) {
        final StampAdapter adapter = mStampAdapter;
        new AsyncTask<Void, Void, Pair<Pack, List<Sticker>>>() {

            @Override
            protected Pair<Pack, List<Sticker>> doInBackground(Void... params) {
                final Pack pack = Pack.findByIdentity(id);
                return pack.hasLocalZipFile() ? new Pair<>(pack, Sticker.findByPackageId(id))
                        : new Pair<Pack, List<Sticker>>(pack, null);
            }

            @Override
            protected void onPostExecute(Pair<Pack, List<Sticker>> pair) {
                super.onPostExecute(pair);
                if (!isAdded() || adapter != mStampAdapter) return;
                if (pair.second != null) {
                    mStampAdapter.addAll(pair.second);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    final Intent intent = StampDownloadService.createIntent(
                            getFragmentActivity(), id, pair.first.getZipUrl(), null, false);
                    getFragmentActivity().startService(intent);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null only when the query itself is empty, and that marks the end of paging. Stickers
     * whose pack is missing or not downloaded are filtered out. If all 16 rows of a page are
     * filtered, an empty list comes back, mHistoryEnd stays false, and scrolling can still request
     * later pages.
     */
    private void fetchHistorySticker(final int page) {
        final StampAdapter adapter = mStampAdapter;
        mHistoryLoading = true;
        new AsyncTask<Void, Void, List<Sticker>>() {
            @Override
            protected List<Sticker> doInBackground(Void... voids) {
                List<Sticker> sendStickers = Sticker.findHistoryLimitAndOffset(PAGE_MAX_NUM, (page - 1) * PAGE_MAX_NUM);
                List<Sticker> addableStickers = null;
                if (!sendStickers.isEmpty()) {
                    addableStickers = new ArrayList<>();
                    for (Sticker sticker : sendStickers) {
                        Pack pack = Pack.findByIdentity(sticker.getPackageId());
                        if (pack != null) {
                            if (pack.isDownloaded()) {
                                addableStickers.add(sticker);
                            }
                        }
                    }
                }

                return addableStickers;
            }

            @Override
            protected void onPostExecute(List<Sticker> stickers) {
                super.onPostExecute(stickers);
                if (!isAdded() || adapter != mStampAdapter) return;
                mHistoryLoading = false;
                if (stickers == null) mHistoryEnd = true;
                if (stickers != null && !stickers.isEmpty()) {
                    mStampAdapter.addAll(stickers);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills grid cells with sticker images and forwards taps to the select listener set by
     * setChatStampListener.
     */
    private class StampAdapter extends ArrayAdapter<Sticker> {
        private SelectStampListener mSelectStampListener;

        public StampAdapter(final Context context, final int resource, final List<Sticker> stickers) {
            super(context, resource, stickers);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_stamp_grid_like, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Sticker sticker = getItem(position);
            // Records which sticker the recycled cell now shows, so a late network reply loads its
            // image only if the cell still belongs to that sticker.
            holder.sticker = sticker;
            // The image source is tried in order: the local file, then the sticker's image URL,
            // and only if both are missing a network lookup through Sticker.getSticker. A failed
            // lookup is ignored and leaves the cell as it is.
            final File localImage = sticker.getImageFile(getFragmentActivity());
            if (localImage.exists()) {
                Glide.with(getContext())
                        .load(localImage)
                        .priority(Priority.HIGH)
                        .into(holder.imageView);
            } else if (sticker.getImageUrl() != null) {
                Glide.with(getContext())
                        .load(sticker.getImageUrl())
                        .priority(Priority.HIGH)
                        .into(holder.imageView);
            } else {
                Sticker.getSticker(getContext(), sticker.getIdentity(), new RequestListener.SuccessListener<Sticker>() {
                            @Override
                            public void onResponse(Sticker fetched) {
                                if (isAdded() && holder.sticker == sticker) {
                                    Glide.with(getContext())
                                            .load(fetched.getImageUrl())
                                            .priority(Priority.HIGH)
                                            .into(holder.imageView);
                                }
                            }
                        },
                        new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                            }
                        });
            }

            // A listener exists only when the parent fragment is a TalkFragment, so in any other
            // parent the cells have no click handler.
            if (mSelectStampListener != null) {
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectStampListener.onSelectStamp(sticker, holder.imageView);
                    }
                });
            }

            return view;
        }

        public void setSelectStampListener(SelectStampListener listener) {
            this.mSelectStampListener = listener;
        }

        private class ViewHolder {
            ImageView imageView;
            Sticker sticker;

            public ViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.item_stamp_grid);
            }
        }
    }

    /**
     * In both modes a send also hides the stamp fragment and the sticker selector through the
     * parent's handler. When TalkHelper reports preview mode, the first tap only shows the
     * preview, and tapping the preview sends.
     */
    private void setChatStampListener() {
        final Fragment parent = getParentFragment();
        if (parent != null && parent instanceof TalkFragment) {
            mStampAdapter.setSelectStampListener(new SelectStampListener() {
                @Override
                public void onSelectStamp(final Sticker sticker, final ImageView stickerImageView) {
                    if (!TalkHelper.getIsStampPreviewShow(getFragmentActivity())) {
                        ((TalkFragment) parent).sendStamp(sticker);
                        ((TalkFragment) parent).getTalkFragmentHandler().hideStampFragment();
                        ((TalkFragment) parent).getTalkFragmentHandler().unDisplayStickerSticonSelector(false);
                    } else {
                        final View v = getView().findViewById(R.id.chat_stamp_un_notify_touch_event_layout);
                        final ImageView vImage = (ImageView) v.findViewById(R.id.fragment_chat_stamp_preview);
                        final View vBackground = v.findViewById(R.id.fragment_chat_stamp_preview_background);
                        vImage.setVisibility(View.VISIBLE);
                        vBackground.setVisibility(View.VISIBLE);

                        final Pair<Integer, Integer> imgLocale = WindowHelper.getAbsoluteLocale(stickerImageView);
                        final Pair<Integer, Integer> viewLocale = WindowHelper.getAbsoluteLocale(v);
                        final int margin = TalkHelper.getPxFromDP(getFragmentActivity(), 4);

                        // Centres the preview over the tapped cell. y is made relative to the
                        // container by subtracting the container's absolute y. Example: with the
                        // cell at x 100 and 100 wide and the preview 300 wide, x = 100 - (300 -
                        // 100) / 2 = 0.
                        int x = imgLocale.first - (vImage.getWidth() - stickerImageView.getWidth()) / 2;
                        int y = imgLocale.second - (vImage.getHeight() - stickerImageView.getHeight()) / 2 - viewLocale.second;

                        // Clamps the preview inside the container with a 4 dp margin on each side.
                        // The low bound is checked last, so it wins when the preview is wider than
                        // the container allows. In the example above, x = 0 is raised to the
                        // margin.
                        if (x > v.getWidth() - vImage.getWidth() - margin)
                            x = v.getWidth() - vImage.getWidth() - margin;
                        if (y > v.getHeight() - vImage.getHeight() - margin)
                            y = v.getHeight() - vImage.getHeight() - margin;

                        if (x < margin) x = margin;
                        if (y < margin) y = margin;

                        vImage.setX(x);
                        vImage.setY(y);

                        // Reuses the drawable already loaded into the cell instead of starting a
                        // new image load.
                        vImage.setImageDrawable(stickerImageView.getDrawable());

                        vImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                view.setVisibility(View.GONE);
                                vBackground.setVisibility(View.GONE);
                                ((TalkFragment) parent).sendStamp(sticker);
                                ((TalkFragment) parent).getTalkFragmentHandler().hideStampFragment();
                                ((TalkFragment) parent).getTalkFragmentHandler().unDisplayStickerSticonSelector(false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Draws the tab icons. Pack tabs show full colour with a selected background only at
     * mSelectedPosition and grey elsewhere; the null slots get the history and plus icons.
     */
    private static class StampTabAdapter extends ArrayAdapter<Pack> {
        private int mSelectedPosition;
        private ColorMatrixColorFilter mColorMatrixColorFilter;

        public StampTabAdapter(Context context, List<Pack> packs, int index) {
            super(context, 0, packs);
            setSelectedPosition(index);
            ColorMatrix colorMatrix = new ColorMatrix();
            // A saturation of 0 turns the filter into a greyscale one.
            colorMatrix.setSaturation(0);
            mColorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_stamp_tab, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Pack pack = getItem(position);
            if (pack != null) {
                final ImageView image = holder.image;
                Glide.with(getContext())
                        .load(pack.getImageUrl())
                        .asBitmap()
                        .dontAnimate()
                        .thumbnail(0.3f)
                        .into(new BitmapImageViewTarget(holder.image) {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                                super.onResourceReady(bitmap, anim);
                                // The style is applied once the bitmap is ready.
                                // setSelectedPosition calls notifyDataSetChanged, which reruns
                                // getView, so the tab styles refresh after a selection changes.
                                if (position == mSelectedPosition) {
                                    image.setColorFilter(null);
                                    image.setBackgroundResource(R.drawable.stamp_tab_selected);
                                } else {
                                    image.setColorFilter(mColorMatrixColorFilter);
                                    image.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                                }
                            }
                        });
            } else {
                // The history tab applies the grey filter when it is selected and removes it when
                // it is not, the reverse of the pack tabs.
                if (position == 0) {
                    holder.image.setImageResource(R.drawable.chat_btn_history_glay);
                    if (position == mSelectedPosition) {
                        holder.image.setColorFilter(mColorMatrixColorFilter);
                        holder.image.setBackgroundResource(R.drawable.stamp_tab_selected);
                    } else {
                        holder.image.setColorFilter(null);
                        holder.image.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                    }
                } else {
                    // The trailing null slot is the shop entry; its filter and background are not
                    // set here.
                    holder.image.setImageResource(R.drawable.chat_btn_plus);
                }
            }
            return view;
        }

        /**
         * Refreshes the list so getView restyles the tabs for the new selection.
         */
        public void setSelectedPosition(final int position) {
            mSelectedPosition = position;
            notifyDataSetChanged();
        }

        private static class ViewHolder {
            ImageView image;

            ViewHolder(View v) {
                image = (ImageView) v.findViewById(R.id.item_stamp_tab_image);
            }
        }
    }


    /**
     * The preview is made INVISIBLE rather than GONE, so it keeps the measured size that the
     * positioning code in setChatStampListener reads on the next tap.
     */
    private void hidePreview() {
        if (getView() != null) {
            getView().findViewById(R.id.fragment_chat_stamp_preview).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.fragment_chat_stamp_preview_background).setVisibility(View.GONE);
        }
    }

    private void showStampExpiredView() {
        mExpiredText.setVisibility(View.VISIBLE);
        mDeleteButton.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
    }

    private void showStampGridView() {
        mExpiredText.setVisibility(View.GONE);
        mDeleteButton.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the grid hides the preview. Returning false leaves the event to the grid,
        // so scrolling and cell clicks still work.
        switch (v.getId()) {
            case R.id.fragment_chat_stamp_grid:
                hidePreview();
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // After the user confirms, the pack at the stored tab index is flagged as deleted, saved
        // and removed from the tabs. The stored index always matches the shown tab because
        // setCurrentTab saves it. Example: with packs at 1 to 3, deleting the pack at 3 leaves
        // count 4, so getTabPosition turns the stored 3 into 0 and the history tab is shown.
        switch (v.getId()) {
            case R.id.fragment_chat_stamp_delete:
                TextAlertDialog textAlertDialog = TextAlertDialog.newInstance(getString(R.string.actionbar_favorite_date_delete_question)
                        , null, 0, getString(R.string.actionbar_favorite_date_delete), getString(R.string.no_label));
                textAlertDialog.setListener(new TextAlertDialog.TextDialogListener() {
                    @Override
                    public void onTextPositiveButtonClicked(int type) {
                        mStampTabAdapter.getItem(getTabPosition()).setIsDeleted(true);
                        mStampTabAdapter.getItem(getTabPosition()).save();
                        mStampTabAdapter.remove(mStampTabAdapter.getItem(getTabPosition()));
                        mStampTabAdapter.notifyDataSetChanged();
                        setCurrentTab(getTabPosition());
                    }

                    @Override
                    public void onTextNegativeButtonClicked(int type) {
                    }
                });
                textAlertDialog.show(getFragmentManager(), TextAlertDialog.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long identity) {
        // Ignores tab clicks once the fragment has no activity, since setCurrentTab needs one for
        // preferences and intents.
        if (getActivity() != null) {
            setCurrentTab(position);
            hidePreview();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requests the next page when the last loaded item is visible. Example: 16 items, the
        // first visible at 8 and 8 visible gives 8 + 8 = 16, so page 2 is fetched.
        if (!mHistoryLoading && !mHistoryEnd && totalItemCount == firstVisibleItem + visibleItemCount) {
            mPage++;
            fetchHistorySticker(mPage);
        }
    }
}
