/*
 * Pages through a list of media images as zoomable full-screen views and lets the user tick images
 * for selection. The tick state is stored on each MediaImageFile, and a running count lives in the
 * static MediaImageGridActivity.mCountTotal, which this adapter raises and lowers. Ticking a
 * non-COUPLES image also adds its media id to QueueManager and starts a TemporaryImageRequest; the
 * request's success or failure callback then removes an entry from the queue. Because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged rebuilds each page, so check
 * icons are redrawn from the model flags. The hosting screen reads the result back through
 * getSelected, getSelectedPosition and getUnSelectedPosition.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.helper.FileHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.request.TemporaryImageRequest;
import jp.garrator.couples.ui.album.MediaImageGridActivity;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.ui.album.MediaImagePagerActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.QueueManager;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class MediaImagePagerAdapter extends PagerAdapter {

    private FragmentActivity mContext;
    private LayoutInflater mInflater;
    /**
     * The list is kept by reference, so selection flags written here are visible to whoever passed
     * it in.
     */
    private List<MediaImageFile> mMediaImages;

    /**
     * Its isCanSelectOnlyOne decides whether a new tick first clears every other selection.
     */
    private MediaImageListActivity.FROM mFrom;

    public MediaImagePagerAdapter(FragmentActivity context, List<MediaImageFile> mediaImages, MediaImageListActivity.FROM from) {

        this.mContext = context;
        this.mMediaImages = mediaImages;
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mFrom = from;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mMediaImages.size();
    }

    /**
     * Runs when a tick would push the count past getLimit. When the limit is anything other than
     * 50, it shows a dialog with share and close buttons; when the limit is 50, it shows only a
     * toast stating the limit.
     */
    private void warningLimitDialog() {

        if (MediaImageListActivity.getLimit(mContext) != 50) {
            TextAlertDialog textDialog = TextAlertDialog.newInstance(
                    mContext.getString(R.string.photo_check_limit_is)
                            + String.valueOf( MediaImageListActivity.getLimit(mContext))
                            + mContext.getString(R.string.photo_check_limit_is2),
                    mContext.getString(R.string.share_the_app_for_increase_upload_count),
                    0,
                    mContext.getString(R.string.share_button_label),
                    mContext.getString(R.string.close_button_label));
            textDialog.setListener(new TextAlertDialog.TextDialogListener() {
                @Override
                public void onTextPositiveButtonClicked(int type) {
                    // The share button sends the couples_url string as plain text and starts it
                    // for result with REQUEST_SHARE, so the activity can react when sharing
                    // returns.
                    String shareText = mContext.getString(R.string.couples_url);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    mContext.startActivityForResult(intent, MediaImagePagerActivity.REQUEST_SHARE);
                }

                // Closing the dialog takes no action here.
                @Override
                public void onTextNegativeButtonClicked(int type) {
                }
            });

            textDialog.show(mContext.getSupportFragmentManager(), "text_alert_dialog");
        } else {

            ToastHelper.shortMessage(mContext,
                    mContext.getString(R.string.photo_check_limit_is)
                            + String.valueOf( MediaImageListActivity.getLimit(mContext))
                            + mContext.getString(R.string.photo_check_limit_is2));

        }
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        View imageLayout = mInflater.inflate(R.layout.item_pager_media_image, view, false);
        assert imageLayout != null;
        final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
        // COUPLES paths are handed to Glide as they are; every other type is first passed through
        // FileHelper.wrapFile.
        if (mMediaImages.get(position).getType() == MediaImageFolder.MediaType.COUPLES) {
            Glide.with(mContext).load(mMediaImages.get(position).getPath())
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .fitCenter()
                    .into(imageView);
        } else {
            Glide.with(mContext).load(FileHelper.wrapFile(mMediaImages.get(position).getPath()))
                    .placeholder(R.color.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .fitCenter()
                    .into(imageView);
        }

        final ImageView imageCheckBox = (ImageView) imageLayout.findViewById(R.id.item_check_box);
        boolean isSelected = mMediaImages.get(position).isSelected();
        if (isSelected) {
            imageCheckBox.setImageResource(R.drawable.icon_selected);
        } else {
            imageCheckBox.setImageResource(R.drawable.icon_unselected);
        }

        // Reads the flag at tap time rather than the value captured at inflation, because
        // selectAll may have changed it since.
        imageCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaImages.get(position).isSelected()) {
                    MediaImageGridActivity.mCountTotal--;
                    mMediaImages.get(position).setSelected(false);
                    imageCheckBox.setImageResource(R.drawable.icon_unselected);
                } else {
                    // The count is raised before the checks below so they test the total including
                    // this image, and each rejection branch lowers it again.
                    MediaImageGridActivity.mCountTotal++;

                    if (mFrom.isCanSelectOnlyOne()) {
                        // In single-select mode, a second tick makes the count 2. It is lowered
                        // back to 1 and every flag is cleared, so only the image set below stays
                        // ticked.
                        if (MediaImageGridActivity.mCountTotal > 1) {
                            MediaImageGridActivity.mCountTotal--;
                            selectAll(false);
                        }
                    }

                    // For example, with a limit of 10 and 10 already ticked, the count becomes 11,
                    // goes back to 10, the warning appears, and return skips the animation.
                    if (MediaImageGridActivity.mCountTotal > MediaImageListActivity.getLimit(mContext)) {
                        MediaImageGridActivity.mCountTotal--;
                        warningLimitDialog();
                        return;
                    } else {
                        mMediaImages.get(position).setSelected(true);
                        imageCheckBox.setImageResource(R.drawable.icon_selected);
                        // Rebuilds all pages so icons cleared by selectAll in single-select mode
                        // are redrawn.
                        notifyDataSetChanged();

                        // Only non-COUPLES images are sent as temporary uploads; the media id, as
                        // a string, identifies the request.
                        if (mMediaImages.get(position).getType() != MediaImageFolder.MediaType.COUPLES) {
                            String url = FileHelper.wrapFile(mMediaImages.get(position).getPath());
                            // The id is queued before the request starts, so the queue covers the
                            // request while it is in flight.
                            QueueManager.getInstance().add(mMediaImages.get(position).getMediaId());
                            final MediaImageFile mediaImageFile = mMediaImages.get(position);
                            // The date token is wrapped in a Date and converted with
                            // Base.dateToUnixTime before it is sent.
                            TemporaryImageRequest.getInstance(mContext).create(String.valueOf(mMediaImages.get(position).getMediaId())
                                    , url
                                    , Base.dateToUnixTime(new Date(mediaImageFile.getDateToken()))
                                    , new RequestListener.SuccessListener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    QueueManager.getInstance().remove();
                                }
                            }
                                    , new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                    // On failure, addRemove is called in addition to the remove
                                    // that success also performs.
                                    QueueManager.getInstance().remove();
                                    QueueManager.getInstance().addRemove();
                                }
                            });

                        }

                    }

                }
                // Reached after a deselect or an accepted select, but not after a limit rejection.
                imageCheckBox.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.check_scale_up));

            }
        });

        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * No page state is saved, and restoreState ignores whatever it is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager discard and re-create every page on notifyDataSetChanged, instead of
        // keeping pages whose tick icons would be out of date.
        return POSITION_NONE;
    }

    /**
     * Sets the flag on every element but does not change mCountTotal, so callers must adjust the
     * count themselves.
     */
    public void selectAll(boolean selection) {
        for (int i = 0; i < mMediaImages.size(); i++) {
            mMediaImages.get(i).setSelected(selection);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list that holds the same element objects in list order, or an empty list when
     * nothing is ticked.
     */
    public ArrayList<MediaImageFile> getSelected() {
        ArrayList<MediaImageFile> dataT = new ArrayList<MediaImageFile>();
        for (int i = 0; i < mMediaImages.size(); i++) {
            if (mMediaImages.get(i).isSelected()) {
                dataT.add(mMediaImages.get(i));
            }
        }
        return dataT;
    }

    public ArrayList<Integer> getSelectedPosition() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < mMediaImages.size(); i++) {
            if (mMediaImages.get(i).isSelected()) {
                positions.add(i);
            }
        }
        return positions;
    }

    /**
     * Together with getSelectedPosition, this splits the indexes 0 to size-1 with no overlap.
     */
    public ArrayList<Integer> getUnSelectedPosition() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < mMediaImages.size(); i++) {
            if (!mMediaImages.get(i).isSelected()) {
                positions.add(i);
            }
        }
        return positions;
    }
}
