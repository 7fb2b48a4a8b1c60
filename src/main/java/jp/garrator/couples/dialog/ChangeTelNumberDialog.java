/*
 * Lets the user edit the partner's phone number in an AlertDialog prefilled with the stored
 * number. The partner id travels in the arguments from newInstance and is looked up when the
 * dialog is built. On the positive button the input is reduced to digits, parsed with Japan as the
 * default region and validated. A valid number is set on the partner model and sent with
 * updatePartnerTel, and only a successful response reaches the listener. Unparsable or invalid
 * input shows a toast instead.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.User;
import jp.garrator.couples.util.CouplesError;

/**
 * 電話番号変更ダイアログ
 */
public class ChangeTelNumberDialog extends DialogFragment {

    public interface OnChangeTelNumberListener {
        void onChangeTelNumber(String telNumber);
    }

    private static final String PARTNER_ID = "PARTNER_ID";


    /**
     * The id goes into the arguments because the fragment keeps them across recreation, unlike the
     * listener field.
     */
    public static ChangeTelNumberDialog newInstance(long partnerId) {
        Bundle args = new Bundle();
        args.putLong(PARTNER_ID, partnerId);
        ChangeTelNumberDialog dialog = new ChangeTelNumberDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * May be null and is checked before each call. It is also set through
     * setOnChangeTelNumberListener.
     */
    public OnChangeTelNumberListener onChangeTelNumberListener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_register_tel_number, null, false);
        final EditText editText = (EditText) layout.findViewById(R.id.dialog_register_tel_number_edit_text);
        // newInstance always stores this key; a dialog built without it would read the Bundle
        // default of 0.
        long partnerId = getArguments().getLong(PARTNER_ID);
        final User partner = User.findByIdentity(partnerId);
        editText.setText(partner.getTelNumber());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setPositiveButton(R.string.positive_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                    // Only digits and a leading "+" are kept, so "090-1234-5678" becomes
                    // "09012345678". This string, not the parsed number, is what gets stored and
                    // reported.
                    final String rawStr = editText.getText().toString().trim();
                    final String telNumberStr = (rawStr.startsWith("+") ? "+" : "") + PhoneNumberUtil.normalizeDigitsOnly(rawStr);
                    // "JP" applies only when the string has no leading "+", so "09012345678" is
                    // read as a Japanese number, while a "+"-prefixed string keeps the country
                    // code it carries.
                    Phonenumber.PhoneNumber phonenumber = phoneNumberUtil.parse(telNumberStr, "JP");
                    // Parsing checks only the shape, so a string of the wrong length or in an
                    // unassigned range can parse and still fail here.
                    if (phoneNumberUtil.isValidNumber(phonenumber)) {
                        // The local value changes before the request. The failure callback
                        // restores it and does not call the listener.
                        final String oldTelNumber = partner.getTelNumber();
                        partner.setTelNumber(telNumberStr);
                        // The response arrives after this button handler has returned and the
                        // dialog has closed. The listener receives the normalized string captured
                        // above.
                        partner.updatePartnerTel(getActivity(), new RequestListener.SuccessListener<List<User>>() {
                            @Override
                            public void onResponse(List<User> response) {
                                if(onChangeTelNumberListener != null) {
                                    onChangeTelNumberListener.onChangeTelNumber(telNumberStr);
                                }
                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError error) {
                                partner.setTelNumber(oldTelNumber);
                            }
                        });
                    } else {
                        ToastHelper.shortMessage(getActivity(), R.string.toast_invalid_tel_number);
                    }
                } catch (NumberParseException e) {
                    // A parse failure is logged and gets the same toast as a number that parses
                    // but is invalid.
                    e.printStackTrace();
                    ToastHelper.shortMessage(getActivity(), R.string.toast_invalid_tel_number);
                }
            }
        });
        // The handler is empty; the button's default dismissal closes the dialog with no change.
        builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return builder.create();
    }

    public void setOnChangeTelNumberListener(OnChangeTelNumberListener onChangeTelNumberListener) {
        this.onChangeTelNumberListener = onChangeTelNumberListener;
    }
}
