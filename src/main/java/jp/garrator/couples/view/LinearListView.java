/*
 * Lays out every row of a ListAdapter as plain children, rebuilding all of them whenever the
 * adapter, its data or the click listener changes. Rows are not recycled, so each rebuild calls
 * getView with a null convertView for every position.
 */
package jp.garrator.couples.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * スクロールしないリスト。アダプターの全行を LinearLayout の子として並べる (ScrollView の中で使う)。
 */
public class LinearListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, long id);
    }

    private ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;

    /**
     * A change and an invalidation both rebuild every row the same way.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setupChildren();
        }

        @Override
        public void onInvalidated() {
            setupChildren();
        }
    };

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A list runs vertically unless the layout says otherwise.
        setOrientation(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", VERTICAL));
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter so it no longer triggers rebuilds of this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        setupChildren();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        // Rebuilds so the rows' click handlers match the new listener; with a null listener the
        // rows get none.
        setupChildren();
    }

    private void setupChildren() {
        // Drops the old rows first; every change starts from an empty layout.
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final View child = mAdapter.getView(i, null, this);
            final int position = i;
            // Disabled rows get no click handler and so never reach the listener.
            if (mOnItemClickListener != null && mAdapter.isEnabled(i)) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is read when the click happens, so it comes from the adapter as
                        // it is at that moment.
                        mOnItemClickListener.onItemClick(LinearListView.this, child, position, mAdapter.getItemId(position));
                    }
                });
            }
            addView(child);
        }
    }
}
