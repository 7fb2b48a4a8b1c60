/*
 * Shows one month as a GridView whose adapter and click listener must be handed in before the view
 * is built, since onCreateView reads both fields only then.
 */
package jp.garrator.couples.ui.talk.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import jp.garrator.couples.R;

/**
 * 1か月分の日付グリッド
 */
public class TalkDateGridFragment extends Fragment {

    private TalkCalendarGridAdapter mGridAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    public void setGridAdapter(TalkCalendarGridAdapter gridAdapter) {
        mGridAdapter = gridAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gridView = (GridView) inflater.inflate(R.layout.fragment_talk_date_grid, container, false);
        // Without an adapter the grid stays empty; a later setGridAdapter does not reach a view
        // that already exists.
        if (mGridAdapter != null) {
            gridView.setAdapter(mGridAdapter);
        }
        // A null listener is passed as is and leaves the cells unclickable.
        gridView.setOnItemClickListener(mOnItemClickListener);
        return gridView;
    }
}
