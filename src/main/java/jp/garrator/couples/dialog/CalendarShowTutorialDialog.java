/*
 * Tutorial dialog whose single button closes it, with no listener and no other effect.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseDialogFragment;

/**
 * カレンダー表示のチュートリアル
 */
public class CalendarShowTutorialDialog extends BaseDialogFragment {

    public static CalendarShowTutorialDialog newInstance() {
        return new CalendarShowTutorialDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog keeps no arguments or state, so a recreated instance behaves the same.
        View view = inflater.inflate(R.layout.dialog_fragment_calendar_show_tutorial, container, false);
        view.findViewById(R.id.dialog_fragment_calendar_show_tutorial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
