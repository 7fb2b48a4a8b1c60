/*
 * Pages through media in a chat preview, building a page for each PreviewContainer by its kind.
 * Video items show a Glide thumbnail with a play button whose tag holds the video Uri, and onClick
 * reads that tag to start VideoActivity. Other items become a zoomable PhotoView. Pages are keyed
 * by their own view and removed from the container on destroy.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.VideoActivity;
import jp.garrator.couples.ui.talk.TalkMediaPreviewActivity;

import uk.co.senab.photoview.PhotoView;

public class ChatPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Context mContext;
    private List<TalkMediaPreviewActivity.PreviewContainer> mContainers;
    private LayoutInflater mInflater;

    public ChatPagerAdapter(Context context, List<TalkMediaPreviewActivity.PreviewContainer> containers) {
        mContext = context;
        mContainers = containers;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TalkMediaPreviewActivity.PreviewContainer preview = mContainers.get(position);
        View view;

        // A video page is inflated without attaching, then added once, so the view is not added to
        // the container twice.
        if (preview.getKind() == TalkMessage.Kind.VIDEO) {
            view = mInflater.inflate(R.layout.item_chat_preview_video, container, false);
            ImageView thumb = (ImageView) view.findViewById(R.id.item_chat_preview_thumbnail);
            Glide.with(mContext)
                    .load(preview.getImageUrl())
                    .fitCenter()
                    .thumbnail(0.3f)
                    .into(thumb);
            View playBtn = view.findViewById(R.id.item_chat_preview_play);
            playBtn.setOnClickListener(this);
            // The Uri is carried on the button's tag so that this adapter can serve as the single
            // click handler for every video page.
            playBtn.setTag(preview.getVideoUri());
            container.addView(view);
        } else {
            PhotoView photoView = new PhotoView(mContext);
            Glide.with(mContext)
                    .load(preview.getImageUrl())
                    .fitCenter()
                    .thumbnail(0.3f)
                    .into(photoView);
            view = photoView;
            container.addView(photoView);
        }
        return view;
    }

    /**
     * Appends to the backing list without any notification, so the pager sees the new page only
     * after notifyDataSetChanged.
     */
    public void add(TalkMediaPreviewActivity.PreviewContainer container) {
        mContainers.add(container);
    }

    @Override
    public int getCount() {
        return mContainers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_chat_preview_play:
                mContext.startActivity(VideoActivity.createIntent(mContext, (Uri) v.getTag()));
                break;
        }
    }
}
