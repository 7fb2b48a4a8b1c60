/*
 * Feeds a list or grid of decoration themes. Each row is inflated from item_decoration_theme, and
 * Glide loads its thumbnail from the theme's thumbnail URL. A selection marker shows only on the
 * row whose position equals mSelectedPosition. The theme list and the selected position can both
 * be replaced later, and each setter redraws the rows through notifyDataSetChanged.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.DecorationTheme;

public class DecorationThemeAdapter extends ArrayAdapter<DecorationTheme> {

    private LayoutInflater mLayoutInflater;

    /**
     * getItem and getCount read this field instead of ArrayAdapter's own storage, so a list passed
     * to setThemes is what the rows show even though the superclass still holds the constructor's
     * list.
     */
    private List<DecorationTheme> mThemes;
    private int mSelectedPosition;


    public DecorationThemeAdapter(Context context, List<DecorationTheme> themes, int selectedPosition) {
        super(context, 0, themes);
        this.mThemes = themes;
        setSelectedPosition(selectedPosition);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused, so no selection or
        // image state carries over from an earlier row.
        convertView = mLayoutInflater.inflate(R.layout.item_decoration_theme, parent, false);

        DecorationTheme theme = getItem(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.item_decoration_theme_image);
        ImageView imageViewSelected = (ImageView) convertView.findViewById(R.id.item_decoration_theme_image_selected);
        Glide.with(getContext()).load(theme.getThemeThumbnailUrl())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .into(imageView);

        setSelectedItemDrawable(imageViewSelected, position);

        return convertView;
    }

    @Override
    public DecorationTheme getItem(int position) {
        return mThemes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mThemes.size();
    }

    public void setThemes(List<DecorationTheme> themes){
        mThemes = themes;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position){
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    private void setSelectedItemDrawable(ImageView imageView, int position){
        if(position == mSelectedPosition){
            imageView.setVisibility(View.VISIBLE);
        }else{
            imageView.setVisibility(View.GONE);
        }
    }
}
