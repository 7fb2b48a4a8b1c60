/*
 * Drives a selectable photo grid in which each cell loads an image with Glide and has a tap target
 * that toggles the MediaImageFile's own selected flag. Selection state lives on the item objects.
 * The running count is the static MediaImageGridActivity.mCountTotal, shared with that activity,
 * and a tap checks it against MediaImageListActivity.getLimit before selecting. For picks that are
 * not of COUPLES type, in a mode that allows uploading ahead, the tap also queues the media id in
 * QueueManager and starts a TemporaryImageRequest. The bulk helpers let the hosting screen set,
 * query and collect selections.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.request.TemporaryImageRequest;
import jp.garrator.couples.ui.album.MediaImageGridActivity;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.album.UploadLimitDialog;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.QueueManager;

import org.json.JSONObject;

public class MediaImageGridAdapter extends BaseAdapter {

    /**
     * Holds the cell's views and is kept in the row's tag, so a reused row skips findViewById.
     */
    public static class ViewHolder {
        ImageView imageView;
        ImageView imageCheckBox;
        ImageView imageCheckBoxFiled;
    }

    private ArrayList<MediaImageFile> mGalleryItems;
    private LayoutInflater mLayoutInflater;
    /**
     * Called through onCheck after each tap that selects or clears an item; a tap refused by the
     * limit does not call it.
     */
    private MediaImageGridActivity.OnImageCheckListener mListener;
    private FragmentActivity mContext;
    /**
     * The selection mode decides whether only one item may be chosen and whether picks are
     * uploaded ahead.
     */
    private MediaImageListActivity.FROM mFrom;

    public MediaImageGridAdapter(FragmentActivity context, MediaImageGridActivity.OnImageCheckListener listener, MediaImageListActivity.FROM from) {
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mGalleryItems = new ArrayList<>();
        mListener = listener;
        mFrom = from;
    }

    @Override
    public int getCount() {
        return mGalleryItems.size();
    }

    @Override
    public MediaImageFile getItem(int position) {
        return mGalleryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void selectAll(boolean isCheck) {
        for (int i = 0; i < mGalleryItems.size(); i++) {
            mGalleryItems.get(i).setSelected(isCheck);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the flag on the given indexes without calling notifyDataSetChanged, so visible cells
     * keep their old icon until the next refresh; an index outside the list throws.
     */
    public void selectPosition(int[] position, boolean isCheck) {
        for (int i = 0; i < position.length; i++) {
            mGalleryItems.get(position[i]).setSelected(isCheck);
        }
    }

    /**
     * Returns true for an empty list, since no unselected item is found.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = true;

        for (int i = 0; i < mGalleryItems.size(); i++) {
            if (!mGalleryItems.get(i).isSelected()) {
                isAllSelected = false;
                break;
            }
        }

        return isAllSelected;
    }

    /**
     * Returns false for an empty list.
     */
    public boolean isAnySelected() {
        boolean isAnySelected = false;

        for (int i = 0; i < mGalleryItems.size(); i++) {
            if (mGalleryItems.get(i).isSelected()) {
                isAnySelected = true;
                break;
            }
        }

        return isAnySelected;
    }

    /**
     * Returns the live backing list, so changes made through it alter the adapter's items without
     * a redraw.
     */
    public ArrayList<MediaImageFile> getAllItem() {
        return mGalleryItems;
    }

    /**
     * Builds a new list of the selected items in grid order.
     */
    public ArrayList<MediaImageFile> getSelected() {
        ArrayList<MediaImageFile> dataT = new ArrayList<MediaImageFile>();

        for (int i = 0; i < mGalleryItems.size(); i++) {
            if (mGalleryItems.get(i).isSelected()) {
                dataT.add(mGalleryItems.get(i));
            }
        }

        return dataT;
    }

    /**
     * Appends without notifyDataSetChanged, so callers that add items one by one must refresh the
     * view themselves.
     */
    public void add(MediaImageFile item) {
        try {
            mGalleryItems.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the contents rather than appending. If items is null the clear has already run, so
     * the exception is printed and the grid is left empty but still refreshed.
     */
    public void addAll(List<MediaImageFile> items) {
        try {
            mGalleryItems.clear();
            mGalleryItems.addAll(items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();

    }

    public void checkAll() {
        for (MediaImageFile item : mGalleryItems) {
            item.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        for (MediaImageFile item : mGalleryItems) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * When getLimit returns exactly 50, the user gets a toast quoting the limit between two string
     * resources; any other limit opens UploadLimitDialog instead.
     */
    private void warningLimitDialog() {
        DialogFragment dialog;

        if (MediaImageListActivity.getLimit(mContext) != 50) {

            dialog = UploadLimitDialog.newInstance(mContext);
            dialog.show(mContext.getSupportFragmentManager(), "limit_alert_dialog");

        } else {
            ToastHelper.shortMessage(mContext, mContext.getString(R.string.photo_check_limit_is)
                    + String.valueOf(MediaImageListActivity.getLimit(mContext))
                    + mContext.getString(R.string.photo_check_limit_is2)
            );
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_gallery, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.item_gallery_image);
            holder.imageCheckBox = (ImageView) convertView
                    .findViewById(R.id.item_gallery_check_box);
            holder.imageCheckBoxFiled = (ImageView) convertView
                    .findViewById(R.id.item_gallery_check_box_filed);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Items of type COUPLES load a 200 by 200 URL built by UrlHelper from their path,
            // while other items load their path as it is.
            if (mGalleryItems.get(position).getType() == MediaImageFolder.MediaType.COUPLES) {

                String resizeUrl = UrlHelper.Image.getUrlWithoutCdn(
                        mGalleryItems.get(position).getPath(),
                        200,
                        200
                );
                Glide.with(mContext).load(resizeUrl)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(holder.imageView);
            } else {
                Glide.with(mContext).load(mGalleryItems.get(position).getPath())
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(holder.imageView);

            }

            boolean isSelected = mGalleryItems.get(position).isSelected();

            if (isSelected) {
                holder.imageCheckBox.setImageResource(R.drawable.icon_selected);
            } else {
                holder.imageCheckBox.setImageResource(R.drawable.icon_unselected);
            }

            final ViewHolder h = holder;

            // Each bind replaces the previous listener, so a reused cell always acts on the
            // position it now shows.
            holder.imageCheckBoxFiled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGalleryItems.get(position).isSelected()) {

                        // mCountTotal is static and shared with MediaImageGridActivity, so each
                        // toggle here must keep it in step with the selected flags.
                        MediaImageGridActivity.mCountTotal -= 1;

                        mGalleryItems.get(position).setSelected(false);
                        h.imageCheckBox.setImageResource(R.drawable.icon_unselected);

                    } else {

                        MediaImageGridActivity.mCountTotal += 1;

                        // In single-pick mode a second pick clears every selection first. Example:
                        // with a count of 1, tapping another cell raises it to 2, it drops back to
                        // 1, selectAll(false) clears the old pick, and this item becomes the only
                        // one selected.
                        if (mFrom.isCanSelectOnlyOne() && MediaImageGridActivity.mCountTotal > 1) {
                            MediaImageGridActivity.mCountTotal -= 1;
                            selectAll(false);
                        }

                        // Example with a limit of 10 and 10 already chosen: the count becomes 11
                        // and is rolled back to 10. The warning appears and the method returns
                        // before the flag, animation or onCheck change.
                        if (MediaImageGridActivity.mCountTotal > MediaImageListActivity.getLimit(mContext)) {

                            MediaImageGridActivity.mCountTotal -= 1;

                            warningLimitDialog();

                            return;
                        }

                        mGalleryItems.get(position).setSelected(true);
                        h.imageCheckBox.setImageResource(R.drawable.icon_selected);

                        if (mGalleryItems.get(position).getType() != MediaImageFolder.MediaType.COUPLES){

                            if (mFrom.isCanSelectOnlyOne() || mFrom == MediaImageListActivity.FROM.SELECT_TALK_PHOTO) {
                                // Not uploaded ahead. The check animation and the onCheck
                                // callback below still run for this pick.
                            } else {
                                String filePath = mGalleryItems.get(position).getPath();
                                // The path goes through FileHelper.wrapFile before it is handed to
                                // the temporary image request.
                                filePath = FileHelper.wrapFile(filePath);

                                // アップロードキューに登録
                                QueueManager.getInstance().add(mGalleryItems.get(position)
                                        .getMediaId()
                                );

                                MediaImageFile imageFile = mGalleryItems.get(position);
                                // Sends the media id as a string, the wrapped path, and the item's
                                // date token converted to Unix time.
                                TemporaryImageRequest.getInstance(mContext).create(String.valueOf(mGalleryItems.get(position)
                                        .getMediaId()),
                                        filePath,
                                        Base.dateToUnixTime(new Date(imageFile.getDateToken())),
                                        new RequestListener.SuccessListener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject data) {
                                                // アップロードキューから削除のみ
                                                QueueManager.getInstance().remove();
                                            }
                                        },

                                        new RequestListener.FailureListener() {
                                            @Override
                                            public void onErrorResponse(CouplesError error) {
                                                // A failed request removes the queue entry just as a
                                                // success does, then also calls addRemove.
                                                QueueManager.getInstance().remove();
                                                QueueManager.getInstance().addRemove();
                                            }
                                        }
                                );
                            }
                        }
                    }
                    // Runs for both selecting and clearing a cell, so the listener can recompute
                    // counts or buttons either way.
                    h.imageCheckBox.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up));
                    mListener.onCheck();
                }
            });
        } catch (Exception e) {
            // Any exception while binding is printed, and the cell is returned partly bound rather
            // than failing the whole list.
            e.printStackTrace();
        }

        return convertView;
    }

    public void clear() {
        mGalleryItems.clear();
        notifyDataSetChanged();
    }
}
