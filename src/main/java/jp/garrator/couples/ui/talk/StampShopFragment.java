/*
 * Shows one tag's stamp packs as a paged list below a banner pager that turns automatically. Pages
 * of LIMIT packs are fetched as the list nears its end. Each response is filtered off the main
 * thread, keeping packs that are not deleted and still available, and a page that filters to
 * nothing requests the next page at once. mIsLoading, mIsMaxPage and mNowPage are shared by the
 * scroll listener and the request callbacks, which keeps one request in flight and stops paging
 * after the last page. Banner URLs load once per created view, and a Handler advances the banner
 * every five seconds while the fragment is resumed.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.ShopBannerPagerAdapter;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

public class StampShopFragment extends BaseFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
                   ShopBannerPagerAdapter.OnImageLoadedListener {
    /**
     * Delay between banner page changes, five seconds.
     */
    private static final long BANNER_TIMER_TICK_MS = 5000L;
    /**
     * Page size sent with each request; a response shorter than this marks the last page.
     */
    private static final int LIMIT = 10;

    /**
     * Arguments key for the tag id, which selects both the pack list and the banner URLs.
     */
    public static final String PACKAGE_TAG_ID = "package_tag_id";

    private View mFooter;
    private StampShopAdapter mListAdapter;
    /**
     * One-based number of the most recently requested page.
     */
    private int mNowPage = 1;
    /**
     * True from the start of a request until its filtered result is handled or the request fails,
     * which keeps onScroll from starting a second request.
     */
    private boolean mIsLoading;
    /**
     * Set once a page returns fewer than LIMIT packs; after that onScroll and the empty-page chain
     * request nothing more.
     */
    private boolean mIsMaxPage;
    private ListView mListView;

    private ShopBannerPagerAdapter mHeaderPagerAdapter;
    private ViewPager mHeaderViewPager;
    private HeaderScrollHandler mHeaderScrollHandler;

    /**
     * Stores the tag id in the arguments, where updateAdapter and initHeader read it back.
     */
    public static StampShopFragment newInstance(int packageTagId) {
        StampShopFragment fragment = new StampShopFragment();
        Bundle args = new Bundle();
        args.putInt(StampShopFragment.PACKAGE_TAG_ID, packageTagId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stamp_shop, container, false);

        mListView = getLv(view, R.id.fragment_stamp_shop_listview);
        // The header is added as not selectable and takes list position 0, so onItemClick offsets
        // pack positions by the header count.
        View header = inflater.inflate(R.layout.header_stamp_shop_pager, null);
        mFooter = inflater.inflate(R.layout.include_progress_bar, null, false);
        mListView.addHeaderView(header, null, false);
        // The footer is the loading spinner, hidden once the last page is known.
        mListView.addFooterView(mFooter);
        mListView.setOnScrollListener(this);

        mHeaderPagerAdapter = new ShopBannerPagerAdapter(getFragmentActivity(), inflater);
        mHeaderViewPager = (ViewPager)header.findViewById(R.id.header_stamp_shop_image_pager);
        mHeaderViewPager.setAdapter(mHeaderPagerAdapter);

        // initHeader uses mHeaderPagerAdapter, so it must run after the adapter is created above.
        initHeader();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list adapter exists only from here on, and onScroll returns early until it does.
        mListAdapter = new StampShopAdapter(getFragmentActivity(), new ArrayList<Pack>());
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        mFooter.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        // Loads page 1; later pages are requested from onScroll.
        updateAdapter(mNowPage);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause drops the handler, so a new one is made on each resume; run replaces any tick
        // that is already pending.
        if (mHeaderScrollHandler == null) {
            mHeaderScrollHandler = new HeaderScrollHandler();
        }
        mHeaderScrollHandler.run(BANNER_TIMER_TICK_MS);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mHeaderScrollHandler != null) {
            // Removing the pending tick stops the timer, and nulling the field also keeps a tick
            // that is already running from rescheduling itself.
            mHeaderScrollHandler.removeMessages(0);
        }
        mHeaderScrollHandler = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the header row; with one header, tapping the first pack gives position 1
        // and item 0.
        if (mListAdapter.getCount() > 0 && mListAdapter.getCount() >= position) {
            BaseStampShopDetailActivity.startStampShopDetailActivity(getFragmentActivity(),
                    mListAdapter.getItem(position - mListView.getHeaderViewsCount()));
        }
    }

    private void updateAdapter(final int page) {
        // Set before the request starts so scrolling during the network call cannot send a
        // duplicate.
        mIsLoading = true;

        int tagId = getArguments().getInt(PACKAGE_TAG_ID);
        Pack.getPacks(
                getFragmentActivity(),
                tagId,
                page,
                LIMIT,
                new RequestListener.SuccessListener<List<Pack>>() {
                    @Override
                    public void onResponse(final List<Pack> response) {
                        // The check uses the raw response before filtering, so deleted packs still
                        // count toward the page size; with LIMIT 10, a reply of 7 packs ends
                        // paging and hides the spinner.
                        if (response.size() < LIMIT) {
                            mIsMaxPage = true;
                            mFooter.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }

                        // keep only packs that are not deleted and still available.
                        new AsyncTask<Void, Void, List<Pack>>() {
                            @Override
                            protected List<Pack> doInBackground(Void... params) {
                                List<Pack> filteredPacks = new ArrayList<>();
                                // Runs on the thread pool; only the result list is handed back to
                                // the main thread.
                                for (Pack pack : response) {
                                    if (!pack.isDeleted() && pack.isInExpiredAt()) {
                                        filteredPacks.add(pack);
                                    }
                                }
                                return filteredPacks;
                            }

                            @Override
                            protected void onPostExecute(List<Pack> packs) {
                                // The page is done even when no pack passed the filter.
                                mIsLoading = false;
                                // Stops when the fragment has lost its activity or is detached.
                                if (getActivity() == null || isDetached()) {
                                    return;
                                }
                                // When no pack passed the filter, the next page is requested.
                                if (packs.isEmpty()) {
                                    // On the last page nothing more is requested, and the list
                                    // keeps what it already has.
                                    if (!mIsMaxPage) {
                                        // For example, if every pack on page 3 is filtered out,
                                        // page 4 is requested at once without waiting for a
                                        // scroll.
                                        mNowPage++;
                                        updateAdapter(mNowPage);
                                    }
                                    return;
                                }
                                super.onPostExecute(packs);
                                // The filtered packs are appended after earlier pages, so the list
                                // order follows page order.
                                mListAdapter.addAll(packs);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError couplesError) {
                        couplesError.printStackTrace();
                        LogUtils.LOGE("packs", couplesError.toString());
                        // Clearing the flag lets onScroll issue a request again for the same page.
                        mNowPage = page - 1;
                        mIsLoading = false;
                    }
                });
    }

    private void initHeader() {
        // The listener is set before the URLs arrive so that a loaded image can resize the pager.
        mHeaderPagerAdapter.setListener(this);

        int tagId = getArguments().getInt(PACKAGE_TAG_ID);
        Pack.getUrls(
                getFragmentActivity(),
                tagId,
                new RequestListener.SuccessListener<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
                mHeaderPagerAdapter.setUrls(response);
            }
        },
        new RequestListener.FailureListener() {
            // On failure the banner adapter gets no URLs, and nothing is shown or retried.
            @Override
            public void onErrorResponse(CouplesError couplesError) {

            }
        });
    }

    /**
     * Advances one page and wraps to the start; with 3 banners and current item 2, 3 <= 2 + 1, so
     * it goes back to 0. With no banners it also asks for item 0.
     */
    private void scrollHeader() {
        int next = mHeaderViewPager.getCurrentItem();
        int max = mHeaderPagerAdapter.getCount();
        if (max <= next + 1) {
            mHeaderViewPager.setCurrentItem(0, true);
        } else {
            mHeaderViewPager.setCurrentItem(next + 1, true);
        }
    }

    @Override
    public void OnImageLoaded(double ratio) {
        // The pager height is the display width times the ratio from the adapter; a width of 1080
        // and a ratio of 0.5 give 540 px.
        int width = WindowHelper.getDisplayWidth(getFragmentActivity());
        mHeaderViewPager.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(width * ratio)));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No new request while one is in flight, after the last page, or before onActivityCreated
        // has made the adapter.
        if (mIsLoading || mIsMaxPage ||
                mListAdapter == null) {
            return;
        }

        // totalItemCount includes the header and footer rows. After page 1 there are 12 rows
        // (header, 10 packs, footer); 12 - 4 = 8, so the next page loads once the visible rows
        // reach past index 8.
        if (totalItemCount - 4 < firstVisibleItem + visibleItemCount) {
            mNowPage++;
            updateAdapter(mNowPage);
        }
    }

    /**
     * Resource 0 is passed because getView inflates its own row layout.
     */
    private static class StampShopAdapter extends ArrayAdapter<Pack> {

        public StampShopAdapter(Context context, List<Pack> packs) {
            super(context, 0, packs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled; the view holder caches the child views so lookups run only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_stamp_shop, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            Pack item = getItem(position);
            // Glide first shows a thumbnail at 30% of the target size, then the full
            // center-cropped icon.
            Glide.with(getContext())
                    .load(item.getIconImageUrl())
                    .thumbnail(0.3f)
                    .centerCrop()
                    .into(viewHolder.image);
            viewHolder.title.setText(item.getTitle());
            viewHolder.author.setText(item.getAuthor());
            viewHolder.condition.setText(item.getDisplayPrice());

            // Both branches set the badge because recycled rows keep the last state; INVISIBLE
            // keeps its space in the row layout.
            if (item.getIncentiveItem() == IncentiveItem.PLUS_MEMBER) {
                viewHolder.plusBadge.setVisibility(View.VISIBLE);
            } else {
                viewHolder.plusBadge.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        private static class ViewHolder {
            public ImageView image;
            public ImageView plusBadge;
            public TextView title;
            public TextView author;
            public TextView condition;

            public ViewHolder(View v) {
                image = (ImageView)v.findViewById(R.id.item_stamp_shop_image);
                plusBadge = (ImageView)v.findViewById(R.id.item_stamp_shop_plus_badge);
                author = (TextView)v.findViewById(R.id.item_stamp_shop_author);
                title = (TextView)v.findViewById(R.id.item_stamp_shop_title);
                condition = (TextView)v.findViewById(R.id.item_stamp_shop_condition);
            }
        }
    }

    /**
     * Created in onResume, so it uses the main thread's looper and can touch the pager directly.
     */
    private class HeaderScrollHandler extends Handler {
        public HeaderScrollHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            scrollHeader();

            // Reschedules only while the fragment still holds a handler, so nulling the field in
            // onPause breaks the loop.
            if (mHeaderScrollHandler != null) {
                run(BANNER_TIMER_TICK_MS);
            }
        }

        public void run(long delayMillis) {
            // Removing before sending keeps at most one pending tick.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
