/*
 * Lists media folders as rows showing a thumbnail, display name, total count and selected count. A
 * section header appears wherever the folder type changes from the row above. The items live in
 * ArrayAdapter's own storage, filled by the caller through its add methods. getItems and
 * getSerialItems copy the items out as a list or an array.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.util.LogUtils;

public class MediaImageListAdapter extends ArrayAdapter<MediaImageFolder> {
    private LayoutInflater mLayoutInflater;

    /**
     * Stored as the row's tag; sectionView and sectionName form the optional header above the
     * folder row.
     */
    public static class ViewHolder {
        ImageView thumbnail;
        TextView count;
        TextView selectCount;
        TextView displayName;

        View sectionView;
        TextView sectionName;
    }

    public MediaImageListAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_media_list, null);
            viewHolder = new ViewHolder();
            viewHolder.sectionView = convertView.findViewById(R.id.item_media_section_view);
            viewHolder.sectionName = (TextView) convertView.findViewById(R.id.item_media_section_name);
            viewHolder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.item_media_thumbnail);
            viewHolder.displayName = (TextView) convertView.findViewById(R.id.item_media_display_name);
            viewHolder.selectCount = (TextView) convertView.findViewById(R.id.item_media_select_count);
            viewHolder.count = (TextView) convertView.findViewById(R.id.item_media_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MediaImageFolder mediaImageFolder = getItem(position);

        viewHolder.displayName.setText(mediaImageFolder.getDisplayName());
        // The total appears in parentheses; for example, a count of 12 shows "(12)".
        viewHolder.count.setText("(" + mediaImageFolder.getCount() + ")");

        // A zero count hides the badge with INVISIBLE rather than GONE, so the badge still takes
        // up its space in the row.
        if (mediaImageFolder.getSelectCount() != 0) {
            viewHolder.selectCount.setVisibility(View.VISIBLE);
            viewHolder.selectCount.setText(mediaImageFolder.getSelectCount() + "");
        } else {
            viewHolder.selectCount.setVisibility(View.INVISIBLE);
        }

        // COUPLES folders load a 100 by 100 URL built from the folder path, while other folders
        // load the path of their thumbnail file.
        if (mediaImageFolder.getType() == MediaImageFolder.MediaType.COUPLES) {
            String resizeUrl = UrlHelper.Image.getUrlWithoutCdn(
                    mediaImageFolder.getPath(), 100, 100
            );
            Glide.with(getContext()).load(resizeUrl)
                    .placeholder(R.color.white)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.thumbnail);
        } else {
            Glide.with(getContext()).load(mediaImageFolder.getThumbnail().getPath())
                    .placeholder(R.color.white)
                    .error(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(viewHolder.thumbnail);
        }

        // Runs on every bind, so the header state is always set and overwrites whatever a reused
        // row showed.
        createSection(viewHolder, position);

        return convertView;
    }


    /**
     * Shows a header on the first row and on each row whose type differs from the row above, so it
     * relies on items being grouped by type. Example: types A, A, B give headers at positions 0
     * and 2 only.
     */
    private void createSection(ViewHolder viewHolder, int position) {
        if (position == 0) {
            MediaImageFolder folder = getItem(position);
            viewHolder.sectionView.setVisibility(View.VISIBLE);
            viewHolder.sectionName.setText(folder.getSectionName(getContext()));
            return;
        }

        MediaImageFolder prevFolder = getItem(position - 1);
        MediaImageFolder nextFolder = getItem(position);

        if (prevFolder.getType().equals(nextFolder.getType())) {
            viewHolder.sectionView.setVisibility(View.GONE);
        } else {
            viewHolder.sectionView.setVisibility(View.VISIBLE);
            viewHolder.sectionName.setText(nextFolder.getSectionName(getContext()));
        }
    }

    /**
     * Copies the rows into a new list in display order; later changes to that list do not touch
     * the adapter.
     */
    public ArrayList<MediaImageFolder> getItems() {
        ArrayList<MediaImageFolder> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            items.add(getItem(i));
        }

        return items;
    }

    /**
     * Makes the same copy as getItems but as an array, logging each element as it is filled.
     */
    public MediaImageFolder[] getSerialItems() {
        MediaImageFolder[] items = new MediaImageFolder[getCount()];
        for (int i = 0; i < getCount(); i++) {
            items[i] = getItem(i);
            LogUtils.LOGD("MediaImageListAdapter", "getSerialItems mediaImageFolders[" +	i + "][" +	items[i] + "]");
        }

        return items;
    }
}
