/*
 * A settings row offering ten theme colour swatches, with a check mark on the one in use. Binding
 * wires each swatch to this click listener, tags it with the theme value it selects and keeps the
 * check mark views; the current theme from ThemeColorHelper is then marked. A click saves the
 * swatch's tagged theme, asks a hosting BaseActivity to apply it, and moves the check mark, so the
 * stored theme and the mark stay in step.
 */
package jp.garrator.couples.view.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.ui.BaseActivity;

public class ThemeColorPreference extends Preference implements View.OnClickListener {

    public ThemeColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Check mark views from the most recently bound row; each bind replaces them, and onClick and
     * resetCheckImages use them, so they are null until onBindView has run.
     */
    private ImageView themeRedCheckImage;
    private ImageView themeOrangeCheckImage;
    private ImageView themeYellowCheckImage;
    private ImageView themeGreenCheckImage;
    private ImageView themeLightGreenCheckImage;
    private ImageView themeLightBlueCheckImage;
    private ImageView themeBlueCheckImage;
    private ImageView themePurpleCheckImage;
    private ImageView themePinkCheckImage;
    private ImageView themeBlackCheckImage;

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        initView(view);
    }

    /**
     * Each swatch gets three things: this click listener, a tag naming its theme, and a lookup of
     * the matching check view; onClick relies on the tag, not the view id, to choose what to save.
     */
    private void initView(View view) {
        ImageView themeRedImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_red);
        themeRedImage.setOnClickListener(this);
        themeRedImage.setTag(ThemeColorItem.RED);
        themeRedCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_red_check);

        ImageView themeOrangeImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_orange);
        themeOrangeImage.setOnClickListener(this);
        themeOrangeImage.setTag(ThemeColorItem.ORANGE);
        themeOrangeCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_orange_check);

        ImageView themeYellowImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_yellow);
        themeYellowImage.setOnClickListener(this);
        themeYellowImage.setTag(ThemeColorItem.YELLOW);
        themeYellowCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_yellow_check);

        ImageView themeGreenImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_green);
        themeGreenImage.setOnClickListener(this);
        themeGreenImage.setTag(ThemeColorItem.GREEN);
        themeGreenCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_green_check);

        ImageView themeLightGreenImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_light_green);
        themeLightGreenImage.setOnClickListener(this);
        // The light green swatch selects TIFFANY_BLUE, and setCheckImage maps TIFFANY_BLUE back to
        // this swatch's check view, so the pair must be changed together.
        themeLightGreenImage.setTag(ThemeColorItem.TIFFANY_BLUE);
        themeLightGreenCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_light_green_check);

        ImageView themeLightBlueImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_light_blue);
        themeLightBlueImage.setOnClickListener(this);
        themeLightBlueImage.setTag(ThemeColorItem.LIGHT_BLUE);
        themeLightBlueCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_light_blue_check);

        ImageView themeBlueImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_blue);
        themeBlueImage.setOnClickListener(this);
        themeBlueImage.setTag(ThemeColorItem.BLUE);
        themeBlueCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_blue_check);

        ImageView themePurpleImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_purple);
        themePurpleImage.setOnClickListener(this);
        themePurpleImage.setTag(ThemeColorItem.PURPLE);
        themePurpleCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_purple_check);

        ImageView themePinkImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_pink);
        themePinkImage.setOnClickListener(this);
        themePinkImage.setTag(ThemeColorItem.PINK);
        themePinkCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_pink_check);

        ImageView themeBlackImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_black);
        themeBlackImage.setOnClickListener(this);
        // Likewise the black swatch selects NAVY_BLUE, which setCheckImage maps to the black check
        // view.
        themeBlackImage.setTag(ThemeColorItem.NAVY_BLUE);
        themeBlackCheckImage = (ImageView) view
                .findViewById(R.id.item_setting_theme_color_black_check);

        // Marks the stored theme; this only makes one check visible, so any others start from
        // whatever visibility the layout gives them.
        ThemeColorItem themeColor = ThemeColorHelper.getTheme(getContext());
        setCheckImage(themeColor);
    }

    /**
     * Shows the check view matching the given theme and touches no other check; callers that
     * change the selection hide all checks first. A theme value with no case here leaves every
     * check as it was.
     */
    private void setCheckImage(ThemeColorItem themeColor) {
        switch (themeColor) {
            case RED:
                themeRedCheckImage.setVisibility(View.VISIBLE);
                break;
            case ORANGE:
                themeOrangeCheckImage.setVisibility(View.VISIBLE);
                break;
            case YELLOW:
                themeYellowCheckImage.setVisibility(View.VISIBLE);
                break;
            case GREEN:
                themeGreenCheckImage.setVisibility(View.VISIBLE);
                break;
            case TIFFANY_BLUE:
                themeLightGreenCheckImage.setVisibility(View.VISIBLE);
                break;
            case BLUE:
                themeBlueCheckImage.setVisibility(View.VISIBLE);
                break;
            case LIGHT_BLUE:
                themeLightBlueCheckImage.setVisibility(View.VISIBLE);
                break;
            case PURPLE:
                themePurpleCheckImage.setVisibility(View.VISIBLE);
                break;
            case PINK:
                themePinkCheckImage.setVisibility(View.VISIBLE);
                break;
            case NAVY_BLUE:
                themeBlackCheckImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the ten swatch ids act; a click from any other view falls through the switch and
        // does nothing.
        switch (v.getId()) {
            case R.id.item_setting_theme_color_red:
            case R.id.item_setting_theme_color_orange:
            case R.id.item_setting_theme_color_yellow:
            case R.id.item_setting_theme_color_green:
            case R.id.item_setting_theme_color_light_green:
            case R.id.item_setting_theme_color_light_blue:
            case R.id.item_setting_theme_color_blue:
            case R.id.item_setting_theme_color_purple:
            case R.id.item_setting_theme_color_pink:
            case R.id.item_setting_theme_color_black:
                // The tag set in initView decides the theme, so a tag of any type other than
                // ThemeColorItem would throw ClassCastException here.
                ThemeColorItem themeColor = (ThemeColorItem) v.getTag();
                ThemeColorHelper.saveTheme(getContext(), themeColor);
                // The theme is stored even when the host is not a BaseActivity; in that case only
                // the check mark changes on screen right away.
                if (getContext() instanceof BaseActivity) {
                    ((BaseActivity) getContext()).reflectTheme();
                }

                // Hiding all ten before showing one keeps exactly one check visible, since
                // setCheckImage never hides any.
                resetCheckImages();
                setCheckImage(themeColor);
                break;
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden checks take no layout space.
     */
    private void resetCheckImages() {
        themeRedCheckImage.setVisibility(View.GONE);
        themeOrangeCheckImage.setVisibility(View.GONE);
        themeYellowCheckImage.setVisibility(View.GONE);
        themeGreenCheckImage.setVisibility(View.GONE);
        themeLightGreenCheckImage.setVisibility(View.GONE);
        themeLightBlueCheckImage.setVisibility(View.GONE);
        themeBlueCheckImage.setVisibility(View.GONE);
        themePurpleCheckImage.setVisibility(View.GONE);
        themePinkCheckImage.setVisibility(View.GONE);
        themeBlackCheckImage.setVisibility(View.GONE);
    }

}
