/*
 * Shows the location-info layout with a positive button and a cancel button. The positive button
 * calls the listener given to setListener and then closes the dialog; the cancel button only
 * closes it. The listener is held in a field, not in the arguments.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

public class LocationInfoDialog extends BaseDialogFragment {

    public interface LocationInfoDialogListener {
        void onLocationInfoDialogClick();
    }

    private LocationInfoDialogListener mLocationInfoDialogListener;

    public void setListener(LocationInfoDialogListener locationInfoDialogListener) {
        this.mLocationInfoDialogListener = locationInfoDialogListener;
    }


    public static LocationInfoDialog newInstance() {
        return new LocationInfoDialog();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_fragment_location_info, container,
                false);

        contentView.findViewById(R.id.dialog_fragment_location_info_positive_button).setOnClickListener
                (new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {

                // There is no null check, so setListener must have been called before this button
                // can be pressed.
                mLocationInfoDialogListener.onLocationInfoDialogClick();

                dismiss();
            }
        });

        contentView.findViewById(R.id.dialog_fragment_location_info_cancel_button).setOnClickListener
                (new View
                        .OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes the dialog without telling the listener anything.
                dismiss();
            }
        });

        return contentView;
    }
}
