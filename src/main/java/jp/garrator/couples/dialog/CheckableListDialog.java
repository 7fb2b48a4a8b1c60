/*
 * Shows a list of strings in a dialog, with the checkbox ticked on one row, and reports which row
 * the user taps. newInstance packs the title, the items, the checked index and the scroll index
 * into the arguments. onCreateView inflates the layout and keeps its views. onActivityCreated runs
 * after it, reads the arguments and fills those views. A tap sends the item text and then its
 * index to the listener, if one is set, and then dismisses the dialog. The nested adapter draws
 * each row and ticks only the row that matches the checked index.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import jp.garrator.couples.R;

public class CheckableListDialog extends UnDuplicateDialogFragment implements AdapterView.OnItemClickListener {

    private static final String ARGS_TITLE = "ARGS_TITLE";
    private static final String ARGS_CONTENTS = "ARGS_CONTENTS";
    private static final String ARGS_CHECKED_POSITION = "ARGS_CHECKED_POSITION";
    private static final String ARGS_SHOW_POSITION = "ARGS_SHOW_POSITION";

    /**
     * The same array backs the adapter, so an adapter position can index it directly in
     * onItemClick.
     */
    private String[] mContents;

    private TextView mHeaderTitle;
    private View mHeaderTitleContainer;
    private ListView mListView;

    protected CheckableListDialogListener mCheckableListDialogListener;

    public interface CheckableListDialogListener {
        public void returnContent(String name);

        public void returnPosition(int position);
    }

    public void setListener(CheckableListDialogListener checkableListDialogListener) {
        this.mCheckableListDialogListener = checkableListDialogListener;
    }

    /**
     * Passes a null title, which makes onActivityCreated hide the title view.
     */
    public static CheckableListDialog newInstance(String[] contents, int checkedPosition, int showPosition) {
        return newInstance(null, contents, checkedPosition, showPosition);
    }

    /**
     * Uses a show position of 0, so the list opens at its first row.
     */
    public static CheckableListDialog newInstance(String title, String[] contents, int checkedPosition) {
        return newInstance(title, contents, checkedPosition, 0);
    }

    public static CheckableListDialog newInstance(String title, String[] contents, int checkedPosition, int showPosition) {
        CheckableListDialog checkableListDialog = new CheckableListDialog();
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putStringArray(ARGS_CONTENTS, contents);
        args.putInt(ARGS_CHECKED_POSITION, checkedPosition);
        args.putInt(ARGS_SHOW_POSITION, showPosition);
        checkableListDialog.setArguments(args);
        return checkableListDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog with no title bar; its content comes from onCreateView.
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_checkable_list, container, false);
        mHeaderTitleContainer = view.findViewById(R.id.dialog_checkable_title_container);
        mHeaderTitle = (TextView) view.findViewById(R.id.dialog_checkable_title);
        mListView = (ListView) view.findViewById(R.id.dialog_checkable_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();

        String title = args.getString(ARGS_TITLE);
        mContents = args.getStringArray(ARGS_CONTENTS);
        int checkedPosition = args.getInt(ARGS_CHECKED_POSITION);
        int showPosition = args.getInt(ARGS_SHOW_POSITION);

        // Only the title text view is hidden; the title container keeps whatever visibility the
        // layout gives it.
        if (title == null) {
            mHeaderTitle.setVisibility(View.GONE);
        } else {
            mHeaderTitle.setText(title);
        }
        mListView.setAdapter(new CheckableListDialogAdapter(getActivity(), mContents, checkedPosition));
        // Scrolls to bring the row at showPosition into view; for example, with 10 items and
        // showPosition 7, the list opens around row 7 rather than at the top.
        mListView.setSelection(showPosition);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        mListView.setSelection(position);
        if (mCheckableListDialogListener != null) {
            // The content is reported before the position, so a listener receives both for the
            // same tap in that order.
            mCheckableListDialogListener.returnContent(mContents[position]);
            mCheckableListDialogListener.returnPosition(position);
        }

        dismiss();
    }

    private static class CheckableListDialogAdapter extends ArrayAdapter<String> {

        private int mCheckedPosition;
        private LayoutInflater mLayoutInflater;

        public CheckableListDialogAdapter(Context context, String[] contents, int checkedPosition) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the adapter's default one.
            super(context, 0, contents);
            mCheckedPosition = checkedPosition;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so a non-null convertView is reused and only its text and
            // checkbox are refreshed.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.item_checkable_list_dialog, null, false);
            }
            String item = getItem(position);

            TextView textView = (TextView) view.findViewById(R.id.item_checkable_list_dialog_text_view);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkable_list_dialog_check_box);
            textView.setText(item);

            // Both branches are needed because a recycled row may still carry a ticked box from
            // another position. With checkedPosition 2, row 2 is ticked and rows 0, 1 and 3 are
            // cleared. A checkedPosition outside the list, such as -1, leaves every row unticked.
            if (mCheckedPosition == position) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            return view;
        }
    }

}
