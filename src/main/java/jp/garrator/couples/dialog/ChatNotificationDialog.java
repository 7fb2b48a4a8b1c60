/*
 * Builds an AlertDialog that shows either an incoming chat text with sticon spans or a sticker
 * image, and forwards its positive and negative buttons to a listener. A pencil button hides the
 * main and button containers and shows a setting container, whose checkbox writes the screen-off
 * notification type through TalkHelper. The back key or a tap on the setting title switches back.
 * The active mode is read from container visibility, not stored. Each resume starts a main-thread
 * loop that reapplies the message text until the dialog is showing.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Push;
import jp.garrator.couples.model.Sticker;
import jp.garrator.couples.model.TalkMessageToken;
import jp.garrator.couples.ui.talk.TalkHelper;
import jp.garrator.couples.ui.talk.helper.TalkMessageHelper;
import jp.garrator.couples.util.CouplesError;

/**
 * Shows an incoming chat text or sticker and switches in place to a setting mode for the
 * screen-off notification option. The message and sticker id live in fields, which are kept
 * in the saved instance state so that they survive recreation.
 */
public class ChatNotificationDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Only the two action buttons reach the listener; the setting controls do not.
     */
    public interface ChatNotificationDialogListener {
        void onPositiveClick();
        void onNegativeClick();
    }

    private ChatNotificationDialogListener mListener;
    /**
     * Built by setMessage from mPlainMessage and the sticon tokens. It is not saved, so
     * onCreateDialog rebuilds it.
     */
    private SpannableString mMessage;
    private String mPlainMessage;
    private String mStickerId;
    /**
     * Non-null while a refresh loop is scheduled, which stops observeMessage from starting a
     * second one.
     */
    private Runnable mObserver;

    /**
     * Read from the fragment arguments, not the saved state. When arguments exist and the
     * hide-message setting is off, this text replaces the spanned message.
     */
    private static final String BUNDLE_KEY_MESSAGE =
            "jp.garrator.couples.BUNDLE_KEY_MESSAGE";
    private static final String BUNDLE_KEY_PLAIN_MESSAGE =
            "jp.garrator.couples.BUNDLE_KEY_PLAIN_MESSAGE";
    private static final String BUNDLE_KEY_STICKER_ID =
            "jp.garrator.couples.BUNDLE_KEY_STICKER_ID";

    public void setStickerId(String stickerId) {
        mStickerId = stickerId;
    }

    /**
     * Both values go into fields rather than arguments, so onSaveInstanceState is what carries
     * them across recreation.
     */
    public static ChatNotificationDialog newInstance(String text, String stickerId) {
        ChatNotificationDialog dialog = new ChatNotificationDialog();
        dialog.setPlainMessage(text);
        dialog.setStickerId(stickerId);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; the one returned is created from the
        // builder below.
        super.onCreateDialog(savedInstanceState);
        // Restoring here, before the branches below read the fields, lets a recreated dialog show
        // the same text or sticker.
        if (savedInstanceState != null) {
            mPlainMessage = savedInstanceState.getString(BUNDLE_KEY_PLAIN_MESSAGE);
            mStickerId = savedInstanceState.getString(BUNDLE_KEY_STICKER_ID);
        }
        // Inflated without a parent because the builder's setView attaches the view to the
        // AlertDialog.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_chat_notification, null);
        LinearLayout dialogHeader = (LinearLayout) view.findViewById(R.id.dialog_fragment_chat_notification_header);
        final TextView message = (TextView) view.findViewById(R.id.dialog_fragment_chat_notification_message);
        final ImageView stampView = (ImageView) view.findViewById(R.id.dialog_fragment_chat_notification_sticker);

        // A null or empty sticker id selects the text path. Any other value must parse as a long,
        // since both sticker lookups call Long.parseLong on it.
        if(TextUtils.isEmpty(mStickerId)) {
            message.setVisibility(View.VISIBLE);
            stampView.setVisibility(View.GONE);
            // The text size in pixels is truncated to int (for example 42.5 becomes 42) and passed
            // on to the sticon token lookup.
            setMessage(mPlainMessage, (int) message.getTextSize());
            message.setText(mMessage);
            Push push = Push.find();
            // When the user hides chat messages, the fixed notice replaces both the view text and
            // mMessage.
            if (push != null && push.isHideChatMessage()) {
                mMessage = new SpannableString(getResources().getString(R.string.chat_notification_lock_enable));
                message.setText(mMessage);
            } else if (getArguments() != null) {
                String text = getArguments().getString(BUNDLE_KEY_MESSAGE);
                message.setText(text);
            }
        } else {
            message.setVisibility(View.GONE);
            stampView.setVisibility(View.VISIBLE);
            // The local copy is tried first. With none, the sticker is fetched and its URL loaded,
            // with a 0.3 thumbnail as a lower-resolution preview.
            Sticker sticker = Sticker.findByIdentity(Long.parseLong(mStickerId));
            if(sticker == null) {
                Sticker.getSticker(getContext(), Long.parseLong(mStickerId), new RequestListener.SuccessListener<Sticker>() {
                    @Override
                    public void onResponse(Sticker sticker) {
                        // getContext returns null once the fragment is detached, so a late
                        // response loads nothing. Glide's IllegalArgumentException, raised for a
                        // destroyed activity, is caught and logged.
                        if(getContext() != null) {
                            try{
                                Glide.with(getContext()).load(sticker.getImageUrl())
                                        .dontAnimate()
                                        .thumbnail(0.3f)
                                        .into(stampView);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new RequestListener.FailureListener() {
                    // A failed fetch leaves the sticker view empty.
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                });
            } else {
                // For a known sticker the image comes from the local file first, then from the
                // stored URL, and only with neither is it fetched again.
                File imageFile = sticker.getImageFile(getContext());
                if(imageFile.exists()) {
                    Glide.with(getContext()).load(imageFile)
                            .dontAnimate()
                            .into(stampView);
                } else if(sticker.getImageUrl() != null) {
                    Glide.with(getContext()).load(sticker.getImageUrl())
                            .dontAnimate()
                            .into(stampView);
                } else {
                    Sticker.getSticker(getContext(), sticker.getIdentity(), new RequestListener.SuccessListener<Sticker>() {
                        @Override
                        public void onResponse(Sticker sticker) {
                            if(getContext() != null) {
                                try{
                                    Glide.with(getContext()).load(sticker.getImageUrl())
                                            .dontAnimate()
                                            .into(stampView);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {

                        }
                    });
                }
            }
        }
        TextView positiveButton = (TextView) view.findViewById(R.id.dialog_fragment_chat_notification_positive_button);
        TextView negativeButton = (TextView) view.findViewById(R.id.dialog_fragment_chat_notification_negative_button);
        ImageView settingButton = (ImageView) view.findViewById(R.id.dialog_fragment_chat_notification_edit);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        // 設定モードの画面
        View screenOffContainer = view.findViewById(R.id.dialog_fragment_chat_notification_setting_screen_off);
        screenOffContainer.setOnClickListener(this);
        TextView settingTitle = (TextView) view.findViewById(R.id.dialog_fragment_chat_notification_setting_title);
        settingTitle.setOnClickListener(this);
        CheckBox checkBoxNotifingWhenScreenOff = (CheckBox) view.findViewById(R.id.dialog_fragment_chat_notification_check_box_screen_off);
        // This listener is attached before setChecked below, so initialising the box to checked
        // fires it once and writes DIALOG back, the same value just read.
        checkBoxNotifingWhenScreenOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only DIALOG and NONE are written from here.
                TalkHelper.ChatNotificationType checkedType = isChecked ? TalkHelper.ChatNotificationType.DIALOG : TalkHelper.ChatNotificationType.NONE;
                TalkHelper.setNotificationWhenScreenOff(getActivity(), checkedType);
            }
        });
        TalkHelper.ChatNotificationType settingType = TalkHelper.getNotifingWhenScreenOff(getActivity());
        // Any stored type other than DIALOG shows the box unchecked.
        checkBoxNotifingWhenScreenOff.setChecked(settingType.getId() == TalkHelper.ChatNotificationType.DIALOG.getId());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // In setting mode the back key returns to the main view and is consumed. In the main view
        // it returns false, so the dialog handles back as usual.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean isKeyEventHandledAtSettingMode = false;
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (isSettingMode()) {
                        onBackButtonPressed();
                        isKeyEventHandledAtSettingMode = true;
                    }
                }
                return isKeyEventHandledAtSettingMode;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // A talk-only theme keeps this dialog on the red theme; any other theme colours the
        // header, setting button and setting title.
        if (!ThemeColorHelper.isThemeColorTalkOnly(getActivity())) {
            ThemeColorItem themeColorItem = ThemeColorHelper.getTheme(getActivity());
            dialogHeader.setBackgroundResource(themeColorItem.getColorResId());
            settingButton.setBackgroundResource(themeColorItem.getColorOnTapResId());
            settingTitle.setBackgroundResource(themeColorItem.getColorResId());
        } else {
            dialogHeader.setBackgroundResource(ThemeColorItem.RED.getColorResId());
            settingButton.setBackgroundResource(ThemeColorItem.RED.getColorOnTapResId());
            settingTitle.setBackgroundResource(ThemeColorItem.RED.getColorResId());
        }
        return dialog;
    }

    /**
     * Must be set before the buttons can be tapped, because onClick calls the listener without a
     * null check. It is a plain field and is not restored on recreation.
     */
    public void setListener(ChatNotificationDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_fragment_chat_notification_edit:
                onSettingButtonPressed();
                break;
            case R.id.dialog_fragment_chat_notification_negative_button:
                mListener.onNegativeClick();
                break;
            case R.id.dialog_fragment_chat_notification_positive_button:
                mListener.onPositiveClick();
                break;
            case R.id.dialog_fragment_chat_notification_setting_title:
                onBackButtonPressed();
                break;
            case R.id.dialog_fragment_chat_notification_setting_screen_off:
                // The list shows the notification type labels and opens in the child fragment
                // manager, so it belongs to this dialog.
                ListDialog dialog = ListDialog.newInstance(TalkHelper.ChatNotificationType.getLabelArray(getActivity()));
                dialog.setListener(new ListDialog.ListDialogListener() {
                    @Override
                    public void returnPosition(int position) {
                    }

                    @Override
                    public void returnContent(String content) {
                    }
                });
                dialog.show(getChildFragmentManager());
                break;
        }
    }

    // 設定モードの時はtrueが、通知モードはfalseが返る
    private boolean isSettingMode() {
        // getDialog must be non-null, as it is while the dialog exists. The mode is whatever the
        // setting container's visibility says.
        return getDialog().findViewById(R.id.dialog_fragment_chat_notification_setting_container).getVisibility() == View.VISIBLE;
    }

    // 鉛筆のアイコンを押下して、設定モードに切り替える
    private void onSettingButtonPressed() {
        // These three visibilities are the reverse of those in onBackButtonPressed, so the two
        // methods toggle between the modes.
        getDialog().findViewById(R.id.dialog_fragment_chat_notification_main_container).setVisibility(View.GONE);
        getDialog().findViewById(R.id.dialog_fragment_chat_notification_setting_container).setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.dialog_fragment_chat_notification_button_container).setVisibility(View.GONE);
    }

    // 設定モードの戻るボタンを押下すると呼ばれる
    private void onBackButtonPressed() {
        getDialog().findViewById(R.id.dialog_fragment_chat_notification_main_container).setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.dialog_fragment_chat_notification_setting_container).setVisibility(View.GONE);
        getDialog().findViewById(R.id.dialog_fragment_chat_notification_button_container).setVisibility(View.VISIBLE);
    }

    private void observeMessage() {
        if(mObserver == null) {
            mObserver = new Runnable() {
                @Override
                public void run() {
                    // The dialog may be gone by the time a delayed run fires, so the view update
                    // is skipped then.
                    if(getDialog() != null) {
                        // The hide-message setting keeps the fixed notice, as onCreateDialog set it.
                        Push push = Push.find();
                        ((TextView) getDialog().findViewById(R.id.dialog_fragment_chat_notification_message)).setText(
                                push != null && push.isHideChatMessage() ? getString(R.string.chat_notification_lock_enable) : mMessage);
                    }
                    // Re-applies mMessage every 1000 ms until the dialog is shown or gone, then
                    // clears mObserver so a later resume can start a new loop. It reposts itself
                    // through this, not the field, while the dialog exists but is not showing.
                    if (getDialog() != null && !getDialog().isShowing()) {
                        ThreadHelper.delayOnMainThread(this, 1000);
                    } else {
                        mObserver = null;
                    }
                }
            };
            // The first run is posted to the main thread; later runs are rescheduled from inside
            // run.
            ThreadHelper.runOnUi(mObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a refresh loop unless one is still pending.
        observeMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mMessage is not saved; it is rebuilt from the plain message when the dialog is
        // recreated.
        outState.putString(BUNDLE_KEY_PLAIN_MESSAGE, mPlainMessage);
        outState.putString(BUNDLE_KEY_STICKER_ID, mStickerId);
    }

    public void setPlainMessage(String text) {
        mPlainMessage = text;
    }

    public void setMessage(String message, int textSize) {
        // Spans are laid over a copy of the plain text, so a token with beginIndex 5 and endIndex
        // 9 styles characters 5 through 8 with its character style and flags.
        mMessage = new SpannableString(message);
        List<TalkMessageToken> tokens = TalkMessageHelper.getSticonSpanTokens(getContext(), message, textSize);
        for (TalkMessageToken token : tokens) {
            mMessage.setSpan(token.characterStyle, token.beginIndex, token.endIndex, token.flags);
        }
    }
}
