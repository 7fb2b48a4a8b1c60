/*
 * Shows a square, center-cropped image in an alert with a positive and a negative button. The
 * image comes either from a URL in the arguments, loaded with Glide, or from a bitmap held in a
 * field, and the URI and button labels also come from the arguments. onCreateDialog reads all of
 * these, falling back to string resources for the labels. The buttons report to a listener set
 * through setListener, and the positive callback gets the bitmap and URI only when both are
 * present.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.view.SquaredImageView;

public class ImageAlertDialog extends DialogFragment {
    /**
     * Argument keys; a key that is absent or maps to null leaves the matching default in place.
     */
    private static String KEY_POSITIVE_LABEL = "positive_label";
    private static String KEY_NEGATIVE_LABEL = "negative_label";
    private static String KEY_BITMAP = "bitmap";
    private static String KEY_URI    = "uri";
    private static String KEY_URL    = "url";
    /**
     * Set only by the Bitmap factories and kept outside the arguments, so it exists only on the
     * instance those factories return.
     */
    private Bitmap mBitmap;
    private String mUri;
    private String mUrl;

    public static interface ImageDialogListener {
        void onImagePositiveButtonClicked(Bitmap bitmap, String uri);
        void onImageNegativeButtonClicked();
    }

    private ImageDialogListener mImageDialogListener;

    public void setListener(ImageDialogListener listener) {
        mImageDialogListener = listener;
    }

    /**
     * URL only: there is no URI or bitmap, so the positive button reports (null, null).
     */
    public static ImageAlertDialog newInstance(String url) {
        ImageAlertDialog dialog = new ImageAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static ImageAlertDialog newInstance(String url, String positive) {
        ImageAlertDialog dialog = new ImageAlertDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_POSITIVE_LABEL, positive);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The arguments are an empty bundle here so that the other bitmap factories can add to them
     * through getArguments.
     */
    public static ImageAlertDialog newInstance(Bitmap bitmap) {
        ImageAlertDialog dialog = new ImageAlertDialog();
        Bundle bundle = new Bundle();
        dialog.mBitmap = bitmap;
        dialog.setArguments(bundle);
        return dialog;
    }

    public static ImageAlertDialog newInstance(Bitmap bitmap, String uri) {
        // ImageHelper.rotateImage receives the bitmap together with its URI, and the dialog keeps
        // the rotated result.
        Bitmap rotatedBitmap = ImageHelper.rotateImage(bitmap, uri);
        ImageAlertDialog dialog = newInstance(rotatedBitmap);
        dialog.getArguments().putString(KEY_URI, uri);
        return dialog;
    }

    /**
     * Builds an instance through newInstance(rotatedBitmap), then replaces its arguments with a
     * new bundle holding the uri and both labels; the bitmap stays in the field.
     */
    public static ImageAlertDialog newInstance(Bitmap bitmap, String uri, String positive, String negative) {
        Bitmap rotatedBitmap = ImageHelper.rotateImage(bitmap, uri);
        ImageAlertDialog dialog = newInstance(rotatedBitmap);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URI, uri);
        bundle.putString(KEY_POSITIVE_LABEL, positive);
        bundle.putString(KEY_NEGATIVE_LABEL, negative);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title area, so only the image and the buttons show.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The return value is discarded; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);
        SquaredImageView img = new SquaredImageView(getActivity());
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Default labels, replaced below by any non-null label in the arguments.
        String positive_label = getString(R.string.positive_image_label);
        String negative_label = getString(R.string.negative_image_label);

        if (getArguments() != null) {
            if (getArguments().getString(KEY_URL) != null) {
                mUrl = getArguments().getString(KEY_URL);
                Glide.with(getActivity())
                        .load(mUrl)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(img);
            }
            // Applied only inside the arguments block; every factory sets arguments, so a bitmap
            // from a factory is shown.
            if (mBitmap != null) {
                img.setImageBitmap(mBitmap);
            }
            if (getArguments().getString(KEY_URI) != null) {
                mUri = getArguments().getString(KEY_URI);
            }
            if (getArguments().getString(KEY_POSITIVE_LABEL) != null) {
                positive_label = getArguments().getString(KEY_POSITIVE_LABEL);
            }
            if (getArguments().getString(KEY_NEGATIVE_LABEL) != null) {
                negative_label = getArguments().getString(KEY_NEGATIVE_LABEL);
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setView(img)
                .setPositiveButton(positive_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mImageDialogListener != null) {
                            // Both are needed: an empty or null URI, or a missing bitmap, sends
                            // (null, null). For a dialog built from a URL, mUri stays null, so
                            // this branch is taken.
                            if (TextUtils.isEmpty(mUri) || mBitmap == null) {
                                mImageDialogListener.onImagePositiveButtonClicked(null, null);
                            } else {
                                mImageDialogListener.onImagePositiveButtonClicked(mBitmap, mUri);
                            }
                        }
                        // Dismisses whether or not a listener is set.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negative_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mImageDialogListener != null) {
                            mImageDialogListener.onImageNegativeButtonClicked();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }


}
