/*
 * Shared base for list screens of saved links that can be opened for detail or, in edit mode,
 * checked for deletion. Loading and refresh come from AbstractListLoadingFragment; this class
 * supplies the layout, an adapter that draws checkboxes only in edit mode, and the header edit
 * button plus footer delete bar whose look follows the selection. Entering edit mode copies the
 * adapter's items into mLinkList and clears their flags; taps then flip a Link's selected flag,
 * and subclasses read getSelectedLinkList in destroyLinkAction. A broadcast received between
 * onResume and onPause, and a return from the detail screen, both empty the list and reload it.
 */
package jp.garrator.couples.ui.trend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.ui.AbstractListLoadingFragment;

public abstract class AbstractFavoriteTrendFragment extends AbstractListLoadingFragment<Link> implements View.OnClickListener {

    protected final int LIMIT = 50;
    /**
     * Request code for the detail screen; onActivityResult reloads the list whenever this code
     * comes back, whatever the result code.
     */
    private static final int REQUEST_DATE_DETAIL = 1000;
    private TextView mHeaderMenuBtn;
    private View mFooterDeleteView;
    private TextView mFooterDeleteText;
    private ImageView mFooterDeleteImage;
    /**
     * Copy of the adapter's items made on entering edit mode; null until then, and the selection
     * helpers treat null as nothing selected.
     */
    private List<Link> mLinkList;
    /**
     * Edit-mode flag; onCreateOptionsMenu reads it so a rebuilt menu shows the label matching the
     * current mode.
     */
    private boolean isShowDeleteTab = false;
    private ThemeColorItem mThemeColor;
    private RelativeLayout mNoRecordView;
    private GcmUpdateReceiver mGcmUpdateReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setEmptyTitle();
        // Every broadcast this receiver gets empties the adapter and reloads; nothing happens
        // while getListView returns null.
        mGcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                if (getListView() != null) {
                    getAdapter().clearDataList();
                    onRefresh();
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        View v = inflater.inflate(R.layout.fragment_favorite_date, null);
        ListView listView = getLv(v, R.id.fragment_favorite_date_list_view);
        mFooterDeleteView = getV(v, R.id.fragment_favorite_date_footer_delete);
        mThemeColor = ThemeColorHelper.getTheme(getFragmentActivity());
        // The tap background follows the theme color only when isThemeColorTalkOnly returns false;
        // otherwise the layout's own background stays.
        if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
            mFooterDeleteView.setBackgroundResource(mThemeColor.getColorOnTapResId());
        }
        mFooterDeleteImage = getIv(v, R.id.fragment_favorite_date_footer_delete_image);
        mFooterDeleteText = getTv(v, R.id.fragment_favorite_date_footer_delete_text);
        mNoRecordView = getRv(v, R.id.fragment_favorite_date_no_record_view);
        setNoDataImage(v);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_favorite_date_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.RED);
        View footerLoadingView = inflater.inflate(R.layout.footer_date_content, null);
        setListView(listView,swipeRefreshLayout,null,footerLoadingView);
        setProgressBar(getPb(v,R.id.progress_bar));
        return v;
    }

    abstract protected void setNoDataImage(View v);

    @Override
    public AbstractListLoadingFragment.DataListAdapter createAdapter() {
        return new FavoriteDateSelectAdapter(getFragmentActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFooterDeleteView.setOnClickListener(this);
        // The delete bar starts hidden and unclickable; changeFooterView makes it clickable only
        // once something is selected.
        mFooterDeleteView.setVisibility(View.GONE);
        mFooterDeleteView.setClickable(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorite_trend_fragment_bar, menu);
        // The edit button is a custom view inside the menu item, so its clicks reach onClick under
        // the id item_edit.
        mHeaderMenuBtn = (TextView) menu.findItem(R.id.action_favorite_edit).getActionView().findViewById(R.id.item_edit);
        mHeaderMenuBtn.setOnClickListener(this);
        if (isShowDeleteTab) {
            mHeaderMenuBtn.setText(R.string.actionbar_favorite_date_done);
        } else {
            mHeaderMenuBtn.setText(R.string.edit);
        }
        // Runs on every menu build, hiding the edit button while the adapter holds no items.
        setHeaderView();
    }

    protected abstract LinkRequest.ActionFrom getActionFrom();

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcast reloads happen only while the
        // screen is resumed; the pair must stay balanced, since unregisterReceiver throws for a
        // receiver that is not registered.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterReceiver();
    }

    protected void setNoRecordView() {
        // An empty adapter shows the no-record view and hides the delete bar; a null adapter falls
        // to the else branch and only hides the no-record view.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            mNoRecordView.setVisibility(View.VISIBLE);
            mFooterDeleteView.setVisibility(View.GONE);
        } else {
            mNoRecordView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_DATE_DETAIL is handled, and resultCode and data are not read: returning
        // from the detail screen always triggers a full reload.
        switch (requestCode) {
            case REQUEST_DATE_DETAIL:
                if (getListView() != null) {
                    getAdapter().clearDataList();
                    onRefresh();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_edit:
                // Leaving edit mode keeps mLinkList and its flags as they are; they are rebuilt
                // and cleared the next time edit mode is entered.
                if (isShowDeleteTab) {
                    isShowDeleteTab = false;
                    setEditMode(isShowDeleteTab);
                    setFooterView();

                } else {
                    isShowDeleteTab = true;
                    setEditMode(isShowDeleteTab);
                    // Entering edit mode rebuilds the copy and clears every flag, so the footer
                    // opens in its disabled look.
                    setEditListView();
                    setFooterView();
                }
                break;
            case R.id.fragment_favorite_date_footer_delete:
                destroyLinkAction();
                break;
        }
    }

    protected abstract void destroyLinkAction();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside edit mode a tap opens the detail screen for a result; in edit mode the same tap
        // toggles the item's check instead.
        if (!isShowDeleteTab) {
            Link item = (Link) getAdapter().getItem(position);
            if (item != null) {
                Intent intent = DateDetailAnotherPageActivity.createIntent(getFragmentActivity(), item, getActionFrom());
                startActivityForResult(intent, REQUEST_DATE_DETAIL);
            }
        } else {
            // The tapped row's checkbox image is swapped directly rather than through
            // notifyDataSetChanged, so only that row changes.
            ImageView checkBoxImage = (ImageView) view.findViewById(R.id.item_date_content_checkbox_image);
            Link item = (Link) parent.getItemAtPosition(position);
            if (item != null) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    checkBoxImage.setImageResource(R.drawable.icon_checkmark);
                } else {
                    item.setSelected(true);
                    checkBoxImage.setImageResource(R.drawable.icon_checkmark_action);
                }
                changeFooterView();
                // The flag is mirrored onto every entry of mLinkList with the same identity, which
                // is where isAnySelected and getSelectedLinkList look; items loaded after edit
                // mode was entered are not in mLinkList.
                if (mLinkList != null) {
                    for (Link link : mLinkList) {
                        if (item.getIdentity() == link.getIdentity()) {
                            link.setSelected(item.isSelected());
                        }
                    }
                }
            }
        }
    }

    private void setEditMode(boolean isEdit) {
        ((FavoriteDateSelectAdapter) getAdapter()).setEditable(isEdit);
        getAdapter().notifyDataSetChanged();
    }

    private void setEditListView() {
        mLinkList = new ArrayList<>();
        // Copies the adapter's current items in order, e.g. 3 loaded links give a 3-entry list.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            mLinkList.add((Link) getAdapter().getItem(i));
        }
        resetSelected();
        setNoRecordView();
    }

    private boolean isAnySelected() {
        // Stops at the first selected link; a null or empty mLinkList gives false, which keeps the
        // delete bar disabled.
        boolean isAnySelected = false;
        if (mLinkList != null) {
            for (Link link : mLinkList) {
                if (link.isSelected()) {
                    isAnySelected = true;
                    break;
                }
            }
        }
        return isAnySelected;
    }

    /**
     * Builds a new list on each call, in mLinkList order; it is empty, never null, when nothing is
     * selected or edit mode was never entered.
     */
    protected List<Link> getSelectedLinkList() {
        List<Link> linkList = new ArrayList<>();

        if (mLinkList != null) {
            for (Link link : mLinkList) {
                if (link.isSelected()) {
                    linkList.add(link);

                }
            }
        }
        return linkList;
    }


    private void resetSelected() {
        if (mLinkList != null) {
            for (Link link : mLinkList) {
                if (link.isSelected()) {
                    link.setSelected(false);
                }
            }

        }
    }

    protected void setHeaderView() {
        if (mHeaderMenuBtn != null) {
            if (getAdapter() != null && getAdapter().getCount() == 0) {
                mHeaderMenuBtn.setVisibility(View.GONE);
            } else {
                mHeaderMenuBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setFooterView() {
        // In edit mode the bar appears in its disabled look, with the icon at 0.5 alpha and the
        // text in the theme's border color, or a fixed color when isThemeColorTalkOnly is true;
        // changeFooterView later switches it to white text and full alpha.
        if (isShowDeleteTab) {
            mHeaderMenuBtn.setText(R.string.actionbar_favorite_date_done);
            mFooterDeleteView.setVisibility(View.VISIBLE);
            if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
                mFooterDeleteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            } else {
                mFooterDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
            }
            mFooterDeleteImage.setAlpha(0.5f);
        } else {
            mHeaderMenuBtn.setText(R.string.edit);
            mFooterDeleteView.setVisibility(View.GONE);
        }
    }

    private void changeFooterView() {
        // Recomputed from mLinkList on each toggle, so unchecking the last selected item returns
        // the bar to its disabled look and makes it unclickable, keeping taps from reaching
        // destroyLinkAction.
        if (isAnySelected()) {
            mFooterDeleteText.setTextColor(getResources().getColor(R.color.white));
            mFooterDeleteImage.setAlpha(1.0f);
            mFooterDeleteView.setClickable(true);
        } else {
            if (!ThemeColorHelper.isThemeColorTalkOnly(getFragmentActivity())) {
                mFooterDeleteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            } else {
                mFooterDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
            }
            mFooterDeleteImage.setAlpha(0.5f);
            mFooterDeleteView.setClickable(false);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // Matches only the links action with the default category.
        filter.addAction(TargetItem.LINKS.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(mGcmUpdateReceiver, filter);
    }

    private void unRegisterReceiver() {
        getFragmentActivity().unregisterReceiver(mGcmUpdateReceiver);
    }

    private static class FavoriteDateSelectAdapter extends AbstractListLoadingFragment.DataListAdapter<Link> {
        private LayoutInflater mLayoutInflater;
        private boolean isEdit = false;

        public FavoriteDateSelectAdapter(Context context) {
            super(context, 0);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            isEdit = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
            // when no convertView is offered, so every binding below sets both states of each view
            // to avoid carrying over another item's look.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_date_content_favorite_select, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_date_content_title);
                holder.siteName = (TextView) convertView.findViewById(R.id.item_date_content_site_name);
                holder.type = (ImageView) convertView.findViewById(R.id.item_date_content_type);
                holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.item_date_content_thumbnail_image);
                holder.giveMeLayout = (TextView) convertView.findViewById(R.id.item_date_content_giveme);
                holder.checkboxImage = (ImageView) convertView.findViewById(R.id.item_date_content_checkbox_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Link link = getItem(position);
            holder.title.setText(link.getTitle());
            holder.siteName.setText(link.getSiteName());
            if (link.isPr()) {
                holder.type.setImageResource(R.drawable.icon_date_article_pr_gray);
            } else {
                holder.type.setImageResource(R.drawable.icon_date_article_rss_gray);
            }
            // A wished link shows its text and fixes the title at exactly 2 lines; otherwise the
            // title is fixed at 3, since min and max lines are set together.
            if (link.isWished()) {
                holder.giveMeLayout.setVisibility(View.VISIBLE);
                holder.giveMeLayout.setText(link.getWishedText());
                holder.title.setMaxLines(2);
                holder.title.setMinLines(2);
            } else {
                holder.giveMeLayout.setVisibility(View.GONE);
                holder.title.setMaxLines(3);
                holder.title.setMinLines(3);
            }
            // Glide shows the color placeholder while loading, a 0.3-scale thumbnail before the
            // full image, and the error image if loading fails.
            Glide.with(getContext())
                    .load(link.getThumbnailImageUrl())
                    .thumbnail(0.3f)
                    .placeholder(R.color.image_placeholder_date)
                    .centerCrop()
                    .error(R.drawable.image_placeholder)
                    .into(holder.thumbnailImage);
            final boolean isSelected = link.isSelected();
            if (isSelected) {
                holder.checkboxImage.setImageResource(R.drawable.icon_checkmark_action);
            } else {
                holder.checkboxImage.setImageResource(R.drawable.icon_checkmark);
            }
            // The check image is set from each Link's flag on every bind, and it shows only while
            // isEdit is true.
            if (isEdit) {
                holder.checkboxImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkboxImage.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Takes effect on the next redraw; setEditMode calls notifyDataSetChanged right after
         * this.
         */
        public void setEditable(boolean isEdit) {
            this.isEdit = isEdit;
        }

        private static class ViewHolder {
            public TextView title;
            public TextView siteName;
            public ImageView type;
            public ImageView thumbnailImage;
            public TextView giveMeLayout;
            public ImageView checkboxImage;
        }
    }

}
