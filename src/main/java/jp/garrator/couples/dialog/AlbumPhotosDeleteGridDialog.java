/*
 * Full-width dialog that shows an album's photos in a selectable grid and deletes the selected
 * ones on the server. The album identity travels in the fragment arguments and is resolved through
 * Album.findByIdentity when the view is built. The delete tab starts disabled and is switched on
 * and off by the adapter's change callback as the selection changes. Tapping it opens a
 * non-cancelable confirmation; confirming sends the selected photo identities to
 * AlbumRequest.remove_photos, and success dismisses, notifies the DismissListener and shows a
 * toast. onDestroy resets the album's photo selection.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.PhotosEditAdapter;
import jp.garrator.couples.helper.ThemeColorHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.item.ThemeColorItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.request.AlbumRequest;
import jp.garrator.couples.util.CouplesError;

public class AlbumPhotosDeleteGridDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The identity is stored in the arguments bundle so it is still available if the fragment is
     * recreated.
     */
    public static AlbumPhotosDeleteGridDialog newInstance(long identity) {
        AlbumPhotosDeleteGridDialog adf = new AlbumPhotosDeleteGridDialog();
        Bundle args = new Bundle();
        args.putLong("album_identity", identity);
        adf.setArguments(args);
        return adf;
    }

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener listener;

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }


    private LinearLayout mDeleteButton;
    private TextView mDeleteText;
    private ImageView mDeleteIcon;
    private ThemeColorItem mThemeColor;

    private Album album;
    private ProgressBar progressBar;
    private PhotosEditAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Theme 0 lets DialogFragment choose its default theme, with no title bar.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style,theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.dialog_fragment_photo_delete_grid, null);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        mDeleteButton = (LinearLayout) view.findViewById(R.id.bottom_tab);
        mDeleteIcon = (ImageView) view.findViewById(R.id.photo_delete_image);
        mDeleteText = (TextView) view.findViewById(R.id.photo_delete_btn);

        // Start disabled with the grey invalid icon, because no photo is selected yet.
        mDeleteButton.setEnabled(false);
        mDeleteButton.setClickable(false);
        mDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
        mDeleteIcon.setImageResource(R.drawable.tab_photos_edit_delete_invalid);

        mDeleteButton.setOnClickListener(this);

        // テーマカラーを取得する
        mThemeColor = ThemeColorHelper.getTheme(getActivity());

        // This overrides the text colour set above: the theme's border colour and on-tap
        // background normally, or the fixed grey text on a red on-tap background under talk-only.
        if (!ThemeColorHelper.isThemeColorTalkOnly(getActivity())) {
            mDeleteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
            mDeleteButton.setBackgroundResource(mThemeColor.getColorOnTapResId());
        } else {
            mDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
            mDeleteButton.setBackgroundResource(ThemeColorItem.RED.getColorOnTapResId());
        }

        GridView gridView = (GridView) view.findViewById(R.id.dialog_grid_view);
        adapter = new PhotosEditAdapter(getActivity());
        adapter.setListener(new PhotosEditAdapter.ChangedListener() {
            @Override
            public void onChanged() {
                // Enabled and clickable track whether any photo is selected; with a selection the
                // text turns white and the active icon is shown, otherwise the colours from
                // onCreateView come back.
                mDeleteButton.setEnabled(adapter.isAnySelected());
                mDeleteButton.setClickable(adapter.isAnySelected());
                if (adapter.isAnySelected()) {
                    mDeleteText.setTextColor(getResources().getColor(R.color.white));
                    mDeleteIcon.setImageResource(R.drawable.tab_photos_edit_delete);
                } else {
                    if (!ThemeColorHelper.isThemeColorTalkOnly(getActivity())) {
                        mDeleteText.setTextColor(getResources().getColor(mThemeColor.getColorBorderResId()));
                    } else {
                        mDeleteText.setTextColor(getResources().getColor(R.color.couples_number202));
                    }
                    mDeleteIcon.setImageResource(R.drawable.tab_photos_edit_delete_invalid);
                }
            }
        });

        // The album is looked up by the identity saved in newInstance, and its photos fill the
        // grid adapter.
        long identity = getArguments().getLong("album_identity");
        album = Album.findByIdentity(identity);
        adapter.addAll(album.photos());
        gridView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_tab:
                // The confirmation takes a type id of 0 and cannot be cancelled by back or outside
                // taps, so the user must pick a button.
                TextAlertDialog textDialog = TextAlertDialog.newInstance(
                        getResources().getString(R.string.album_photos_delete_dialog_text),
                        getResources().getString(R.string.album_photos_delete_dialog_subtext),
                        0,
                        getResources().getString(R.string.album_photos_delete_dialog_positive_label),
                        getResources().getString(R.string.cancel_button_label));
                textDialog.setCancelable(false);
                textDialog.setListener(new TextAlertDialog.TextDialogListener() {
                    @Override
                    public void onTextPositiveButtonClicked(int type_id) {

                        // The selection is read when the user confirms, not when the tab was
                        // tapped, and only photo identities are sent.
                        List<Photo> deletePhotos = adapter.getSelected();
                        List<Long> photo_ids = new ArrayList<>();
                        for (Photo photo : deletePhotos) {
                            photo_ids.add(photo.getIdentity());
                        }

                        progressBar.setVisibility(View.VISIBLE);

                        AlbumRequest.getInstance(getActivity()).remove_photos(album.getIdentity(), photo_ids,
                                new RequestListener.SuccessListener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        progressBar.setVisibility(View.GONE);
                                        // Dismiss comes before the listener callback, so the
                                        // caller is notified after this dialog has been asked to
                                        // close.
                                        dismiss();
                                        if (listener != null) {
                                            listener.onDismiss();
                                        }
                                        ToastHelper.shortMessage(getActivity(), R.string.deleted);
                                    }
                                },
                                new RequestListener.FailureListener() {
                                    @Override
                                    public void onErrorResponse(CouplesError error) {
                                        // On failure only the progress bar is hidden; the dialog
                                        // and its selection stay for another try.
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });


                    }
                    @Override
                    public void onTextNegativeButtonClicked(int type_id) {

                    }
                });
                textDialog.show(getFragmentManager(), "text_alert_dialog");
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Multiplying by 1 keeps the full screen width, so a 1080-pixel-wide display gives a
        // 1080-pixel dialog.
        int width  = (int)(metrics.widthPixels*1D);
        lp.width = width;
        dialog.getWindow().setAttributes(lp);

    }

    @Override
    public void onDestroy() {
        // The null check covers destruction before onCreateView loaded the album.
        if (album != null) {
            album.setUnSelectPhotos();
        }
        super.onDestroy();
    }
}
