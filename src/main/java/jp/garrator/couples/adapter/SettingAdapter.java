/*
 * Renders a settings list whose rows are comma-separated strings. The first field picks a row kind
 * from the private ListItem names; any other text becomes a plain or checkable content row.
 * getView inflates a different layout for each kind and fills it from adapter fields that callers
 * set later through setCurrentVersion, setRegisteredUser and setAreaName. The Push and Myself
 * records are loaded once in the constructor and used by the reminder-time and partner rows. The
 * theme-colour row keeps its ten check-mark views in fields so that onClick can move the check
 * after saving the chosen theme.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.TutorialHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.ui.settings.Settings;

/**
 * Besides supplying row views, it acts as the click listener for the theme-colour swatches, which
 * getView registers with setOnClickListener(this).
 */
public class SettingAdapter extends ArrayAdapter<String> implements View.OnClickListener {

    /**
     * Lets the owner decorate a LABEL row; getView calls it with the freshly inflated row and its
     * list position each time that row is built.
     */
    public interface OnLabeledListener {
        void onLabeled(View labelView, int position);
    }

    /**
     * Chooses the check-mark drawable for checkable content rows: SELECT uses drw_check_box and
     * CHECK uses drw_check_box_square.
     */
    public enum SelectType {
        SELECT(R.drawable.drw_check_box),
        CHECK(R.drawable.drw_check_box_square);

        private int drawableResId;

        SelectType(int drawableResId) {
            this.drawableResId = drawableResId;
        }

        public int getDrawableResId() {
            return drawableResId;
        }
    }

    /**
     * When true, default content rows use the CheckedTextView layout instead of the plain content
     * layout.
     */
    private boolean mChecked;
    private boolean mRegisteredUser;
    /**
     * When true, most row kinds get a bordered or selector background, and bordered mode also
     * controls hiding the partner row.
     */
    private boolean mAddBorder;
    private SelectType mSelectType;
    /**
     * Stays false until setRegisteredUser is first called; while it is false the account badge is
     * left as inflated.
     */
    private boolean setRegisteredUser = false;
    private String mCurrentVersion;

