/*
 * Lays out photos in rows of three tiles, one big and two small, with the big tile on the left in
 * even rows and on the right in odd rows. addAll groups the flat photo list into TilePhoto rows,
 * and getView inflates the left or right layout for each row, loads each filled tile through Glide
 * and wires its click. A click reports either the photo's index in the flat list or, for a photo
 * whose type is ADD_PHOTO_EMPTY, onAddPhotoClick. Clicks do nothing until
 * setTilePhotoClickListener has supplied a listener.
 */
package jp.garrator.couples.adapter.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.TilePhoto;
import jp.garrator.couples.ui.album.DetailAlbumFragment;

/**
 * 一覧（管理）のアダプター
 */
public class TilePhotoAdapter extends ArrayAdapter<TilePhoto>{
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Starts as the constructor's layout but is overwritten on every getView call with the row's
     * left or right layout.
     */
    private int mLayoutId;
    private TilePhotoClickListener mListener;
    private static final int TILE_LEFT = R.layout.item_tile_photo_left;
    private static final int TILE_RIGHT = R.layout.item_tile_photo_right;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public TilePhotoAdapter(Context context,int layoutId) {
        super(context,layoutId);
        mContext = context;
        mLayoutId = layoutId;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addAll(List<Photo> photos) {
        // Old rows are dropped, so each call rebuilds the grid from the given list alone.
        clear();
        int lineIndex = 0;

        for (int i = 0; i < photos.size(); i++) {
            // Only every third index starts a row, so i runs 0, 3, 6 and so on; seven photos give
            // three rows, the last holding a single photo.
            if(i % 3 == 0) { //3番目の時にListに追加する
                TilePhoto tilePhoto = new TilePhoto();
                // Even rows put photo i in the big slot and i+1, i+2 in the top and bottom small
                // slots; row 0 with photos 0, 1, 2 gives big=0, top=1, bottom=2.
                if(isEvenNumber(lineIndex)) { //偶数の場合左寄せ
                    tilePhoto.bigPhoto = photos.get(i);
                    if (i + 1 < photos.size()) {
                        tilePhoto.smallTopPhoto = photos.get(i + 1);
                    }
                    if (i + 2 < photos.size()) {
                        tilePhoto.smallBottomPhoto = photos.get(i + 2);
                    }
                }else{ //奇数の場合右寄せ
                    // Odd rows fill top, bottom, then big; row 1 with photos 3, 4, 5 gives top=3,
                    // bottom=4, big=5. If only photos 3 and 4 remain, the big slot stays null.
                    tilePhoto.smallTopPhoto = photos.get(i);
                    if (i + 1 < photos.size()) {
                        tilePhoto.smallBottomPhoto = photos.get(i + 1);
                    }
                    if (i + 2 < photos.size()) {
                        tilePhoto.bigPhoto = photos.get(i + 2);
                    }
                }
                // One row is added per step, so lineIndex equals that row's adapter position and
                // getView's parity test picks the same side as here.
                lineIndex++;
                super.add(tilePhoto);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Must use the same parity as addAll: position 0 and other even rows get the big-left
        // layout.
        if(isEvenNumber(position)){
            mLayoutId = TILE_LEFT;
        }else{
            mLayoutId = TILE_RIGHT;
        }
        // A fresh view is inflated on every call and convertView is not reused, since the layout
        // depends on the row's parity.
        View view = mLayoutInflater.inflate(mLayoutId,parent,false);
        ImageView bigImage = (ImageView) view.findViewById(R.id.favorite_big_image);
        ImageView smallImageTop = (ImageView) view.findViewById(R.id.favorite_small_image_top);
        ImageView smallImageBottom = (ImageView) view.findViewById(R.id.favorite_small_image_bottom);
        // Slots left null by addAll are skipped below, so those ImageViews get no image and no
        // click handler.
        TilePhoto tilePhoto = getItem(position);

        // type 10000 は写真追加用のタイル
        if(tilePhoto.bigPhoto != null) {
            final Photo photo = tilePhoto.bigPhoto;
            if(photo.getType() == DetailAlbumFragment.ADD_PHOTO_EMPTY){
                bigImage.setImageResource(R.drawable.add_photo);
            }else {
                // Big tiles request a 600x600 image; the small tiles below request 400x400.
                String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(),600,600);
                Glide.with(getContext()).load(url)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .thumbnail(0.3f)
                        .into(bigImage);
            }
            bigImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        if(photo.getType() == DetailAlbumFragment.ADD_PHOTO_EMPTY){
                            mListener.onAddPhotoClick();
                        }else {
                            // Maps the big tile back to its flat index: in an even row it came
                            // first, so row 2 gives 6; in an odd row it came third, so row 1 gives
                            // 5.
                            if(isEvenNumber(position)){
                                mListener.onClick(position * 3);
                            }else{
                                mListener.onClick(position * 3 + 2);
                            }
                        }
                    }
                }
            });
        }

        if(tilePhoto.smallTopPhoto != null) {
            final Photo photo = tilePhoto.smallTopPhoto;
            if(photo.getType() == DetailAlbumFragment.ADD_PHOTO_EMPTY){
                smallImageTop.setImageResource(R.drawable.add_photo);
            }else {
                String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(),400,400);
                Glide.with(getContext()).load(url)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .thumbnail(0.3f)
                        .into(smallImageTop);
            }
            smallImageTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        if(photo.getType() == DetailAlbumFragment.ADD_PHOTO_EMPTY){
                            mListener.onAddPhotoClick();
                        }else {
                            // The top tile was second in an even row (row 0 gives 1) and first in
                            // an odd row (row 1 gives 3).
                            if(isEvenNumber(position)){
                                mListener.onClick(position * 3 + 1);
                            }else{
                                mListener.onClick(position * 3);
                            }
                        }
                    }
                }
            });
        }

        if(tilePhoto.smallBottomPhoto != null) {
            final Photo photo = tilePhoto.smallBottomPhoto;
            if(photo.getType() == DetailAlbumFragment.ADD_PHOTO_EMPTY){
                smallImageBottom.setImageResource(R.drawable.add_photo);
            }else {
                String url = UrlHelper.Image.getUrlWithoutCdn(photo.getImageUrl(),400,400);
                Glide.with(getContext()).load(url)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .thumbnail(0.3f)
                        .into(smallImageBottom);
            }
            smallImageBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null){
                        if(photo.getType() == DetailAlbumFragment.ADD_PHOTO_EMPTY){
                            mListener.onAddPhotoClick();
                        }else {
                            // The bottom tile was third in an even row (row 0 gives 2) and second
                            // in an odd row (row 1 gives 4).
                            if(isEvenNumber(position)){
                                mListener.onClick(position * 3 + 2);
                            }else{
                                mListener.onClick(position * 3 + 1);
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    public void setTilePhotoClickListener(TilePhotoClickListener listener){
        mListener = listener;
    }

    //偶数かどうかを判断するメソッド
    private boolean isEvenNumber(int position){
        // Zero counts as even, so the first row uses the big-left layout.
        return position%2 == 0;
    }

    /**
     * onClick receives the photo's index in the list last passed to addAll; onAddPhotoClick is
     * used instead for ADD_PHOTO_EMPTY tiles.
     */
    public interface TilePhotoClickListener{
        void onClick(int position);
        void onAddPhotoClick();
    }
}
