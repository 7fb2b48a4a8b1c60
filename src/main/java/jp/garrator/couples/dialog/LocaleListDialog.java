/*
 * Shows a string array from the fragment arguments as a plain list inside an AlertDialog, scrolled
 * so that index 6 is the first row when the list has more than six rows. The caller creates the
 * dialog with newInstance and sets a click listener before the dialog is built. onCreateDialog
 * reads the array back, wraps it in the inner adapter and attaches the listener. Each click goes
 * to the caller's listener, and then the dialog closes itself.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.util.LogUtils;

/**
 * 【静的なリスト】
 *   - 国などのロケールをリストにしたもの。
 *     リストの途中からデフォルトでスクロールされている。
 */
public class LocaleListDialog extends ListDialog {
    // * リストの表示開始(初期状態からスクロールされた状態)。
    //    ※ 「国」リストの任意の「国」を指すインデックス。
    private static final int DEFAULT_POSITION = 6;
    private static final String KEY_INITIAL_POSITION = "position";

    private ListView mListView;

    // 選択したアイテムの「名前(又は単語)」を参照するためのリスナ
    private AdapterView.OnItemClickListener mListener;

    public void setListener(final AdapterView.OnItemClickListener listener) {
        // Wraps the caller's listener so the dialog is dismissed right after the caller has
        // handled the click. The field is read only in onCreateDialog, so setListener must be
        // called before that; a later call never reaches the list view.
        this.mListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);

                dismiss();
            }
        };
    }

    /**
     * The array is kept in the arguments under "contents" so it survives the fragment being
     * recreated; onCreateDialog reads it from there, not from a field.
     */
    public static LocaleListDialog newInstance(String[] contents) {
        LocaleListDialog instance = new LocaleListDialog();

        Bundle args = new Bundle();
        args.putStringArray("contents", contents);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContents = getArguments().getStringArray("contents");
        mListView = new ListView(getActivity());

        // 「アイテムの表示リスト」を、このダイアログへ適用する。
        mListView.setAdapter(new LocaleListDialogAdapter(getActivity(), mContents));
        // 「リスナ」を、このダイアログへ適用する。
        //     - リストを選択するとする際に呼び出される。
        mListView.setOnItemClickListener(mListener);

        // Guards against selecting a row past the end: with 5 items getCount is 5 and nothing is
        // scrolled; with 10 items row 6 becomes the first visible row.
        if (DEFAULT_POSITION < mListView.getCount()) {
            // リストの表示開始(初期状態からスクロールされた状態)。
            mListView.setSelection(DEFAULT_POSITION);

            LogUtils.LOGE("onCreateDialog", "count");
        }

        // 「Custom view」を指定する場合。
        //   ※ 「リスト」などを表示したい場合に指定するもの。
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mListView);
        return builder.create();
    }

    /** リストに表示するオリジナルのアダプター **/
    private class LocaleListDialogAdapter extends ArrayAdapter<String> {
        public LocaleListDialogAdapter(Context context, String[] contents) {
            // The layout id 0 is never inflated, because getView builds every row itself.
            super(context, 0, contents);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one; the row layout is inflated only
            // when convertView is null.
            if (convertView == null) {
                //唯一コンテントを置き換えながら共同で使う
                convertView = View.inflate(getContext(), R.layout.item_locale_list_dialog_adapter, null);
            }

            // リスト(値)を示す文字列の取得。
            // Contents(リスト文字列)
            String text = getItem(position);
            TextView tv = (TextView) convertView.findViewById(R.id.item_locale_list_dialog_adapter_text);
            tv.setText(text);

            return convertView;
        }
    }
}
