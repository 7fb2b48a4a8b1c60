/*
 * Backs a grid of photos with an in-memory list, inflating one image cell per item and loading
 * that photo's image URL into it through Glide with a fade-in. Callers fill the list with add,
 * which does not notify the grid, or with addAll, which replaces the whole list and notifies;
 * clear empties it and notifies. Glide's memory cache is cleared once at construction and again
 * whenever clearCache is called.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Photo;

/**
 * 一覧（管理）のアダプター
 */
public class PhotosGridDialogAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<Photo> mGalleryItems;
    private Context mContext;
    /**
     * Loaded once and passed to every Glide request in getView, so each bind fades its image in.
     */
    private Animation mAnimation;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public PhotosGridDialogAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mGalleryItems = new ArrayList<>();
        mAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        clearCache();
    }

    @Override
    public int getCount() {
        return mGalleryItems.size();
    }

    @Override
    public Photo getItem(int position) {
        return mGalleryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    /**
     * 渡された Photo を Adapter の要素の一つとして追加する
     * 追加する際に notifyDataSetChanged() は呼ばない為、 呼び出す側で必要なタイミングで呼び出す必要あり
     * @param item
     */
    public void add(Photo item) {
        try {
            mGalleryItems.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 渡された List<Photo> で内部のリストを上書き更新する
     * @param files
     */
    public void addAll(List<Photo> files) {
        try {
            // Clearing first makes this a replace rather than an append; an empty list empties the
            // grid. If files is null, addAll throws after the clear, the error is printed, and the
            // grid is still notified while empty.
            mGalleryItems.clear();
            mGalleryItems.addAll(files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled view already carries its ViewHolder in its tag, so the view lookup is done
        // only once per cell.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_media_image_grid_dialog, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.item_media_grid_dialog_image);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        try {
            // Runs on every bind, including recycled cells, so the request for this position
            // replaces whatever that ImageView showed before.
            Glide.with(mContext).
                    load(mGalleryItems.get(position).getImageUrl()).centerCrop()
                    .animate(mAnimation).into(viewHolder.imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Keeps the cell's ImageView so getView can reach it from the view's tag.
     */
    public class ViewHolder {
        ImageView imageView;
    }

    public void clearCache() {
        Glide.get(mContext).clearMemory();
    }

    public void clear(){
        mGalleryItems.clear();
        notifyDataSetChanged();
    }
}
