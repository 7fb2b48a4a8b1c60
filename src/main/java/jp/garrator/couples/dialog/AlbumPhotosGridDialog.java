/*
 * Dialog that shows an album's photos in a grid and reports which one the user taps. The album
 * identity comes from the fragment arguments, and its photos fill a PhotosGridDialogAdapter. A tap
 * passes the grid position to the GridDialogListener and closes the dialog.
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
import jp.garrator.couples.adapter.album.PhotosGridDialogAdapter;
import jp.garrator.couples.model.Album;

public class AlbumPhotosGridDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    public static AlbumPhotosGridDialog newInstance(long identity) {
        AlbumPhotosGridDialog adf = new AlbumPhotosGridDialog();
        Bundle args = new Bundle();
        args.putLong("album_identity", identity);
        adf.setArguments(args);
        return adf;
    }

    public interface GridDialogListener {
        void onGridSelectItemPosition(int position);
    }

    private GridDialogListener mGridDialogListener;

    public void setListener(AlbumPhotosGridDialog.GridDialogListener gridDialogListener) {
        mGridDialogListener = gridDialogListener;
    }

    private PhotosGridDialogAdapter adapter;

    private long album_id;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style,theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.dialog_fragment_media_image_grid, null);

        adapter = new PhotosGridDialogAdapter(getActivity());

        // The identity is read from the arguments set in newInstance and kept in album_id.
        album_id = getArguments().getLong("album_identity");

        Album album = Album.findByIdentity(album_id);

        adapter.addAll(album.photos());

        GridView gridView = (GridView)view.findViewById(R.id.dialog_grid_view);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        // Finds the dialog shown under the tag icon_grid_dialog, dismisses it, and then removes it
        // with a fragment transaction; if no fragment has that tag, the lookup returns null.
        AlbumPhotosGridDialog dialog =
                (AlbumPhotosGridDialog) getFragmentManager().findFragmentByTag("icon_grid_dialog");

        dialog.dismiss();
        getFragmentManager().beginTransaction().remove(dialog).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the index in the adapter, which follows the order of album.photos();
        // with no listener set, a tap neither reports nor dismisses.
        if (mGridDialogListener != null) {
            mGridDialogListener.onGridSelectItemPosition(position);
            dismiss();
        }
    }
}
