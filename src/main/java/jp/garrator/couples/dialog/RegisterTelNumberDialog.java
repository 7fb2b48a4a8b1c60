/*
 * Asks for a partner's phone number and validates it as a Japanese number with libphonenumber. A
 * valid number is stored on the partner User, sent to the server through updatePartnerTel and
 * opened in the dialer. The partner id travels in the arguments bundle, so instances must come
 * from newInstance, and the User is looked up when the dialog is built. Invalid or unparsable
 * input only shows a toast.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class RegisterTelNumberDialog extends DialogFragment {

    /**
     * Argument key for the partner id; getLong yields 0 if the key is absent.
     */
    private static final String PARTNER_ID = "PARTNER_ID";

    public static DialogFragment newInstance(long partnerId) {
        Bundle args = new Bundle();
        args.putLong(PARTNER_ID, partnerId);

        DialogFragment dialog = new RegisterTelNumberDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the inflated view gets no layout params, and AlertDialog.setView
        // sizes it.
        View view = inflater.inflate(R.layout.dialog_register_tel_number, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.dialog_register_tel_number_edit_text);

        final long partnerId = getArguments().getLong(PARTNER_ID);

        // Looked up once per dialog build and captured by the positive button.
        final User partner = User.findByIdentity(partnerId);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setPositiveButton(R.string.positive_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                    // Everything but digits and a leading plus is dropped, e.g. "090-1234-5678"
                    // becomes "09012345678". This form is what gets stored and dialed.
                    String rawStr = editText.getText().toString().trim();
                    String numberStr = (rawStr.startsWith("+") ? "+" : "") + PhoneNumberUtil.normalizeDigitsOnly(rawStr);
                    // JP is the default region, so input without a plus is read as domestic, while
                    // a leading plus makes the country code in the string decide the region.
                    Phonenumber.PhoneNumber phoneNumber = util.parse(numberStr, "JP");

                    // isValidNumber checks the length and prefix rules for the parsed region, not
                    // only whether the string parsed.
                    if(util.isValidNumber(phoneNumber)){
                        partner.setTelNumber(numberStr);
                        // The server update runs asynchronously, and the dialer opens right after
                        // without waiting for its result.
                        partner.updatePartnerTel(getActivity(), new RequestListener.SuccessListener<List<User>>() {
                            @Override
                            public void onResponse(List<User> response) {

                            }
                        }, new RequestListener.FailureListener() {
                            @Override
                            public void onErrorResponse(CouplesError couplesError) {

                            }
                        });

                        // ACTION_DIAL only fills in the dialer, so the user still places the call
                        // and no call permission is needed.
                        Uri uri = Uri.parse("tel:" + numberStr);
                        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(intent);
                    }else{
                        ToastHelper.shortMessage(getActivity(), R.string.toast_invalid_tel_number);
                    }

                } catch (NumberParseException e) {
                    // Input that cannot be parsed logs the stack trace and shows the invalid
                    // number toast, and the dialog closes as with any button.
                    e.printStackTrace();
                    ToastHelper.shortMessage(getActivity(), R.string.toast_invalid_tel_number);
                }
            }
        });

        // No body is needed, because AlertDialog dismisses itself after any button click.
        builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        return builder.create();
    }
}
