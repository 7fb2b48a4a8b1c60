/*
 * Builds a history list mixing two row kinds from Stream items: month headers and rows holding a
 * horizontal pager over that stream's photos. The adapter keeps its own stream list and overrides
 * getItem and getCount, so setStreams swaps the data without going through ArrayAdapter's storage.
 * Each photo row gets a new inner adapter on every bind, and the selected page of each row's pager
 * is remembered by list position so a row scrolled away and back opens on the same photo. The
 * stream type maps to a row kind through the private ViewType enum, which also drives view type
 * ids so recycled rows match their layout.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.history.HistoryAllPhotoAdapter;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.util.DateUtils;

public class AllPhotoHistoryAdapter extends ArrayAdapter<Stream> {
    private List<Stream> mStreams;
    private LayoutInflater mLayoutInflater;
    private Fragment mFragment;
    /**
     * Maps a list position to the page last selected in that row's pager.
     */
    private Map<Integer, Integer> mPagerPositions;

    public AllPhotoHistoryAdapter(Context context, List<Stream> streams, Fragment fragment) {
        super(context, 0, streams);
        this.mStreams = streams;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mFragment = fragment;
        this.mPagerPositions = new HashMap<>();
    }

    @Override
    public Stream getItem(int position) {
        return mStreams.get(position);
    }

    @Override
    public int getCount() {
        return mStreams.size();
    }

    /**
     * Positions no longer refer to the same rows after a swap, so the saved pager pages are
     * dropped.
     */
    public void setStreams(List<Stream> streams) {
        this.mStreams = streams;
        this.mPagerPositions = new HashMap<>();
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Stream stream = getItem(position);

        // Each case inflates and reads only its own holder class; getItemViewType keeps recycled
        // views within their kind, which the getTag casts assume.
        switch (ViewType.valueOf(stream.getStreamType())) {
            case PHOTO:
                final PhotoViewHolder holder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.item_history_photo_pager, null, false);
                    holder = new PhotoViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (PhotoViewHolder) convertView.getTag();
                }

                // apply the bottom background if the last item
                if (isBottomPosition(position)) {
                    holder.background.setBackgroundResource(R.drawable.history_bg_with_bottom_dot);
                } else {
                    holder.background.setBackgroundDrawable(holder.defaultBackground);
                }

                HistoryAllPhotoAdapter adapter = new HistoryAllPhotoAdapter(getContext(), stream.getPhotos(), mFragment);
                ViewPager viewPager = holder.pager;
                viewPager.setPageMargin(16);
                // The listener captures this bind's position, and replaces whatever listener a
                // recycled view held for its earlier position.
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int pagerPosition) {
                        mPagerPositions.put(position, pagerPosition);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                // The adapter is set before restoring the page, since the pager has no pages to
                // move to until then.
                viewPager.setAdapter(adapter);
                if (mPagerPositions.containsKey(position)) {
                    viewPager.setCurrentItem(mPagerPositions.get(position));
                }

                // The title is formatted with the number of photos in the stream.
                holder.title.setText(getContext().getString(R.string.photo_pager_title, stream.getPhotos().size()));

                if (stream.getPhotos().size() > 0) {
                    // Day of month and weekday come from the first photo's taken time.
                    holder.day.setText(String.valueOf(stream.getPhotos().get(0).getTakenAt().getDate()));
                    holder.weekday.setText(DateUtils.getWeekLong(stream.getPhotos().get(0).getTakenAt().getTime()));
                }

                break;
            case DATE:
                final DateViewHolder dateHolder;
                if (convertView == null) {
                    convertView = mLayoutInflater.inflate(R.layout.item_history_date, null, false);
                    dateHolder = new DateViewHolder(convertView);
                    convertView.setTag(dateHolder);
                } else {
                    dateHolder = (DateViewHolder) convertView.getTag();
                }

                // apply the top background color if the first item
                if (position == 0) {
                    dateHolder.root.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.couples_number106)));
                } else {
                    dateHolder.root.setBackgroundDrawable(dateHolder.defaultBackground);
                }

                Date date = stream.getDate();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.MONTH counts from 0, hence the +1: March 2015 gives "2015", the year
                // string, "3" and the month string.
                dateHolder.date.setText(calendar.get(Calendar.YEAR) + getContext().getString(R.string.year) + (calendar.get(Calendar.MONTH) + 1) + getContext().getString(R.string.month));
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        Stream stream = getItem(position);
        return ViewType.valueOf(stream.getStreamType()).getId();
    }

    @Override
    public int getViewTypeCount() {
        // Three constants give a count of 3, which covers the ids 0 and 1.
        return ViewType.values().length;
    }

    /**
     * True only for the last item, i.e. when position + 1 equals the count.
     */
    private boolean isBottomPosition(int position) {
        return (position + 1) == getCount();
    }

    /**
     * The original background is kept so a recycled row can drop the bottom background again.
     */
    private static class PhotoViewHolder {
        public View background;
        public Drawable defaultBackground;
        public ViewPager pager;
        public TextView title;
        public TextView day;
        public TextView weekday;

        public PhotoViewHolder(View base) {
            this.background = base.findViewById(R.id.item_history_photo_pager_bg);
            this.defaultBackground = this.background.getBackground();
            this.pager = (ViewPager) base.findViewById(R.id.item_history_photo_view_pager);
            this.title = (TextView) base.findViewById(R.id.item_history_photo_pager_title);
            this.day = (TextView) base.findViewById(R.id.include_history_date_day);
            this.weekday = (TextView) base.findViewById(R.id.include_history_date_weekday);
        }
    }

    private static class DateViewHolder {
        public View root;
        public Drawable defaultBackground;
        public TextView date;

        public DateViewHolder(View base) {
            this.root = base;
            this.defaultBackground = base.getBackground();
            this.date = (TextView) base.findViewById(R.id.item_history_date_text);
        }
    }

    /**
     * Ids double as list view type ids, so PHOTO and DATE must stay within 0 and
     * getViewTypeCount() - 1.
     */
    private enum ViewType {
        DEFAULT(-1),
        PHOTO(0),
        DATE(1);

        private int mId;

        ViewType(int id) {
            this.mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Any stream type other than PHOTO or DATE maps to DEFAULT, which getView leaves unbound.
         */
        public static ViewType valueOf(Stream.Type type) {
            ViewType result;
            switch (type) {
                case PHOTO:
                    result = PHOTO;
                    break;
                case DATE:
                    result = DATE;
                    break;
                default:
                    result = DEFAULT;
                    break;
            }
            return result;
        }
    }
}
