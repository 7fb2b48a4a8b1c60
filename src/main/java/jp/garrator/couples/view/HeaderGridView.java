/*
 * Wraps whatever adapter is set in a HeaderAdapter that puts the header rows first, and tells
 * header positions from item positions by arithmetic on the header count and the column count.
 * Each header view is placed in a FullWidthLayout so it measures across the grid instead of one
 * cell. The wrapper forwards data changes from the inner adapter to the grid's observers, and
 * addHeaderView notifies them itself, so headers added after setAdapter appear without a new
 * adapter.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header rows above the items. A header fills a whole row: it takes numColumns
 * positions (the first shows it, the rest are blank), and its positions report the item id -1,
 * so the adapter's item i is at position i + headers * numColumns.
 */
public class HeaderGridView extends GridView {

    private static class Header {
        View view;
        Object data;
        boolean selectable;
    }

    private final List<Header> mHeaders = new ArrayList<>();
    private HeaderAdapter mHeaderAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        addHeaderView(view, null, true);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        // The header's view is wrapped so it can span the row; header.view holds the wrapper, not
        // the passed view.
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        header.view = container;
        header.data = data;
        header.selectable = isSelectable;
        mHeaders.add(header);
        // Before setAdapter there is no wrapper yet; the header list is read once an adapter is
        // set, so no header is lost.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyChanged();
        }
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Even a null adapter is wrapped, so headers still show with no items; the wrapper counts
        // a null inner adapter as zero items.
        mHeaderAdapter = new HeaderAdapter(adapter);
        super.setAdapter(mHeaderAdapter);
    }

    private int getColumns() {
        // Clamped to at least 1 so the division and modulo by the column count below never see
        // zero or a negative value.
        return Math.max(getNumColumns(), 1);
    }

    /** The header's container measures itself across the whole grid row. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cell's width is replaced by the grid's inner width, keeping the spec's mode. For
            // example, a 1080 px grid with 24 px padding on each side gives 1032 px.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        }
    }

    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter mAdapter;
        private final DataSetObservable mObservable = new DataSetObservable();
        private final DataSetObserver mInnerObserver;
        /**
         * Counts the grid's observers, so the inner adapter is observed only while something
         * observes this wrapper.
         */
        private int mObserverCount;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mInnerObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Goes through the wrapper's observable, so header additions and inner data
                    // changes reach the same observers.
                    notifyChanged();
                }

                @Override
                public void onInvalidated() {
                    mObservable.notifyInvalidated();
                }
            };
        }

        void notifyChanged() {
            mObservable.notifyChanged();
        }

        /**
         * Three headers on a 4-column grid take 12 positions, so inner item 0 sits at position 12.
         */
        private int headerPositions() {
            return mHeaders.size() * getColumns();
        }

        @Override
        public int getCount() {
            return headerPositions() + (mAdapter != null ? mAdapter.getCount() : 0);
        }

        @Override
        public Object getItem(int position) {
            if (position < headerPositions()) {
                // Only the first cell of a header row carries the header's data; the blank cells
                // return null. With 4 columns, position 5 is header 1's second cell.
                return position % getColumns() == 0 ? mHeaders.get(position / getColumns()).data : null;
            }
            return mAdapter.getItem(position - headerPositions());
        }

        @Override
        public long getItemId(int position) {
            if (position < headerPositions()) {
                // Header cells, blanks included, report -1.
                return -1;
            }
            return mAdapter.getItemId(position - headerPositions());
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerPositions()) {
                Header header = mHeaders.get(position / getColumns());
                if (position % getColumns() == 0) {
                    return header.view;
                }
                // A blank cell as high as the header keeps the row's other columns empty.
                View blank = convertView != null ? convertView : new View(parent.getContext());
                // The recycled view can only come from the blank cells' view type, so it is a
                // plain View.
                blank.setVisibility(INVISIBLE);
                blank.setMinimumHeight(header.view.getHeight());
                return blank;
            }
            return mAdapter.getView(position - headerPositions(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < headerPositions()) {
                // IGNORE_ITEM_VIEW_TYPE keeps header views out of recycling, so a header's single
                // view is never handed to another position. Blank cells use the last type, which
                // the inner adapter never returns because its types stop one below it.
                return position % getColumns() == 0 ? IGNORE_ITEM_VIEW_TYPE : getViewTypeCount() - 1;
            }
            return mAdapter.getItemViewType(position - headerPositions());
        }

        @Override
        public int getViewTypeCount() {
            // One more type for the blank cells beside a header.
            return (mAdapter != null ? mAdapter.getViewTypeCount() : 1) + 1;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because the blank cells beside a header, and headers added as not selectable,
            // are disabled positions.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerPositions()) {
                // A header cell is enabled only in its first column and only if the header was
                // added as selectable.
                return position % getColumns() == 0 && mHeaders.get(position / getColumns()).selectable;
            }
            return mAdapter.isEnabled(position - headerPositions());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
            // The first grid observer starts the wrapper listening to the inner adapter.
            if (mObserverCount++ == 0 && mAdapter != null) {
                mAdapter.registerDataSetObserver(mInnerObserver);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
            // The last observer leaving unregisters the wrapper from the inner adapter.
            if (--mObserverCount == 0 && mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mInnerObserver);
            }
        }
    }
}
