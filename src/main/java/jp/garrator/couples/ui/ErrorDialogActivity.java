/*
 * Shows an error message in a dialog that cannot be cancelled, hosted by an otherwise empty
 * activity, so callers only need an Intent to raise it. The Error object travels as a Serializable
 * extra. Its close button optionally opens the error's jump URL in a web activity and then ends
 * the activity.
 */
package jp.garrator.couples.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Error;

public class ErrorDialogActivity extends Activity {

    private static final String KEY_EXTRA_ERROR = "KEY_EXTRA_ERROR";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an Activity,
     * such as the application context.
     */
    public static Intent createIntent(Context context, Error error) {
        final Intent intent = new Intent(context, ErrorDialogActivity.class);
        intent.putExtra(KEY_EXTRA_ERROR, error);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_error_dialog);

        final Error error = (Error) getIntent().getSerializableExtra
                (KEY_EXTRA_ERROR);

        // With setCancelable(false), back or outside taps do not close the dialog, so the button
        // below is the only way out and it always finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage(error.getErrorMessage())
                .setPositiveButton(R.string.close_button_label,
                        new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // TextUtils.isEmpty treats null and "" alike, so no web page opens
                                // when the error has no jump URL.
                                if (!TextUtils.isEmpty(error.getJumpUrl())) {
                                    startActivity(WebActivity
                                            .createIntent
                                                    (ErrorDialogActivity.this,
                                                            error
                                                                    .getJumpUrl(),
                                                            true));
                                }
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
    }
}
