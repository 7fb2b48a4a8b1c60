/*
 * Shows a title-less dialog with a grid of MediaImageFile items taken from the fragment arguments,
 * and reports the tapped position to a GridDialogListener. newInstance stores the array as a
 * Serializable. onCreateView reads it back and adds each element to the adapter in array order, so
 * a grid position equals the array index. A tap is passed on and closes the dialog only when a
 * listener is set; without one, the tap does nothing and the dialog stays open.
 */
package jp.garrator.couples.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.MediaImageGridDialogAdapter;
import jp.garrator.couples.model.MediaImageFile;

public class MediaImageGridDialog extends DialogFragment implements View.OnClickListener, AdapterView
        .OnItemClickListener {

    private static final String KEY_MEDIA_IMAGE_IDS = "key_media_image";


    public interface GridDialogListener {
        void onGridSelectItem(int position);
    }

    private GridDialogListener mGridDialogListener;

    public void setListener(GridDialogListener gridDialogListener) {
        this.mGridDialogListener = gridDialogListener;
    }

    public static MediaImageGridDialog newInstance(MediaImageFile[] mediaImageIds) {
        MediaImageGridDialog instance = new MediaImageGridDialog();

        Bundle args = new Bundle();
        args.putSerializable(KEY_MEDIA_IMAGE_IDS, mediaImageIds);
        instance.setArguments(args);

        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE with theme 0 lets DialogFragment pick its default theme for that style;
        // setStyle must run here, before the dialog is created.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_media_image_grid, null);

        GridView gridView = (GridView) view.findViewById(R.id.dialog_grid_view);

        //グリッドに表示する画像を引数から取得する。
        if (getArguments() != null && getArguments().getSerializable
                (KEY_MEDIA_IMAGE_IDS) !=
                null) {
            // Read as Object[] and each element cast separately, so the read does not depend on
            // the array's runtime type; an element of another type fails with ClassCastException.
            Object[] mediaImageIds = (Object[]) getArguments()
                    .getSerializable(KEY_MEDIA_IMAGE_IDS);
            // A missing or empty array leaves the grid without an adapter, so it shows no cells
            // but still gets the click listener.
            if (mediaImageIds != null && mediaImageIds.length != 0) {
                MediaImageGridDialogAdapter adapter = new MediaImageGridDialogAdapter(getActivity());

                MediaImageFile[] mediaImageFiles = new MediaImageFile[mediaImageIds.length];
                for (int i = 0; i < mediaImageIds.length; i++) {
                    mediaImageFiles[i] = (MediaImageFile) mediaImageIds[i];
                    adapter.add(mediaImageFiles[i]);
                }
                gridView.setAdapter(adapter);
            }
        }

        gridView.setOnItemClickListener(this);

        return view;
    }

    /**
     * Finds the dialog through the tag "icon_grid_dialog", so this works only when the dialog was
     * shown under that tag. It dismisses the dialog and then also removes the fragment in a
     * separate transaction.
     */
    @Override
    public void onClick(View v) {
        //ダイアログを閉じる
        MediaImageGridDialog f = (MediaImageGridDialog) getFragmentManager().findFragmentByTag
                ("icon_grid_dialog");
        f.dismiss();
        getFragmentManager().beginTransaction().remove(f).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position reported is the adapter index, which matches the index in the array passed
        // to newInstance.
        if (mGridDialogListener != null) {
            mGridDialogListener.onGridSelectItem(position);

            dismiss();
        }
    }
}
