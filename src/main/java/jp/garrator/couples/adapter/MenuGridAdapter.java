/*
 * Adapts GridMenuType entries into grid cells that each show an icon, either a logo image or a
 * text title, and an optional new badge. addAll replaces the contents, and getView reuses cells
 * through a ViewHolder stored in the view tag.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.other.OtherFragment.GridMenuType;

public class MenuGridAdapter extends ArrayAdapter<GridMenuType> {

    private LayoutInflater mLayoutInflater;

    public MenuGridAdapter(Context context, int resource) {
        // The resource id is passed to ArrayAdapter, but getView always inflates item_menu_grid
        // itself.
        super(context, resource);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears first, so the grid is replaced rather than extended; an empty list leaves it empty.
     */
    public void addAll(List<GridMenuType> menuList) {
        clear();
        for (GridMenuType gridMenu : menuList) {
            super.add(gridMenu);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridMenuType menu = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_menu_grid, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // menuTitleId is used as a drawable or as a string resource depending on isImageTitle. The
        // unused view is hidden because a recycled cell may still show it.
        if (menu.isImageTitle()) {
            holder.menuLogo.setImageResource(menu.menuTitleId);
            holder.menuLogo.setVisibility(View.VISIBLE);
            holder.menuTitle.setVisibility(View.GONE);
        } else {
            holder.menuTitle.setText(menu.menuTitleId);
            holder.menuTitle.setVisibility(View.VISIBLE);
            holder.menuLogo.setVisibility(View.GONE);
        }

        holder.menuIcon.setImageResource(menu.menuImageId);

        // Both branches set visibility so a recycled cell does not keep a badge from another
        // entry.
        if (menu.hasNewBadge) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        return convertView;
    }

    static private class ViewHolder {
        ImageView menuIcon;
        TextView  menuTitle;
        ImageView menuLogo;
        TextView  newBadge;

        public ViewHolder(View view) {
            menuIcon  = (ImageView) view.findViewById(R.id.menu_icon);
            menuTitle = (TextView)  view.findViewById(R.id.menu_text);
            menuLogo  = (ImageView) view.findViewById(R.id.menu_logo);
            newBadge  = (TextView)  view.findViewById(R.id.menu_new);
        }
    }
}
