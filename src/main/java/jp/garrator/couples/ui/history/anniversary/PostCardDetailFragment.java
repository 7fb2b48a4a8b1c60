/*
 * Shows a postcard bitmap in a zoomable PhotoView, with save and cancel buttons. The bitmap
 * arrives through the fragment's arguments and is set on the view once the views exist. Save
 * writes it to a path chosen by ImageHelper, and cancel finishes the host activity.
 */
package jp.garrator.couples.ui.history.anniversary;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.ui.BaseFragment;

import uk.co.senab.photoview.PhotoView;

public class PostCardDetailFragment extends BaseFragment {
    private PhotoView mPostCardView;
    private Bitmap mPostCardBitmap;

    private ImageButton mSaveButton;
    private ImageButton mCancelButton;

    /**
     * Stores the bitmap in the arguments, so the fragment reads it from there rather than from a
     * field.
     */
    public static PostCardDetailFragment newInstance(final Bitmap bitmap) {
        PostCardDetailFragment instance = new PostCardDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(PostCardDetailActivity.KEY_BITMAP, bitmap);
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // Tells the fragment manager this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_postcard_detail, container, false);
        mPostCardView = (PhotoView) root.findViewById(R.id.fragment_postcard_detail_image);

        mSaveButton = (ImageButton) root.findViewById(R.id.activity_image_preview_button_save);
        mCancelButton = (ImageButton) root.findViewById(R.id.activity_image_preview_button_cancel);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ImageHelper picks the path, and the title is derived from that path. A tap
                // before onActivityCreated would pass a null bitmap.
                String path = ImageHelper.getImagePath(getFragmentActivity());
                String title = ImageHelper.getImageName(path);
                ImageHelper.saveBitmapImage(getFragmentActivity(), mPostCardBitmap, path, title);
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole host activity, not only this fragment.
                getFragmentActivity().finish();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here, after onCreateView, because mPostCardView has to exist before the bitmap can
        // be set on it.
        mPostCardBitmap = (Bitmap) getArguments().getParcelable(PostCardDetailActivity.KEY_BITMAP);
        mPostCardView.setImageBitmap(mPostCardBitmap);
    }
}
