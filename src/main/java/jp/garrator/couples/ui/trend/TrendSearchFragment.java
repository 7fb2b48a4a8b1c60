/*
 * Shows the popular search words fetched from the server as a list under a fixed title row, and
 * tapping a word opens the search-result screen for it. All setup happens in onActivityCreated.
 * The adapter is kept in a field, so the words are only requested while it is empty.
 */
package jp.garrator.couples.ui.trend;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.PopularWord;
import jp.garrator.couples.model.response.PopularWordResponseDataList;
import jp.garrator.couples.ui.BaseListFragment;
import jp.garrator.couples.util.Utils;

public class TrendSearchFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ArrayAdapter<String> mAdapter;

    public TrendSearchFragment() {
        // Required empty public constructor
    }

    public static TrendSearchFragment createInstance() {
        return new TrendSearchFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().setBackgroundResource(R.color.date_search_list_bg);
        getListView().setClipToPadding(false);
        // The padding equals the search header height at both top and bottom. Because clipping was
        // turned off just above, rows still draw into that padding while the list scrolls.
        int paddingTopDown = (int) (getResources().getDimension(R.dimen.date_header_search_height));
        getListView().setPadding(0, paddingTopDown, 0, paddingTopDown);
        getListView().setSelector(android.R.color.transparent);
        getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
        getListView().setDividerHeight(Utils.dp2px(getFragmentActivity(), 1));
        View header = getLayoutInflater(savedInstanceState).inflate(R.layout.item_trend_search_title, null, false);
        // The title row is added as a non-selectable header, so it ignores taps. It also shifts
        // every list position by one, which onItemClick corrects for.
        getListView().addHeaderView(header, null, false);
        getListView().setOnItemClickListener(this);
        // The adapter is reused if the same fragment instance builds its view again, so words
        // already loaded are kept.
        if (mAdapter == null) {
            mAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_trend_search_word);
        }

        setListAdapter(mAdapter);
        // The request is made only when no words are loaded. This avoids a second download and
        // duplicate rows when the view is recreated.
        if (mAdapter.getCount() == 0) {
            PopularWord.getPopularWords(getFragmentActivity(), new RequestResult<PopularWordResponseDataList>(this) {

                List<String> titleList;

                @Override
                public void connectedSuccess(PopularWordResponseDataList response) {
                    // The titles are only stored here; updateViewOnSuccess later adds them to the
                    // adapter.
                    titleList = response.getTitleList();
                }

                @Override
                public void updateViewOnSuccess(PopularWordResponseDataList dbData) {
                    mAdapter.addAll(titleList);
                }

                @Override
                public void updateViewOnFailure(int errorCode, String message) {
                }
            });
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list positions include the header row. With one header, a tap at position 1 maps to
        // adapter item 0.
        String word = mAdapter.getItem(position - getListView().getHeaderViewsCount());
        Intent intent = TrendSearchWordResultActivity.searchWord(getFragmentActivity(), word);
        startActivity(intent);
    }
}
