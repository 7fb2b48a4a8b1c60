/*
 * Lists links with a title, site name, thumbnail, optional wished text and a checkbox image that
 * toggles the link's selected flag. The adapter is the checkbox's click listener: getView stores
 * the row's Link in the checkbox tag, and onClick flips that link's flag, swaps the icon and tells
 * the ChangedListener. Selection lives on the Link objects themselves, so isAnySelected,
 * getSelectedLinkList and resetSelected read it from mArrayList without touching any view.
 */
package jp.garrator.couples.adapter.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Link;

public class FavoriteDateSelectAdapter extends ArrayAdapter<Link> implements View.OnClickListener {

    private LayoutInflater mLayoutInflater;
    /**
     * The same list object passed to super, which the selection helpers iterate directly.
     */
    private List<Link> mArrayList;
    private ChangedListener mChangedListener;

    public void setChangedListener(ChangedListener listener) {
        mChangedListener = listener;
    }

    public FavoriteDateSelectAdapter(Context context, List<Link> links) {
        super(context, 0, links);
        mArrayList = links;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Link link = getItem(position);
        ViewHolder viewHolder;

        if (view == null) {
            //viewの外見を取得
            view = mLayoutInflater.inflate(R.layout.item_date_content_favorite_select, null);
            //viewHolderの初期化
            viewHolder = new ViewHolder();
            //viewHolderの設定
            viewHolder.title = (TextView) view.findViewById(R.id.item_date_content_title);
            viewHolder.siteName = (TextView) view.findViewById(R.id.item_date_content_site_name);
            viewHolder.thumbnailImage = (ImageView) view.findViewById(R.id.item_date_content_thumbnail_image);
            viewHolder.giveMeLayout = (TextView) view.findViewById(R.id.item_date_content_giveme);
            viewHolder.checkboxImage = (ImageView) view.findViewById(R.id.item_date_content_checkbox_image);
            // Attached only when the view is inflated; recycled views keep this listener.
            viewHolder.checkboxImage.setOnClickListener(this);
            //viewにviewHolderの格納
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Min and max lines are set together so the title occupies exactly two lines beside wished
        // text and three without it; both branches set them because recycled rows carry the
        // previous setting.
        if (link.isWished()) {
            viewHolder.giveMeLayout.setVisibility(View.VISIBLE);
            viewHolder.giveMeLayout.setText(link.getWishedText());
            viewHolder.title.setMaxLines(2);
            viewHolder.title.setMinLines(2);
        } else {
            viewHolder.giveMeLayout.setVisibility(View.GONE);
            viewHolder.title.setMaxLines(3);
            viewHolder.title.setMinLines(3);
        }

        viewHolder.title.setText(link.getTitle());
        viewHolder.siteName.setText(link.getSiteName());
        Glide.with(getContext()).load(link.getThumbnailImageUrl())
                .thumbnail(0.3f)
                .placeholder(R.color.image_placeholder_date)
                .centerCrop()
                .error(R.drawable.image_placeholder)
                .into(viewHolder.thumbnailImage);

        boolean isSelected = link.isSelected();

        // The icon is chosen from the link's flag on every bind so a recycled checkbox never shows
        // another row's state.
        if (isSelected) {
            viewHolder.checkboxImage.setImageResource(R.drawable.icon_checkmark_action);
        } else {
            viewHolder.checkboxImage.setImageResource(R.drawable.icon_checkmark);
        }
        // Updated on every bind so the shared click handler acts on this row's link, not the one
        // the view was first inflated for.
        viewHolder.checkboxImage.setTag(link);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /*================================ ViewHolderの実装 ======================================*/
    private static class ViewHolder {
        TextView title;
        TextView siteName;
        ImageView thumbnailImage;

        TextView giveMeLayout;

        ImageView checkboxImage;

    }

    /*================================ onClickedの実装 =======================================*/
    @Override
    public void onClick(View v) {
        // Only the checkbox id is handled; clicks from any other view fall through unchanged.
        switch(v.getId()){
            case R.id.item_date_content_checkbox_image:
                Link link = (Link) v.getTag();
                // The flag and icon are changed in place, with no notifyDataSetChanged, so only
                // this checkbox redraws.
                if (link.isSelected()) {
                    //選択されていた場合
                    link.setSelected(false);
                    ((ImageView)v).setImageResource(R.drawable.icon_checkmark);
                } else {
                    link.setSelected(true);
                    ((ImageView)v).setImageResource(R.drawable.icon_checkmark_action);
                }
                // The listener is optional; without one the toggle still happens silently.
                if (mChangedListener != null) {
                    mChangedListener.onChanged();
                }
                break;
        }
    }

    public boolean isAnySelected() {
        //選択がされていたらtrue 一つも選択されてなかったらfalse
        boolean isAnySelected = false;
        // Stops at the first selected link; an empty list returns false.
        for (int i = 0; i < mArrayList.size(); i++) {
            if (mArrayList.get(i).isSelected()) {
                isAnySelected = true;
                break;
            }
        }
        return isAnySelected;
    }

    public List<Link> getSelectedLinkList() {
        // A new list in display order, holding the same Link objects as mArrayList.
        List<Link> selectedLinkList = new ArrayList<>();
        for (int i = 0; i < mArrayList.size(); i++) {
            Link link = mArrayList.get(i);
            if (link.isSelected()) {
                selectedLinkList.add(link);
            }
        }
        return selectedLinkList;
    }

    /*======================= リスナー生成 ==================================*/
    public interface ChangedListener {
        public void onChanged();
    }

    /**
     * Flags are cleared without notifyDataSetChanged or onChanged, so visible checkboxes keep
     * their old icon until they are rebound.
     */
    public void resetSelected() {
        for (int i = 0; i < mArrayList.size(); i++) {
            if (mArrayList.get(i).isSelected()) {
                mArrayList.get(i).setSelected(false);
            }
        }
    }
}
