/*
 * Lets the user pick a Mood from a grid and marks the mood that is currently selected. newInstance
 * stores the current mood id in the arguments. onCreateView loads the valid moods, appends the
 * invisible mood as the last cell, and gives the id to the adapter, which shows a mark on the cell
 * with the same identity. Tapping a cell passes its Mood to the listener, if one is set, and
 * closes the dialog; a click on the root outside the content also closes it. Both show methods of
 * this class first dismiss any instance already showing under the fixed tag.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.model.Mood;
import jp.garrator.couples.ui.BaseDialogFragment;

public class MoodSelectDialog extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "mood_select_dialog";
    private static final String SAVE_SELECTED_MOOD_ID = "SAVE_SELECTED_MOOD_ID";

    /**
     * 選択後のハンドリング用リスナーインタフェース
     */
    interface OnItemSelectListener {
        void onSelect(Mood mood);
    }

    /**
     * GridViewに対するアダプタ
     */
    private MoodListDialogAdapter mAdapter;

    /**
     * 選択アイテムのチェックをつけるため、現在のMoodIdを渡してダイアログ生成
     *
     * @param selectedMoodId 現在選択中のMoodId
     * @return ダイアログ
     */
    public static MoodSelectDialog newInstance(long selectedMoodId) {
        MoodSelectDialog dialog = new MoodSelectDialog();
        Bundle bundle = new Bundle();
        bundle.putLong(SAVE_SELECTED_MOOD_ID, selectedMoodId);
        dialog.setArguments(bundle);
        return dialog;
    }


    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }

    private OnItemSelectListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_mood_select, container, false);

        // A click on the root view reaches the default branch of onClick and closes the dialog.
        view.setOnClickListener(this);

        View dialog = view.findViewById(R.id.mood_dialog_content);
        // The content area gets the same listener so that clicks inside it are taken here and do
        // not fall through to the root; onClick ignores this id.
        dialog.setOnClickListener(this);

        GridView listView = (GridView) view.findViewById(R.id.mood_listview);
        listView.setOnItemClickListener(this);

        // アイテム表示の為のMoodの一覧を取得し、アダプタへ
        long selectedMoodId = getArguments().getLong(SAVE_SELECTED_MOOD_ID);
        List<Mood> moodList = Mood.findValidAll();
        // Appended after the list from findValidAll, so the invisible mood is always the last
        // cell. The returned list must allow add.
        moodList.add(Mood.createInvisibleMood());
        mAdapter = new MoodListDialogAdapter(getActivity(), moodList, selectedMoodId);
        listView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mood_dialog_content:
                // 選択画面領域をタッチした場合はなにもしない
                break;
            default:
                // ダイアログ自体をクリックした場合は閉じる
                dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight onto the adapter's list, so the last position gives the invisible
        // mood.
        Mood clickedMood = mAdapter.getItem(position);

        if (mListener != null) {
            mListener.onSelect(clickedMood);
        }
        dismiss();
    }

    /**
     * タグを無視して{@link #show(FragmentManager)}を呼ぶ。
     *
     * @deprecated {@link #show(FragmentManager)}を使うこと
     */
    @Deprecated
    @Override
    public final void show(FragmentManager manager, String tag) {
        // The tag passed in is dropped, and the dialog is shown under TAG.
        this.show(manager);
    }

    /**
     * 同じタグの表示中ダイアログを閉じてから、固定のタグで表示する。
     *
     * @param manager フラグメント管理クラス
     */
    public void show(FragmentManager manager) {
        // Dismissing the earlier instance first keeps at most one dialog with this tag on screen
        // when it is opened through these methods.
        deleteDialogFragment(manager);
        super.show(manager, TAG);
    }

    /**
     * フラグメントマネージャーに存在する同じタグの表示中ダイアログを閉じる
     *
     * @param fragmentManager フラグメントマネージャー
     */
    private static void deleteDialogFragment(FragmentManager fragmentManager) {
        // A found fragment is dismissed only if its dialog is currently showing; one that is added
        // but not showing is left as it is.
        MoodSelectDialog fragment = (MoodSelectDialog) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) return;
        Dialog dialog = fragment.getDialog();
        if (dialog != null && dialog.isShowing()) {
            fragment.dismiss();
        }
    }

    /**
     * GridView/Adapter
     */
    private static class MoodListDialogAdapter extends ArrayAdapter<Mood> {

        private long selectedMoodId;

        public MoodListDialogAdapter(Context context, List<Mood> list, long selectedMoodId) {
            super(context, 0, list);
            this.selectedMoodId = selectedMoodId;
        }

        /**
         * Kept in the row's tag so that a recycled row skips the findViewById lookups.
         */
        static class ViewHolder {
            ImageView icon;
            View selected;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_profile_mood_select, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.mood_icon);
                holder.selected = convertView.findViewById(R.id.mood_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Mood mood = getItem(position);
            // The invisible mood is loaded from a resource id and every other mood from its image
            // URL; Glide center-crops each one into the cell.
            if (mood.isInvisibleMood()) {
                Glide.with(getContext()).load(mood.getInvisibleMoodIconResId()).centerCrop().into(holder.icon);
            } else {
                Glide.with(getContext()).load(mood.getImageUrl()).centerCrop().into(holder.icon);
            }

            // Compared with the id from the arguments: with selected id 3, only the mood whose
            // identity is 3 shows the mark. INVISIBLE keeps the view's space, so marked and
            // unmarked cells keep the same layout.
            if (selectedMoodId == mood.getIdentity()) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

}
