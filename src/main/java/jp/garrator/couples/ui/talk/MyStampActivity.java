/*
 * Lists the user's purchased stamp packs in a drag-sortable list, with an edit mode for reordering
 * them and for marking them as removed from the downloaded set. refresh loads every pack on a
 * background thread; its result goes to setMyStampAdapter, which rebuilds the list. checkEditMode
 * then shows or hides the edit button, and the delete bar's state follows the checked rows. The
 * edit button comes from onCreateOptionsMenu, which also starts the first refresh, so the button
 * exists before any load finishes. Opening the shop or a pack detail sets mIsDownloading, so
 * onResume reloads the list when the user returns.
 */
package jp.garrator.couples.ui.talk;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.CalendarHelper;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Pack;
import jp.garrator.couples.ui.BaseActivity;

public class MyStampActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Theme colours used by changeDeleteView to style the delete bar.
     */
    private ThemeColorItem mThemeColor;

    private DragSortListView mDragSortListView;

    /**
     * Rows currently shown: purchased packs, limited to downloaded ones in edit mode;
     * isAnySelected scans this list.
     */
    private ArrayList<Pack> mList;

    private MyStampAdapter mAdapter;

    private SectionController mSectionController;

    /**
     * Delete bar, visible only in edit mode and clickable only while at least one row is checked.
     */
    private View mDeleteView;

    /**
     * The edit header and the shop footer are never attached together: the header is shown in edit
     * mode, the footer otherwise.
     */
    private View mEditHeaderView;

    private View mShopFooterView;

    private TextView mHeaderMenuBtn;

    /**
     * Read by the adapter when binding rows, by isEnabled and by SectionController to bound drags.
     */
    private boolean mIsEditMode = false;

    /**
     * Set when the shop or a detail screen is opened; onResume clears it and reloads.
     */
    private boolean mIsDownloading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_stamp_label);
        setContentView(R.layout.activity_my_stamp);
        mThemeColor = ThemeColorHelper.getTheme(this);
        mDragSortListView = (DragSortListView)findViewById(R.id.activity_my_stamp_list);

        mSectionController = new SectionController(mDragSortListView);
        // The same controller builds the floating row during a drag and handles the touches that
        // start it.
        mDragSortListView.setFloatViewManager(mSectionController);
        mDragSortListView.setOnTouchListener(mSectionController);

        mEditHeaderView = getLayoutInflater().inflate(R.layout.header_my_stamp_list, null, false);
        mShopFooterView = getLayoutInflater().inflate(R.layout.footer_my_stamp_list, null, false);

        final View shopButton = mShopFooterView.findViewById(R.id.footer_my_stamp_list_shop_button);
        shopButton.setOnClickListener(this);

        mDeleteView = findViewById(R.id.activity_my_stamp_delete);
        mDeleteView.setOnClickListener(this);
        // Hidden until changeEditMode(true) shows it.
        mDeleteView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after returning from the shop or a detail screen; the first load is started
        // from onCreateOptionsMenu.
        if (mIsDownloading) {
            mIsDownloading = false;
            refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorite_date_fragment_bar, menu);

        final MenuItem favoriteEditMenu = menu.findItem(R.id.action_favorite_edit);
        final View editView = favoriteEditMenu.getActionView();

        mHeaderMenuBtn = (TextView)editView.findViewById(R.id.item_favorite_date);
        // Stays hidden until checkEditMode finds at least one downloaded pack.
        mHeaderMenuBtn.setVisibility(View.GONE);
        mHeaderMenuBtn.setText(R.string.edit);
        mHeaderMenuBtn.setOnClickListener(this);

        // The first load starts here because onPostExecute calls checkEditMode, which uses
        // mHeaderMenuBtn assigned just above.
        refresh();
        return super.onCreateOptionsMenu(menu);
    }

    private void refresh() {
        new AsyncTask<Void, Void, List<Pack>>() {

            @Override
            protected List<Pack> doInBackground(Void... voids) {
                return Pack.findAll();
            }

            @Override
            protected void onPostExecute(List<Pack> result) {
                super.onPostExecute(result);
                // The result is dropped when the activity is closing, so no views are updated
                // after finish.
                if (isFinishing()) {
                    return;
                }

                setMyStampAdapter(result);
                checkEditMode();
                // Recomputes the delete bar's colours and clickability for the newly built
                // adapter.
                if (mIsEditMode) {
                    changeDeleteView();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the adapter order as orderIndex 0 to count-1; e.g. dragging the third row to the top
     * saves it as 0 and the former first two rows as 1 and 2.
     */
    private void saveStamps() {
        final int count = mAdapter.getCount();
        Pack pack;
        for (int i = 0; i < count; i++) {
            pack = mAdapter.getItem(i);
            pack.setOrderIndex(i);
            pack.save();
        }
    }

    private void deleteStamps() {
        final TextAlertDialog textDialog = TextAlertDialog.newInstance(getString(R.string.actionbar_favorite_date_delete_question),
                null,
                0,
                getString(R.string.actionbar_favorite_date_delete),
                getString(R.string.no_label));

        textDialog.setListener(new TextAlertDialog.TextDialogListener() {

            @Override
            public void onTextPositiveButtonClicked(int type) {
                // Checked packs get orderIndex 999 and are marked not downloaded; the others are
                // renumbered by position and marked downloaded. E.g. rows A, B, C with B checked
                // save A=0, B=999 (not downloaded) and C=2.
                final int count = mAdapter.getCount();
                Pack pack;
                for (int i = 0; i < count; i++) {
                    pack = mAdapter.getItem(i);
                    if (pack.isDeleteChecked()) {
                        pack.setOrderIndex(999);
                        pack.setDownloaded(false);
                    } else {
                        pack.setOrderIndex(i);
                        pack.setDownloaded(true);
                    }
                    pack.save();
                }
                refresh();
            }

            @Override
            public void onTextNegativeButtonClicked(int type) {
                // NOP
            }
        });

        textDialog.show(getSupportFragmentManager(), "text_alert_dialog");
    }

    /**
     * Unpurchased packs are never listed; in edit mode undownloaded ones are skipped too, so a
     * pack removed by deleteStamps leaves the edit list but returns in normal mode marked as not
     * downloaded.
     */
    private void setMyStampAdapter(List<Pack> packList) {
        mList = new ArrayList<>();
        for (Pack pack : packList) {
            if (pack.isPurchased()) {
                // 編集の場合は保存されているものだけ
                if (mIsEditMode && !pack.isDownloaded()) {
                    continue;
                }
                mList.add(pack);
            }
        }

        // Both views are removed first so that repeated refreshes never attach duplicates; then
        // the one matching the mode is added.
        mDragSortListView.removeHeaderView(mEditHeaderView);
        mDragSortListView.removeFooterView(mShopFooterView);

        if (mIsEditMode) {
            mDragSortListView.addHeaderView(mEditHeaderView);
        } else {
            mDragSortListView.addFooterView(mShopFooterView);
        }

        mAdapter = new MyStampAdapter(getApplicationContext(), mList);
        mDragSortListView.setAdapter(mAdapter);

    }

    /**
     * Updates the flag, delete bar, sorting and button label, then reloads so the row filter and
     * the header or footer match the new mode.
     */
    private void changeEditMode(boolean isEdit) {
        if (isEdit) {
            mIsEditMode = true;
            mDeleteView.setVisibility(View.VISIBLE);
            mSectionController.setSortEnabled(true);
            mHeaderMenuBtn.setText(R.string.actionbar_favorite_date_done);
        } else {
            mIsEditMode = false;
            mDeleteView.setVisibility(View.GONE);
            mSectionController.setSortEnabled(false);
            mHeaderMenuBtn.setText(R.string.edit);
            mAdapter.clearCheck();
        }
        refresh();
    }

    /**
     * Editing is offered only when at least one shown pack is downloaded.
     */
    private void checkEditMode() {
        boolean hasStamps = false;
        Pack pack;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            pack = mAdapter.getItem(i);
            // スタンプが１つでもあるときは変更可能
            if (pack != null && pack.isDownloaded()) {
                hasStamps = true;
                break;
            }
        }
        if (hasStamps) {
            mHeaderMenuBtn.setVisibility(View.VISIBLE);
        } else {
            mHeaderMenuBtn.setVisibility(View.GONE);
            // changeEditMode(false) refreshes again, but mIsEditMode is false by then, so this
            // branch cannot repeat.
            if (mIsEditMode) {
                // 編集モードのまま全部消された場合、編集モードから抜ける
                changeEditMode(false);
            }
        }
    }

    /**
     * When nothing is checked, the text takes the border colour, the icon is drawn at half opacity
     * and the bar is not clickable, so deleteStamps cannot open with no selection.
     */
    private void changeDeleteView() {
        mDeleteView.setBackgroundResource(mThemeColor.getColorOnTapResId());
        final TextView textView = (TextView)mDeleteView.findViewById(R.id.footer_my_stamp_list_shop_text);
        final ImageView imageView = (ImageView)mDeleteView.findViewById(R.id.footer_my_stamp_list_shop_image);
        if (mAdapter.isAnySelected()) {
            textView.setTextColor(getResources().getColor(R.color.white));
            imageView.setAlpha(1.0f);
            mDeleteView.setClickable(true);
        } else {
            textView.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            imageView.setAlpha(0.5f);
            mDeleteView.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_my_stamp_delete:
                deleteStamps();
                break;
            case R.id.footer_my_stamp_list_shop_button:
                startActivity(StampShopActivity.createIntent(this));
                // Set so the list reloads on return and picks up packs bought or downloaded in the
                // shop.
                mIsDownloading = true;
                break;
            case R.id.item_favorite_date:
                // 押したら編集モードの切替え
                final boolean shouldChangeEditMode = mIsEditMode ? false : true;
                changeEditMode(shouldChangeEditMode);

                break;
            default:
                break;
        }
    }

    /**
     * Binds pack rows and takes drops from the list; both row appearance and clickability depend
     * on mIsEditMode.
     */
    private class MyStampAdapter extends ArrayAdapter<Pack> implements DragSortListView.DropListener {

        private LayoutInflater mInflater;

        public MyStampAdapter(Context context, List<Pack> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Pack item = getItem(position);
            ItemViewHolder holder;

            // Rows are recycled, and the ItemViewHolder stored in the tag avoids repeated view
            // lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_my_stamp_list, parent, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }

            if (mIsEditMode) {
                convertView.setBackgroundResource(R.color.white);
            } else {
                convertView.setBackgroundResource(R.drawable.drw_white_selector);
            }

            // checkbox処理
            if (item.isDeleteChecked()) {
                holder.ivCheckBox.setImageResource(R.drawable.icon_checkmark_action);
            } else {
                holder.ivCheckBox.setImageResource(R.drawable.icon_checkmark);
            }
            // A new listener is set on each bind, so a recycled row toggles the pack it now shows;
            // redrawing all rows updates the icon and changeDeleteView updates the bar.
            holder.ivCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    item.setIsDeleteChecked(!item.isDeleteChecked());
                    notifyDataSetChanged();
                    changeDeleteView();
                }
            });

            // 編集モードか通常モードかで状態によって可視非可視の切替え
            if (mIsEditMode) {
                holder.ivCheckBox.setVisibility(View.VISIBLE);
                holder.ivDragHandler.setVisibility(View.VISIBLE);
            } else {
                holder.ivCheckBox.setVisibility(View.GONE);
                holder.ivDragHandler.setVisibility(View.GONE);
            }

            // 見た目
            Glide.with(getContext())
                    .load(item.getIconImageUrl())
                    .thumbnail(0.3f)
                    .centerCrop()
                    .into(holder.ivStampImage);
            holder.tvTitle.setText(item.getTitle());

            // 有効期限
            if (item.isDownloaded()) {
                // An expiry time of 0 ms is shown as having no expiry date; any other value is
                // formatted with the date format resource.
                if (item.getUsageExpiredAt().getTime() == 0) {
                    holder.tvDescription.setText(R.string.my_stamp_nothing_expire_date);
                } else {
                    final String expireDate = CalendarHelper.getStringFromDate(item.getUsageExpiredAt(), getString(R.string.date_yyyy_m_d_format));
                    holder.tvDescription.setText(getString(R.string.expired_date) + expireDate);
                }
                holder.tvDescription.setTextColor(getResources().getColor(R.color.couples_number002));
            } else {
                // ダウンロードされていない場合は非活性で表現
                holder.tvDescription.setTextColor(getResources().getColor(R.color.couples_number200));
                holder.tvDescription.setText(R.string.my_stamp_not_downloaded);
            }
            // Opening a pack's detail screen sets mIsDownloading so the list reloads on return.
            if (!mIsEditMode) {
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseStampShopDetailActivity.startStampShopDetailActivity(MyStampActivity.this,
                                item.getIdentity());
                        mIsDownloading = true;
                    }
                });
            }

            return convertView;
        }

        @Override
        public void drop(int from, int to) {
            // Moves the pack inside the adapter, then rewrites every row's orderIndex; e.g. moving
            // A from 0 to 2 in A, B, C gives B, C, A saved as 0, 1, 2.
            if (from != to) {
                final Pack date = getItem(from);
                remove(date);
                insert(date, to);
                // 保存をする
                saveStamps();

                notifyDataSetChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * The first row is disabled in edit mode and the last row always; every other row is
         * enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            if (position == 0 && mIsEditMode) {
                return false;
            }
            if (position == getCount() - 1) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * True as soon as one shown pack is checked; this drives the delete bar's state.
         */
        public boolean isAnySelected() {

            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).isDeleteChecked()) {
                    return true;
                }
            }
            return false;
        }

        public void clearCheck() {
            Pack item;
            for (int i = 0; i < getCount(); i++) {
                item = getItem(i);
                if (item.isDeleteChecked()) {
                    item.setIsDeleteChecked(false);
                }
            }
        }

        private class ItemViewHolder {

            ImageView ivCheckBox;

            ImageView ivDragHandler;

            ImageView ivStampImage;

            TextView tvTitle;

            TextView tvDescription;

            public ItemViewHolder(View v) {
                ivCheckBox = (ImageView)v.findViewById(R.id.item_my_stamp_checkbox);
                ivDragHandler = (ImageView)v.findViewById(R.id.item_my_stamp_item_handle);
                ivStampImage = (ImageView)v.findViewById(R.id.item_my_stamp_image);
                tvTitle = (TextView)v.findViewById(R.id.item_my_stamp_title);
                tvDescription = (TextView)v.findViewById(R.id.item_my_stamp_description);
            }
        }

    }

    /**
     * Drags start only from the handle view, removal is off, and the floating view is a freshly
     * bound row.
     */
    private class SectionController extends DragSortController {

        public SectionController(DragSortListView dslv) {
            super(dslv, R.id.item_my_stamp_item_handle, 0, 0);
            setRemoveEnabled(false);
            setDragHandleId(R.id.item_my_stamp_item_handle);
            setSortEnabled(true);
            setDragInitMode(0);
        }

        @Override
        public View onCreateFloatView(int position) {
            return mAdapter.getView(position, null, mDragSortListView);
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            // Clamps the floating row's y. In edit mode, with the row at position 0 ending at 120
            // px and a 2 px divider, any y below 122 becomes 122. Outside edit mode it cannot go
            // lower than the last row's top minus the divider and its own height. No clamp applies
            // while the reference row is scrolled off screen and getChildAt returns null.
            final int first = mDragSortListView.getFirstVisiblePosition();
            final int lvDivHeight = mDragSortListView.getDividerHeight();
            if (mIsEditMode) {
                final View topItem = mDragSortListView.getChildAt(0 - first);
                if (topItem != null) {
                    final int limit = topItem.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                }
            } else {
                final View bottomItem = mDragSortListView.getChildAt(mAdapter.getCount() - 1 - first);
                if (bottomItem != null) {
                    final int limit = bottomItem.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

        /**
         * The floating view is a throwaway row, so nothing needs releasing.
         */
        @Override
        public void onDestroyFloatView(View floatView) {
            // NOP
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen.
        if (mIsEditMode) {
            changeEditMode(false);
        } else {
            finish();
        }
    }

    @Override
    protected String getGAScreenName() {
        return "マイスタンプ";
    }
}
