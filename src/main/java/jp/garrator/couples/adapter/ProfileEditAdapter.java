/*
 * Backs a profile edit list with one row per Items constant. Each row is a text field, a choice
 * list opened in a dialog, or a date picker. Edits go into the caller's mBuffer map, keyed by
 * item, and not into Myself. A row shows the buffered value if there is one, or else the Myself
 * data loaded at construction. A stored preference flag picks each item's layout, which switches
 * hometown and residence between free text and a prefecture list, and choosing a birthday also
 * recomputes the constellation.
 */
package jp.garrator.couples.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.CheckableListDialog;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.helper.ProfileHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.util.DateUtils;

public class ProfileEditAdapter extends BaseAdapter {

    /**
     * Row indexes passed as the initial checked row of the choice dialog when the item is
     * RING_SIZE or SHOES_SIZE and nothing matches. The male or female value is picked by
     * mMyself.isMale().
     */
    private static final int MALE_DEFAULT_RING_SIZE_POSITION = 16;
    private static final int FEMALE_DEFAULT_RING_SIZE_POSITION = 6;
    private static final int MALE_DEFAULT_SHOES_SIZE_POSITION = 37;
    private static final int FEMALE_DEFAULT_SHOES_SIZE_POSITION = 31;

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Resources mResources;
    /**
     * Shared with the caller by reference, so the caller sees every edit. Text rows store their
     * raw text, and constellation stores its display text. Gender, blood type and prefecture rows
     * store the matching entry of their api array. Birthday stores epoch milliseconds as a decimal
     * string.
     */
    private Map<Items, String> mBuffer;
    private Myself mMyself;
    /**
     * The spinner TextView currently bound to the CONSTELLATION row, or null. The birthday dialog
     * uses it to update the visible constellation right away.
     */
    private TextView mConstellationTextView;
    private FragmentManager mFragmentManager;

    /**
     * Myself is read once here, so rows reflect the profile as it stood when the adapter was
     * built, plus any buffered edits.
     */
    public ProfileEditAdapter(Context context, FragmentManager fm, Map<Items, String> buffer) {
        mContext = context;
        mResources = context.getResources();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMyself = Myself.find();
        mBuffer = buffer;
        mFragmentManager = fm;
    }