    private LayoutInflater mLayoutInflater;
    private FragmentManager mFragmentManager;
    private String mArticleArea = "";
    private String mWeatherArea = "";
    /**
     * Optional map from a row's first field to a text size; a hit also forces the round SELECT
     * check mark. It is null when built through the shorter constructor.
     */
    private Map<String, Integer> mCharSizeMap;
    private OnLabeledListener mLabeledListener;
    /**
     * Reassigned each time the theme-colour row is inflated, so these always point at the views of
     * the most recently built row, which is the one onClick toggles.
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

    private Push mPush;
    private Myself mMyself;

    public SettingAdapter(Context context,
                          FragmentManager fragmentManager,
                          int resource,
                          String[] objects,
                          boolean checked,
                          boolean addBorder,
                          SelectType selectType) {
        // Delegates with a null char-size map, so no row gets a custom text size.
        this(context, fragmentManager, resource, objects, checked, null, addBorder, selectType);
    }

    public SettingAdapter(Context context,
                          FragmentManager fragmentManager,
                          int resource,
                          String[] objects,
                          boolean checked,
                          Map<String, Integer> charSizeMap,
                          boolean addBorder,
                          SelectType selectType) {
        super(context, resource, objects);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChecked = checked;
        mFragmentManager = fragmentManager;
        mRegisteredUser = false;
        mCharSizeMap = charSizeMap;
        // Loaded once here; the reminder row reads this instance and its dialog writes back to the
        // same one.
        mPush = Push.find();
        mAddBorder = addBorder;
        mSelectType = selectType;
        // Read by the default rows to decide whether the partner row is unchecked or hidden.
        mMyself = Myself.find();
    }

    public void setLabeledListener(OnLabeledListener listener) {
        mLabeledListener = listener;
    }

    /**
     * These overrides only delegate to ArrayAdapter; getItem returns the raw comma-separated row
     * string that getView parses.
     */
    @Override
    public void add(String object) {
        super.add(object);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public String getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getPosition(String item) {
        return super.getPosition(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call inflates a new row view, so per-row state is
        // rebuilt from the adapter fields each time.
        View view = null;
        // Example: "DISABLED,Alerts" gives {"DISABLED", "Alerts"} and a title row, while "Sound"
        // matches no kind and reaches the default case as {"Sound"}.
        String[] str = getItem(position).split(",");
        switch (ListItem.toListItem(str[0])) {
            case DISABLED:// title
                view = mLayoutInflater.inflate(R.layout.item_setting_title, parent, false);
                TextView txtTitle = (TextView) view.findViewById(R.id.setting_title);
                txtTitle.setText(str[1]);
                // Title rows get a bottom border only in bordered mode.
                if (mAddBorder) {
                    view.setBackgroundResource(R.drawable.shape_border_bottom_bg_brown4);
                }
                break;
            case PUSH_INFO:// content
                view = mLayoutInflater.inflate(R.layout.item_setting_push_info_content, parent, false);
                TextView txtPushInfo = (TextView) view.findViewById(R.id.setting_content);
                txtPushInfo.setText(str[1]);
                if (mAddBorder) {
                    view.setBackgroundResource(R.drawable.drw_white_selector_with_border);
                }
                break;
            case DESCRIPTION:// description
                view = mLayoutInflater.inflate(R.layout.item_setting_description, parent, false);
                TextView txtDescription = (TextView) view.findViewById(R.id.setting_description);
                txtDescription.setText(str[1]);
                setTypeFace(txtDescription, position);
                if (mAddBorder) {
                    // no bottom border when the next row is a title
                    if (position < getCount() - 1 && getItem(position + 1).split(",")[0].equals(ListItem.DISABLED.toString())) {
                    } else {
                        view.setBackgroundResource(R.drawable.shape_border_bottom_bg_brown4);
                    }
                }
                break;
            case MARGIN:// margin
                view = mLayoutInflater.inflate(R.layout.item_setting_margin, parent, false);
                if (mAddBorder) {
                    view.setBackgroundResource(R.drawable.shape_border_bottom_bg_brown4);
                }
                break;
            case AREA:// area
                view = mLayoutInflater.inflate(R.layout.item_setting_area_content, parent, false);
                TextView txtContentArea = (TextView) view.findViewById(R.id.setting_content);
                txtContentArea.setText(str[1]);
                TextView txtArea = (TextView) view.findViewById(R.id.setting_area);
                // Only the weather-area position shows a stored area name; any other AREA row
                // keeps the area text from its layout.
                if (position == Settings.WEATHER_AREA.getPosition(getContext())) {
                    txtArea.setText(mWeatherArea);
                }
                break;
            case LABEL:// label
                // Inflated with a null parent, unlike the other rows, and then handed to the
                // listener so the caller can attach its own content.
                view = mLayoutInflater.inflate(R.layout.item_setting_labeled, null);
                TextView textView = (TextView) view.findViewById(R.id.item_setting_labeled_text);
                textView.setText((str[1]));
                if (mLabeledListener != null) {
                    mLabeledListener.onLabeled(view, position);
                }
                break;
            case SPINNER:// spinner
                view = mLayoutInflater.inflate(R.layout.item_setting_spinner, parent, false);
                TextView txtContent = (TextView) view.findViewById(R.id.setting_content);
                txtContent.setText(str[1]);

                TextView txtSpinner = (TextView) view.findViewById(R.id.setting_spinner);
                // push_time_text and push_time_api are parallel arrays. The index whose API value
                // equals the stored reminder minutes selects the label, so a match at index 2
                // shows the third text entry. With no match, the label keeps its layout text.
                String[] pushTimes = getContext().getResources().getStringArray(R.array.push_time_text);
                String[] times = getContext().getResources().getStringArray(R.array.push_time_api);
                for (int i = 0; i < times.length; i++) {
                    if (mPush.getEventReminderMinutes() == Integer.valueOf(times[i])) {
                        txtSpinner.setText(pushTimes[i]);
                    }
                }
                // Attaches the click handler that lets the user pick a new reminder time.
                buildDialog(mPush, txtSpinner);
                break;
            case CURRENT_VERSION:// current version
                view = mLayoutInflater.inflate(R.layout.item_setting_version_content, parent, false);
                // The version row always gets a white background, whatever the border setting.
                view.setBackgroundColor(Color.WHITE);
                TextView txtSettingContent = (TextView) view.findViewById(R.id.setting_content);
                txtSettingContent.setText(str[1]);
                TextView txtSettingVersion = (TextView) view.findViewById(R.id.setting_version);
                // Stays blank until setCurrentVersion supplies a value.
                txtSettingVersion.setText(mCurrentVersion == null ? "" : mCurrentVersion);
                break;
            case ACCOUNT:// account
                view = mLayoutInflater.inflate(R.layout.item_setting_account_content, parent, false);
                TextView txtContentAccount = (TextView) view.findViewById(R.id.setting_content);
                txtContentAccount.setText(str[1]);
                TextView txtAccount = (TextView) view.findViewById(R.id.setting_account);
                // The badge is filled and made visible only once setRegisteredUser has run;
                // mRegisteredUser then picks the green "registered" or red "unregistered" style.
                if (setRegisteredUser) {
                    if (mRegisteredUser) {
                        txtAccount.setText(getContext().getString(R.string.registered));
                        txtAccount.setBackgroundResource(R.drawable.btn_setting_bg_green);
                    } else {
                        txtAccount.setText(getContext().getString(R.string.unregistered));
                        txtAccount.setBackgroundResource(R.drawable.btn_setting_bg_red);
                    }
                    txtAccount.setVisibility(View.VISIBLE);
                }
                break;
            case THEME_COLOR:// theme color
                view = mLayoutInflater.inflate(R.layout.item_setting_theme_color_content, parent, false);
                // red
                ImageView themeRedImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_red);
                themeRedImage.setOnClickListener(this);
                // Each swatch carries its ThemeColorItem as a tag; onClick reads it back to know
                // which theme to save.
                themeRedImage.setTag(ThemeColorItem.RED);
                themeRedCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_red_check);
                // orange
                ImageView themeOrangeImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_orange);
                themeOrangeImage.setOnClickListener(this);
                themeOrangeImage.setTag(ThemeColorItem.ORANGE);
                themeOrangeCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_orange_check);
                // yellow
                ImageView themeYellowImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_yellow);
                themeYellowImage.setOnClickListener(this);
                themeYellowImage.setTag(ThemeColorItem.YELLOW);
                themeYellowCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_yellow_check);
                // green
                ImageView themeGreenImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_green);
                themeGreenImage.setOnClickListener(this);
                themeGreenImage.setTag(ThemeColorItem.GREEN);
                themeGreenCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_green_check);
                // light green
                ImageView themeLightGreenImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_light_green);
                themeLightGreenImage.setOnClickListener(this);
                // The light-green swatch carries TIFFANY_BLUE, and setCheckImage maps that value
                // back to the light-green check.
                themeLightGreenImage.setTag(ThemeColorItem.TIFFANY_BLUE);
                themeLightGreenCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_light_green_check);
                // light blue
                ImageView themeLightBlueImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_light_blue);
                themeLightBlueImage.setOnClickListener(this);
                themeLightBlueImage.setTag(ThemeColorItem.LIGHT_BLUE);
                themeLightBlueCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_light_blue_check);
                // blue
                ImageView themeBlueImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_blue);
                themeBlueImage.setOnClickListener(this);
                themeBlueImage.setTag(ThemeColorItem.BLUE);
                themeBlueCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_blue_check);
                // purple
                ImageView themePurpleImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_purple);
                themePurpleImage.setOnClickListener(this);
                themePurpleImage.setTag(ThemeColorItem.PURPLE);
                themePurpleCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_purple_check);
                // pink
                ImageView themePinkImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_pink);
                themePinkImage.setOnClickListener(this);
                themePinkImage.setTag(ThemeColorItem.PINK);
                themePinkCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_pink_check);
                // black
                ImageView themeBlackImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_black);
                themeBlackImage.setOnClickListener(this);
                // The black swatch carries NAVY_BLUE, and setCheckImage maps that value back to
                // the black check.
                themeBlackImage.setTag(ThemeColorItem.NAVY_BLUE);
                themeBlackCheckImage = (ImageView) view.findViewById(R.id.item_setting_theme_color_black_check);
                // set check image
                ThemeColorItem themeColorItem = ThemeColorHelper.getTheme(getContext());
                // Shows the check on the saved theme; the other nine checks keep the visibility
                // set in the layout.
                setCheckImage(themeColorItem);

                if (mAddBorder) {
                    view.setBackgroundResource(R.drawable.drw_white_selector_with_border);
                }
                break;
            // Reached both for strings that match no kind and for BUTTON, which has no case of its
            // own.
            case DEFAULT:
            default: // content
                // Starts from the adapter-wide checked mode, which the partner-row test below may
                // turn off for that single row.
                boolean checked = mChecked;
                // パートナーが未登録の場合はチェックを外す。
                if (mMyself.getPartnerId() == -1
                        && str[0].equals(getContext().getString(R.string.calendar_alarm_target_partner))) {
                    // Only this row takes the plain content layout; other rows keep checked mode.
                    checked = false;
                }
                // BUTTON rows always take the plain layout, even in checked mode, and show their
                // second field, so "BUTTON,Sign out" shows "Sign out".
                if (checked && !str[0].equals(ListItem.BUTTON.toString())) {
                    view = mLayoutInflater.inflate(R.layout.item_setting_check_content, parent, false);
                    CheckedTextView txtCheckContent = (CheckedTextView) view.findViewById(R.id.setting_check_content);
                    txtCheckContent.setText(str[0]);
                    // A null select type falls to the last branch and gets the square CHECK
                    // drawable.
                    if (mSelectType == SelectType.SELECT) {
                        txtCheckContent.setCheckMarkDrawable(SelectType.SELECT.getDrawableResId());
                    } else if (mSelectType == SelectType.CHECK) {
                        txtCheckContent.setCheckMarkDrawable(SelectType.CHECK.getDrawableResId());
                    } else {
                        txtCheckContent.setCheckMarkDrawable(SelectType.CHECK.getDrawableResId());
                    }
                    // A char-size entry for this label overrides the select type: the row gets
                    // that text size and the round SELECT check mark.
                    if (mCharSizeMap != null && mCharSizeMap.get(str[0]) != null) {
                        txtCheckContent.setTextSize(mCharSizeMap.get(str[0]));
                        txtCheckContent.setCheckMarkDrawable(SelectType.SELECT.getDrawableResId());
                    }
                    if (mAddBorder) {
                        txtCheckContent.setBackgroundResource(R.drawable.drw_white_selector_with_border);
                        // Below Lollipop, the bordered background is padded explicitly, using the
                        // large margin on the left and the medium margin on the right.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            int left = (int) getContext().getResources().getDimension(R.dimen.large_margin);
                            int right = (int) getContext().getResources().getDimension(R.dimen.medium_margin);
                            txtCheckContent.setPadding(left, 0, right, 0);
                        }
                    }
                } else {
                    view = mLayoutInflater.inflate(R.layout.item_setting_content, parent, false);
                    TextView txtContentDefault = (TextView) view.findViewById(R.id.setting_content);
                    // Single-field strings show their only field; two-field strings show the
                    // second one.
                    if (str.length > 1) {
                        txtContentDefault.setText(str[1]);
                    } else {
                        txtContentDefault.setText(str[0]);
                    }
                    if (mAddBorder) {
                        // The partner row is hidden only in bordered mode and only when
                        // hasPartner() is false; the unchecking above tests for a partner id of -1
                        // instead.
                        if (!mMyself.hasPartner() && str[0].equals(getContext().getString(R.string.calendar_alarm_target_partner))) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setBackgroundResource(R.drawable.drw_white_selector_with_border);
                        }
                    }
                }
                break;
        }

        return view;
    }

    /**
     * Wires the reminder label to open a ListDialog of the text entries. The dialog reports the
     * chosen text, which replaces the label, and its index, whose entry in push_time_api is parsed
     * to minutes and saved to the Push record. The two arrays must keep the same order and length
     * for the index to land on the matching value.
     */
    private void buildDialog(final Push push, final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] pushTimes = getContext().getResources().getStringArray(R.array.push_time_text);
                final String[] times = getContext().getResources().getStringArray(R.array.push_time_api);

                ListDialog listDialog = ListDialog.newInstance(pushTimes);
                listDialog.setListener(new ListDialog.ListDialogListener() {
                    @Override
                    public void returnContent(String content) {
                        textView.setText(content);
                    }

                    @Override
                    public void returnPosition(int witch) {
                        push.setEventReminderMinutes(Integer.valueOf(times[witch]));
                        push.save();
                    }
                });
                listDialog.show(mFragmentManager, ListDialog.class.getSimpleName());
            }
        });
    }

    @Override
    public boolean isEnabled(int position) {
        // Below Lollipop, title and description rows are reported as disabled so they cannot be
        // selected; on Lollipop and later every row is enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String[] str = getItem(position).split(",");
            if (str[0].equals(ListItem.DISABLED.toString()) || str[0].equals(ListItem.DESCRIPTION.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Row kinds recognised in the first comma-separated field; names are matched exactly,
     * including case.
     */
    private enum ListItem {
        DEFAULT, BUTTON, DESCRIPTION, MARGIN, DISABLED, LABEL, SPINNER, CURRENT_VERSION, ACCOUNT, THEME_COLOR, AREA, PUSH_INFO;

        /**
         * Linear scan over values(); any string that matches no name yields DEFAULT.
         */
        private static ListItem toListItem(String str) {
            ListItem listItem = DEFAULT;
            for (ListItem item : values()) {
                if (item.toString().equals(str)) {
                    listItem = item;
                    break;
                }
            }
            return listItem;
        }
    }

    /**
     * Triggers a redraw so the version row picks up the new text.
     */
    public void setCurrentVersion(String currentVersion) {
        this.mCurrentVersion = currentVersion;
        notifyDataSetChanged();
    }

    public void setRegisteredUser(boolean registeredUser) {
        // Records the mail tutorial as shown if it has not been yet, before the account state is
        // updated.
        if (getContext() != null && (!TutorialHelper.isShowMailTutorial(getContext()))) {
            TutorialHelper.saveMailTutorial(getContext());
        }
        mRegisteredUser = registeredUser;
        notifyDataSetChanged();
        // From here on, the account row fills and shows its badge.
        setRegisteredUser = true;
    }

    /**
     * Stores the name only for the weather-area position and ignores other positions. No redraw is
     * requested, so the row shows the name the next time it is bound.
     */
    public void setAreaName(String areaName, int position) {
        if (position == Settings.WEATHER_AREA.getPosition(getContext())) {
            mWeatherArea = areaName;
        }
    }

    private void setTypeFace(TextView textView, int position) {
        // Looks up the Settings entry for this position; with no entry, the description keeps its
        // layout typeface. Passing a null family name to Typeface.create gives the default family
        // in the entry's font style.
        Settings settings = Settings.valueOf(getContext(), position);
        if (settings != null) {
            int style = settings.getFontStyle();
            String familyName = null;
            textView.setTypeface(Typeface.create(familyName, style));
        }
    }

    /**
     * Only makes the matching check visible and hides nothing, so a theme change must call
     * resetCheckImages first, as onClick does.
     */
    private void setCheckImage(ThemeColorItem themeColorItem) {
        switch (themeColorItem) {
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

    /**
     * Hides all ten checks of the most recently inflated theme row.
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

    @Override
    public void onClick(View v) {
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
                // The tag set in getView holds the chosen ThemeColorItem.
                ThemeColorItem themeColorItem = (ThemeColorItem) v.getTag();
                ThemeColorHelper.saveTheme(getContext(), themeColorItem);
                // Only a BaseActivity host is asked to re-apply the theme; any other context just
                // gets the saved value.
                if (getContext() instanceof BaseActivity) {
                    ((BaseActivity) getContext()).reflectTheme();
                }
                // Clearing every check before showing the new one leaves exactly one check
                // visible.
                resetCheckImages();
                setCheckImage(themeColorItem);
                break;
        }
    }
}
