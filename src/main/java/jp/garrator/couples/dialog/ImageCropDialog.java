/*
 * Shows a bitmap from the arguments with cancel, crop and submit buttons, each of which only calls
 * the matching listener method. The crop button is hidden when ImageHelper.canEditImage returns
 * false. The handlers call the listener without a check, so it must be set before any button is
 * tapped. No handler dismisses the dialog.
 */
package jp.garrator.couples.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ImageHelper;

public class ImageCropDialog extends DialogFragment
{
	private static final String ARGS_BITMAP = "ARGS_BITMAP";

	public static interface ImageCropDialogListener {
		void onSubmit();
		void onCrop();
		void onCancel();
	}

	private ImageCropDialogListener mListener;

	public ImageCropDialog() {
		// Required empty public constructor
	}

	public static ImageCropDialog newInstance(Bitmap bitmap) {
		Bundle args = new Bundle();
		// The bitmap travels as a Parcelable in the arguments, so it can be read back after the
		// fragment is recreated.
		args.putParcelable(ARGS_BITMAP, bitmap);
		ImageCropDialog dialog = new ImageCropDialog();
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(ImageCropDialogListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Must come before setContentView, since a window rejects feature requests once content
		// has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_image_crop);
		Bitmap bitmap = getArguments().getParcelable(ARGS_BITMAP);
		ImageView imageView = (ImageView) dialog.findViewById(R.id.dialog_image_crop_image_view);
		// Draws this view in software instead of through a hardware layer.
		imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		imageView.setImageBitmap(bitmap);

		Button cancelButton = (Button)dialog.findViewById(R.id.dialog_image_crop_cancel_button);
		Button cropButton   = (Button)dialog.findViewById(R.id.dialog_image_crop_crop_button);
		Button submitButton = (Button)dialog.findViewById(R.id.dialog_image_crop_submit_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onCancel();
			}
		});

		if(ImageHelper.canEditImage(getActivity())) {
			cropButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mListener.onCrop();
				}
			});
		} else {
			// GONE removes the button from the layout, so it takes no space.
			cropButton.setVisibility(View.GONE);
		}

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onSubmit();
			}
		});
		return dialog;
	}
}
