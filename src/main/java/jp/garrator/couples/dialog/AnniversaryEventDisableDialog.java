/*
 * Shows a fixed anniversary-event notice dialog whose close view dismisses it.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

public class AnniversaryEventDisableDialog extends BaseDialogFragment {

    public static AnniversaryEventDisableDialog newInstance() {
        return new AnniversaryEventDisableDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle savedInstanceState) {

        View view = inf.inflate(R.layout.dialog_fragment_anniversary_disable, vg, false);

        View close = view.findViewById(R.id.dialog_fragment_anniversary_disable_close);
        // The close view is the only control, and it just dismisses the dialog.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