    @Override
    public Items getItem(int i) {
        // The position maps straight to the enum ordinal, so the rows appear in the declaration
        // order of Items.
        return Items.values()[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return Items.values().length;
    }

    private int getLayoutId(Items item) {
        // When the flag is true the default layout is used, and when it is false the sub layout is
        // used. The two differ only for HOMETOWN and RESIDENCE, which get a free text field or a
        // prefecture spinner.
        return SharedPreferencesHelper.getBoolean(mContext, FeatureRequest.getHometownFreeInputKey())
                ? item.getDefaultLayoutId() : item.getSubLayoutId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        final Items item = getItem(position);

        final ViewHolder viewHolder;
        // A recycled view is reused only if it was inflated with the layout this item now needs. A
        // view of another type, or one left over after the flag flipped, would lack the EditText
        // or spinner text that the switch below uses, because findViewById returns null for a view
        // the layout lacks.
        if (view == null || ((ViewHolder) view.getTag()).layoutId != getLayoutId(item)) {
            if (SharedPreferencesHelper.getBoolean(mContext, FeatureRequest.getHometownFreeInputKey())) {
                view = mLayoutInflater.inflate(item.getDefaultLayoutId(), parent, false);
            } else {
                view = mLayoutInflater.inflate(item.getSubLayoutId(), parent, false);
            }

            viewHolder = new ViewHolder();
            viewHolder.layoutId = getLayoutId(item);
            viewHolder.title = (TextView) view.findViewById(R.id.item_edit_profile_title);
            viewHolder.content = (TextView) view.findViewById(R.id.item_edit_profile_content);
            viewHolder.spinnerText = (TextView) view.findViewById(R.id.item_edit_profile_spinner_text);
            viewHolder.editText = (EditText) view.findViewById(R.id.item_edit_profile_edit_text);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        TextView title = viewHolder.title;
        final TextView spinnerText = viewHolder.spinnerText;
        final EditText editText = viewHolder.editText;
        final TextView content = viewHolder.content;
        // A recycled EditText still carries, in its tag, the watcher of the item it showed before.
        // Removing it first stops the setText calls below from writing this row's text into the
        // old item's buffer entry.
        if (editText != null && editText.getTag() instanceof TextWatcher) {
            editText.removeTextChangedListener((TextWatcher) editText.getTag());
        }
        // This recycled spinner text was registered for constellation but now shows another item.
        // Dropping the reference keeps a later birthday pick from overwriting this row.
        if (item != Items.CONSTELLATION && spinnerText == mConstellationTextView) {
            mConstellationTextView = null;
        }

        title.setText(mResources.getString(item.getTitleResId()));

        switch (item) {
            case NICKNAME:
                // The Myself value is set first, and buildEditText then replaces it with the
                // buffered value if one exists. The watcher is attached only after these setText
                // calls, so filling the field does not write to the buffer.
                editText.setText(mMyself.getNickname());
                buildEditText(editText, item);
                break;
            case GENDER:
                buildSpinner(item, getDefaultValue(item), spinnerText, R.array.profile_gender_text, R.array.profile_gender_api);
                break;
            case BIRTHDAY:
                buildDateView(content);
                // The buffered birthday is a millisecond string written by the date dialog's
                // listener. It is checked before Myself so that an unsaved pick survives
                // scrolling.
                String birthday = mBuffer.get(Items.BIRTHDAY);
                if (birthday != null) {
                    content.setText(DateUtils.getYearMonthDay(Long.parseLong(birthday)));
                } else if (mMyself.getBirthday() != null) {
                    content.setText(DateUtils.getYearMonthDay(mMyself.getBirthday().getTime()));
                }
                break;
            case CONSTELLATION:
                // The four-argument spinner is used because constellation has no api code array:
                // its display text is itself the stored value.
                buildSpinner(item, getDefaultValue(item), spinnerText, R.array.profile_constellation_text);
                break;
            case BLOOD_TYPE:
                buildSpinner(item, getDefaultValue(item), spinnerText, R.array.profile_blood_type_text, R.array.profile_blood_type_api);
                break;
            case HOMETOWN:
                // With free input on, the hometown name is edited as text. Otherwise a prefecture
                // is chosen from the list, and its api id is stored.
                if (SharedPreferencesHelper.getBoolean(mContext, FeatureRequest.getHometownFreeInputKey())) {
                    editText.setText(mMyself.getHometown());
                    buildEditText(editText, item);
                } else {
                    buildSpinner(item, getDefaultValue(item), spinnerText, R.array.profile_prefecture_text, R.array.profile_prefecture_api);
                }
                break;
            case RESIDENCE:
                if (SharedPreferencesHelper.getBoolean(mContext, FeatureRequest.getHometownFreeInputKey())) {
                    editText.setText(mMyself.getResidence());
                    buildEditText(editText, item);
                } else {
                    buildSpinner(item, getDefaultValue(item), spinnerText, R.array.profile_prefecture_text, R.array.profile_prefecture_api);
                }
                break;
            case OCCUPATION:
                editText.setText(mMyself.getOccupation());
                buildEditText(editText, item);
                break;
            case HOLIDAY:
                editText.setText(mMyself.getHoliday());
                buildEditText(editText, item);
                break;
            case HOBBY:
                editText.setText(mMyself.getHobby());
                buildEditText(editText, item);
                break;
            case MY_FAD:
                editText.setText(mMyself.getMyFad());
                buildEditText(editText, item);
                break;
            case LIKE_COLOR:
                editText.setText(mMyself.getLikeColor());
                buildEditText(editText, item);
                break;
            case RING_SIZE:
                editText.setText(mMyself.getRingSize());
                buildEditText(editText, item);
                break;
            case SHOES_SIZE:
                editText.setText(mMyself.getShoesSize());
                buildEditText(editText, item);
                break;
            case CLOTHING_SIZE:
                editText.setText(mMyself.getClothingSize());
                buildEditText(editText, item);
                break;
        }

        return view;
    }

    /**
     * デフォルト値を取得する
     *
     * @param item 選択した項目
     * @return バッファの値、なければMyselfから取得した文字列
     */
    private String getDefaultValue(Items item) {
        // The buffer wins even when it holds an empty string, so a cleared choice is not refilled
        // from Myself. Numeric ids go through String.valueOf so they can be compared with api
        // array entries. For example, a blood type id of 2 with nothing buffered yields "2", which
        // is then looked up in profile_blood_type_api. Items with no case here yield "".
        String defaultValue = mBuffer.get(item);
        if (defaultValue == null) {
            switch (item) {
                case GENDER:
                    defaultValue = mMyself.getGender();
                    break;
                case CONSTELLATION:
                    defaultValue = mMyself.getConstellation();
                    break;
                case BLOOD_TYPE:
                    defaultValue = String.valueOf(mMyself.getBloodTypeId());
                    break;
                case HOMETOWN:
                    defaultValue = String.valueOf(mMyself.getHometownId());
                    break;
                case RESIDENCE:
                    defaultValue = String.valueOf(mMyself.getResidenceId());
                    break;
                case RING_SIZE:
                    defaultValue = mMyself.getRingSize();
                    break;
                case SHOES_SIZE:
                    defaultValue = mMyself.getShoesSize();
                    break;
                default:
                    defaultValue = "";
                    break;
            }
        }
        return defaultValue;
    }

    /**
     * ダイアログ付きのdate viewをセットする
     *
     * @param textView ダイアログ付きdate view
     */
    private void buildDateView(final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog starts at 1 January 1991 (Calendar months start at 0) unless the
                // buffer or Myself has a birthday. Only the date fields are set, so the time of
                // day comes from the current moment.
                Calendar birthDayCalendar = Calendar.getInstance();
                birthDayCalendar.set(Calendar.YEAR, 1991);
                birthDayCalendar.set(Calendar.MONTH, 0);
                birthDayCalendar.set(Calendar.DAY_OF_MONTH, 1);

                String buffer = mBuffer.get(Items.BIRTHDAY);
                if (buffer != null) {
                    Date date = new Date(Long.valueOf(buffer));
                    birthDayCalendar.setTime(date);
                } else if (mMyself.getBirthday() != null) {
                    birthDayCalendar.setTime(mMyself.getBirthday());
                }
                // The second calendar is the current time and is handed to the dialog alongside
                // the starting date.
                DateDialogFragment dialog = DateDialogFragment.newInstanceWithMax(birthDayCalendar, Calendar.getInstance());
                dialog.setListener(new DateDialogFragment.DateDialogListener() {
                    @Override
                    public void updateChangedDate(int year, int month, int day) {

                        // The constellation is derived from the new date and buffered even when
                        // the constellation row is off screen. getDefaultValue reads the buffer
                        // first, so that row shows the new value the next time it is bound.
                        Date date = TimeHelper.getDateOf(year, month, day);

                        // 星座をセットする
                        String constellation = ProfileHelper.getConstellation(mContext, date);
                        if (mConstellationTextView != null) {
                            mConstellationTextView.setText(constellation);
                        }
                        mBuffer.put(Items.CONSTELLATION, constellation);

                        mBuffer.put(ProfileEditAdapter.Items.BIRTHDAY, String.valueOf(date.getTime()));
                        textView.setText(DateUtils.getYearMonthDay(date.getTime()));
                    }
                });
                // The dialog is shown only if none with the same tag is attached yet, so a quick
                // double tap opens one dialog. In that case the new instance and its listener are
                // simply dropped.
                Fragment fragment = mFragmentManager.findFragmentByTag(DateDialogFragment.class.getSimpleName());
                if (fragment == null) {
                    dialog.show(mFragmentManager, DateDialogFragment.class.getSimpleName());
                }
            }
        });
    }

    /**
     * EditTextにTextWatcherをセットし、文字を入力するとmBufferに格納する
     *
     * @param editText item毎にアサインするEditTextのview
     * @param item     表示している項目次第で分岐させる
     */
    private void buildEditText(final EditText editText, final Items item) {
        // Anything the user typed earlier overrides the Myself text the caller just set. This
        // keeps edits through row recycling, since the row's EditText is rebuilt on every bind.
        String buffered = mBuffer.get(item);
        if (buffered != null) {
            editText.setText(buffered);
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change stores the whole current text, so the buffer always holds the latest
                // value, even after the row scrolls away.
                mBuffer.put(item, editable.toString());
            }
        };
        editText.addTextChangedListener(watcher);
        // The watcher is kept in the view's tag so getView can detach it before the view is
        // rebound to another item.
        editText.setTag(watcher);
    }

    /**
     * SpinnerできるようtextViewに付与し、バッファの値をセットする
     *
     * @param item         ProfileEditAdapter.Items
     * @param defaultValue Myselfのから取得したデフォルトの値
     * @param textView     SpinnerにするView(TextView)
     * @param textResId    表示用テキストのリソースID
     */
    private void buildSpinner(final Items item, String defaultValue, final TextView textView, int textResId) {
        // The view is remembered so a birthday pick can update the visible constellation label.
        if (item == Items.CONSTELLATION) {
            mConstellationTextView = textView;
        }

        final String[] texts = mResources.getStringArray(textResId);
        // The label is set only on an exact match with a display text. If nothing matches, setText
        // is not called here.
        for (int i = 0; i < texts.length; i++) {
            if (texts[i].equals(defaultValue)) {
                textView.setText(texts[i]);
                break;
            }
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // position and check are both handed to CheckableListDialog. If the buffer is
                // empty, position becomes the last index and check keeps its size constant or 0.
                // If the value matches entry i, both become i.
                int position = 0;
                int check = 0;

                // The value is read at click time and not at bind time, so a choice made since the
                // row was bound is used as the starting point.
                String buffer = getDefaultValue(item);
                if (mMyself.isMale()) {
                    if (item == Items.RING_SIZE) {
                        check = MALE_DEFAULT_RING_SIZE_POSITION;
                    } else if (item == Items.SHOES_SIZE) {
                        check = MALE_DEFAULT_SHOES_SIZE_POSITION;
                    }
                } else {
                    if (item == Items.RING_SIZE) {
                        check = FEMALE_DEFAULT_RING_SIZE_POSITION;
                    } else if (item == Items.SHOES_SIZE) {
                        check = FEMALE_DEFAULT_SHOES_SIZE_POSITION;
                    }
                }

                if (!buffer.equals("")) {
                    for (int i = 0; i < texts.length; i++) {
                        if (texts[i].equals(buffer)) {
                            position = i;
                            check = i;
                            break;
                        }
                    }
                } else {
                    position = texts.length - 1;
                }

                CheckableListDialog dialog = CheckableListDialog.newInstance(texts, position, check);
                dialog.setListener(new CheckableListDialog.CheckableListDialogListener() {
                    @Override
                    public void returnContent(String content) {

                    }

                    @Override
                    public void returnPosition(int witch) {
                        // The last list entry acts as the "none" choice: it blanks the label and
                        // stores "", which later sends the dialog back to the last row. Any other
                        // index stores that entry's display text.
                        String text = texts[witch];
                        String last = texts[texts.length - 1];
                        if (text.equals(last)) {
                            textView.setText("");
                            mBuffer.put(item, "");
                        } else {
                            textView.setText(texts[witch]);
                            mBuffer.put(item, texts[witch]);
                        }

                    }
                });
                // The same single-dialog guard as the date picker, keyed by this dialog's class
                // name.
                Fragment fragment = mFragmentManager.findFragmentByTag(CheckableListDialog.class.getSimpleName());
                if (fragment == null) {
                    dialog.show(mFragmentManager, CheckableListDialog.class.getSimpleName());
                }
            }
        });
    }

    /**
     * SpinnerできるようtextViewに付与し、バッファの値をセットする(API用の値を持つVersion)
     *
     * @param item         ProfileEditAdapter.Items
     * @param defaultValue Myselfのから取得したデフォルトの値
     * @param textView     SpinnerにするView(TextView)
     * @param textId       表示用テキストのリソースID
     * @param apiId        API用テキストのリソースID
     */
    private void buildSpinner(final Items item, String defaultValue, final TextView textView, final int textId, int apiId) {
        // texts and apis are parallel arrays. Entry i of texts is shown, and entry i of apis is
        // the stored value, so both resources must have the same length and order.
        final String[] texts = mResources.getStringArray(textId);
        final String[] apis = mResources.getStringArray(apiId);

        // Gender has no "none" entry, so every api value maps to a label. For the other lists, the
        // last api entry means unset and is shown as a blank label.
        if (textId == R.array.profile_gender_text) {
            // Gender
            for (int i = 0; i < apis.length; i++) {
                if (apis[i].equals(defaultValue)) {
                    textView.setText(texts[i]);
                }
            }
        } else {
            // other items
            String lastApi = apis[apis.length - 1];
            if (lastApi.equals(defaultValue)) {
                textView.setText("");
            } else {
                // The loop does not stop at a match, so if api values repeat, the last matching
                // label is the one shown.
                for (int i = 0; i < apis.length; i++) {
                    if (apis[i].equals(defaultValue)) {
                        textView.setText(texts[i]);
                    }
                }
            }
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = 0;
                int check = 0;

                String buffer = getDefaultValue(item);
                // hasPrefecture becomes false only for HOMETOWN or RESIDENCE when nothing is
                // buffered and Myself reports none stored. In that case the dialog opens at
                // mMyself.getDefaultPrefecture() instead of at a matched entry.
                boolean hasPrefecture = true;
                if (item == Items.HOMETOWN) {
                    String b = mBuffer.get(item);
                    if (b == null) {
                        if (mMyself.hasHometown()) {
                            hasPrefecture = true;
                            buffer = getDefaultValue(item);
                        } else {
                            hasPrefecture = false;
                        }
                    } else {
                        hasPrefecture = true;
                    }
                } else if (item == Items.RESIDENCE) {
                    String b = mBuffer.get(item);
                    if (b == null) {
                        if (mMyself.hasResidence()) {
                            hasPrefecture = true;
                            buffer = getDefaultValue(item);
                        } else {
                            hasPrefecture = false;
                        }
                    } else {
                        hasPrefecture = true;
                    }
                }

                // The empty check comes first, so an empty value opens at the last row whatever
                // hasPrefecture says. The search over apis runs only when a stored or buffered
                // prefecture exists.
                if (buffer.equals("")) {
                    position = texts.length - 1;
                } else if (hasPrefecture) {
                    for (int i = 0; i < apis.length; i++) {
                        if (apis[i].equals(String.valueOf(buffer))) {
                            position = i;
                            check = i;
                            break;
                        }
                    }
                } else {
                    position = mMyself.getDefaultPrefecture();
                    check = position;
                }

                CheckableListDialog dialog = CheckableListDialog.newInstance(texts, position, check);
                dialog.setListener(new CheckableListDialog.CheckableListDialogListener() {
                    @Override
                    public void returnContent(String content) {

                    }

                    @Override
                    public void returnPosition(int witch) {

                        String text = texts[witch];
                        String last = texts[texts.length - 1];

                        // Gender always stores the chosen api value. The other lists store the
                        // last api code for the last entry, not "". Bind time then sees that code,
                        // and the branch above shows it as a blank label, so a cleared choice
                        // round-trips.
                        if (textId == R.array.profile_gender_text) {
                            // Gender
                            textView.setText(texts[witch]);
                            mBuffer.put(item, apis[witch]);
                        } else {
                            // other items
                            if (text.equals(last)) {
                                textView.setText("");
                                mBuffer.put(item, apis[apis.length - 1]);
                            } else {
                                textView.setText(texts[witch]);
                                mBuffer.put(item, apis[witch]);
                            }
                        }
                    }
                });
                Fragment fragment = mFragmentManager.findFragmentByTag(CheckableListDialog.class.getSimpleName());
                if (fragment == null) {
                    dialog.show(mFragmentManager, CheckableListDialog.class.getSimpleName());
                }
            }
        });
    }

    /**
     * layoutId records which layout the row was inflated from, so getView can tell whether a
     * recycled view fits the current item. The view fields stay null when that layout lacks the
     * view.
     */
    private class ViewHolder {
        int layoutId;
        TextView title;
        TextView content;
        TextView spinnerText;
        EditText editText;
    }

    /**
     * The declaration order sets the row order, since getItem indexes values(). Each constant
     * carries a title string, the layout used when free input is on, and the layout used when it
     * is off. A new constant needs a case in getView, or its row gets only a title.
     */
    public enum Items {

        NICKNAME(R.string.nick_name, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        GENDER(R.string.gender, R.layout.item_edit_profile_spinner, R.layout.item_edit_profile_spinner),
        BIRTHDAY(R.string.profile_birthday, R.layout.item_edit_profile_dialog, R.layout.item_edit_profile_dialog),
        CONSTELLATION(R.string.profile_constellation, R.layout.item_edit_profile_spinner, R.layout.item_edit_profile_spinner),
        BLOOD_TYPE(R.string.profile_blood_type, R.layout.item_edit_profile_spinner, R.layout.item_edit_profile_spinner),
        /**
         * Only HOMETOWN and RESIDENCE have different default and sub layouts: a text field when
         * free input is on, and a spinner when it is off.
         */
        HOMETOWN(R.string.profile_hometown, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_spinner),
        RESIDENCE(R.string.profile_residence, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_spinner),
        OCCUPATION(R.string.profile_occupation, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        HOLIDAY(R.string.profile_holiday, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        HOBBY(R.string.profile_hobby, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        MY_FAD(R.string.profile_my_fad, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        LIKE_COLOR(R.string.profile_like_color, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        RING_SIZE(R.string.profile_ring_size, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        SHOES_SIZE(R.string.profile_shoes_size, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text),
        CLOTHING_SIZE(R.string.profile_clothing_size, R.layout.item_edit_profile_edit_text, R.layout.item_edit_profile_edit_text);

        private int titleResId;
        private int defaultLayoutId;
        private int subLayoutId;

        Items(int titleResId, int defaultLayoutId, int subLayoutId) {
            this.titleResId = titleResId;
            this.defaultLayoutId = defaultLayoutId;
            this.subLayoutId = subLayoutId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getDefaultLayoutId() {
            return defaultLayoutId;
        }

        public int getSubLayoutId() {
            return subLayoutId;
        }
    }
}
