/*
 * Fills the cells of the talk menu grid. Each cell's menu type is looked up from its position, and
 * then its title, icon, new and plus badges, left and top border lines and a theme-colored
 * background are set. Views are inflated once and their children are cached in a ViewHolder kept
 * as the view's tag. Every property is therefore set both ways on each call, which clears state
 * left over in a recycled cell.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.ui.talk.TalkMenuFragment;
import jp.garrator.couples.ui.talk.TalkMenuFragment.MenuType;

public class TalkMenuGridAdapter extends ArrayAdapter<TalkMenuFragment.MenuType> {
    private LayoutInflater mLayoutInflater;

    /**
     * Caches a cell's child views so that recycled cells skip findViewById.
     */
    private static class ViewHolder {
        public ImageView menuIcon;
        public TextView menuTitle;
        public TextView newBadge;
        public ImageView plusBadge;
        public View borderLineTop;
        public View borderLineLeft;
    }

    public TalkMenuGridAdapter(Context context, List<TalkMenuFragment.MenuType> gridMenus) {
        super(context, 0, gridMenus);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        Resources resources = context.getResources();
        // The type is looked up by position with MenuType.valueOfMenuId rather than read with
        // getItem. The constructor's list still sets how many cells ArrayAdapter reports.
        MenuType menuType = MenuType.valueOfMenuId(position);

        ViewHolder holder;
        if (convertView == null) {
            // Inflated against parent with attachToRoot false, so the grid's layout params apply
            // while the grid itself adds the view.
            convertView = mLayoutInflater.inflate(R.layout.item_talk_menu_grid, parent, false);

            holder = new ViewHolder();
            holder.menuIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
            holder.menuTitle = (TextView) convertView.findViewById(R.id.menu_text);
            holder.newBadge = (TextView) convertView.findViewById(R.id.menu_new);
            holder.plusBadge = (ImageView) convertView.findViewById(R.id.menu_plus);
            holder.borderLineTop = convertView.findViewById(R.id.menu_line_top);
            holder.borderLineLeft = convertView.findViewById(R.id.menu_line_left);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // DUMMY cells get an empty title and no icon.
        if (menuType != MenuType.DUMMY) {
            holder.menuTitle.setText(menuType.menuTitleId);
            holder.menuIcon.setImageResource(menuType.menuImageId);
        } else {
            holder.menuTitle.setText("");
            holder.menuIcon.setImageDrawable(null);
        }

        // The new badge follows the type's hasNewBadge flag, and only DATE_SEARCH shows the plus
        // badge.
        if (menuType.hasNewBadge) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        if (menuType == MenuType.DATE_SEARCH) {
            holder.plusBadge.setVisibility(View.VISIBLE);
        } else {
            holder.plusBadge.setVisibility(View.GONE);
        }

        // These types show a left border line. Other types hide it, since a recycled cell may
        // carry a previous cell's state.
        if (menuType == MenuType.PHOTOS ||
                menuType == MenuType.KEYWORD_SEARCH ||
                menuType == MenuType.DATE_SEARCH ||
                menuType == MenuType.EDIT ||
                menuType == MenuType.TALK_SETTING ||
                menuType == MenuType.DUMMY) {
            holder.borderLineLeft.setVisibility(View.VISIBLE);
        } else {
            holder.borderLineLeft.setVisibility(View.GONE);
        }

        // These types show a top border line, set both ways like the left line.
        if (menuType == MenuType.STAMP_SHOP ||
                menuType == MenuType.EDIT ||
                menuType == MenuType.TALK_SETTING ||
                menuType == MenuType.DUMMY) {
            holder.borderLineTop.setVisibility(View.VISIBLE);
        } else {
            holder.borderLineTop.setVisibility(View.GONE);
        }

        // The background is rebuilt on each call from the current theme: the theme color when the
        // cell is not pressed, and its border color when it is pressed. DUMMY cells get no pressed
        // entry, so no pressed color is defined for them.
        ThemeColorItem theme = ThemeColorHelper.getTheme(context);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(
                new int[]{-android.R.attr.state_pressed},
                new ColorDrawable(resources.getColor(theme.getColorResId())));
        if (menuType != MenuType.DUMMY) {
            stateListDrawable.addState(
                    new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(resources.getColor(theme.getColorBorderResId())));
        }
        convertView.setBackgroundDrawable(stateListDrawable);

        return convertView;
    }
}
