/*
 * Shows one image with three buttons, each forwarding to a listener set through setListener after
 * creation. The factories put a URL, a content URI and optional button labels into the arguments
 * bundle; a bitmap is first passed through ImageHelper.rotateImage with its URI. onCreateDialog
 * reads the arguments back. It loads a URL through Glide or sets a bitmap directly, and uses a
 * custom label wherever one was given instead of the string resource default.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.view.SquaredImageView;

/**
 * Square image preview with up to three buttons. The image comes either from a URL loaded with
 * Glide or from a bitmap kept in a field, which is not kept across recreation.
 */
public class ProfileImageAlertDialog extends DialogFragment
{
    /**
     * 画像表示ダイアログのリスナー.
     * キャンセルと、設定のボタン用コールバック.
     */
    public interface ProfileImageDialogListener {
        /**
         * For a bitmap dialog this receives the shown bitmap and its URI; a URL dialog passes null
         * for both.
         */
        void onImagePositiveButtonClicked(Bitmap bitmap, String uri);
        void onImageNeutralButtonClicked();
        void onImageNegativeButtonClicked();
    }

    /**
     * Set only through setListener and may stay null, in which case every button just dismisses.
     */
    private ProfileImageDialogListener mImageDialogListener;
    /**
     * Argument keys written by the factories and read back in onCreateDialog.
     */
    private static String KEY_POSITIVE_LABEL = "positive_label";
    private static String KEY_NEUTRAL_LABEL = "neutral_label";
    private static String KEY_NEGATIVE_LABEL = "negative_label";
    private static String KEY_BITMAP = "bitmap";
    private static String KEY_URI = "uri";
    private static String KEY_URL = "url";
    /**
     * Filled by the bitmap factories; for a URL-only dialog it stays null, so no bitmap callback
     * fires.
     */
    private Bitmap mBitmap;
    private String mUri;
    /**
     * Copied from the arguments when the dialog is built; when it is non-null, the positive button
     * calls back with null arguments.
     */
    private String mUrl;

    public void setListener(ProfileImageDialogListener imageDialogListener) {
        mImageDialogListener = imageDialogListener;
    }

    /**
     * Stores only the URL; the image is fetched by Glide when the dialog is built.
     */
    public static ProfileImageAlertDialog newInstance(String url){
        ProfileImageAlertDialog instance = new ProfileImageAlertDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_URL,url);
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * The bitmap goes on the field, leaving the bundle empty but non-null so other factories can
     * add keys to it.
     */
    public static ProfileImageAlertDialog newInstance(Bitmap bitmap) {
        ProfileImageAlertDialog instance = new ProfileImageAlertDialog();
        Bundle arguments = new Bundle();
        instance.mBitmap = bitmap;
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * Rotates the bitmap using the URI, then adds the URI to the bundle made by the single-bitmap
     * factory, which is why getArguments() is non-null here.
     */
    public static ProfileImageAlertDialog newInstance(Bitmap bitmap, String uri) {
        ProfileImageAlertDialog instance = newInstance(ImageHelper.rotateImage(bitmap,uri));
        instance.getArguments().putString(KEY_URI,uri);
        return instance;
    }

    /**
     * The new bundle replaces the arguments set by newInstance(rotatedBitmap); the bitmap is kept
     * in the field, not the bundle. A null label falls back to the resource default in onCreateDialog.
     */
    public static ProfileImageAlertDialog newInstance(Bitmap bitmap, String uri, String positive, String neutral, String negative) {
        Bitmap rotatedBitmap = ImageHelper.rotateImage(bitmap,uri);
        ProfileImageAlertDialog instance = newInstance(rotatedBitmap);
        Bundle arguments = new Bundle();
        instance.mBitmap = rotatedBitmap;
        arguments.putString(KEY_URI,uri);
        arguments.putString(KEY_POSITIVE_LABEL,positive);
        arguments.putString(KEY_NEUTRAL_LABEL,neutral);
        arguments.putString(KEY_NEGATIVE_LABEL,negative);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title area; 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The return value is discarded; the AlertDialog built below is what the fragment shows.
        super.onCreateDialog(savedInstanceState);
        // The squared view is the whole content; CENTER_CROP fills it for a bitmap, as Glide's
        // centerCrop does for a URL.
        SquaredImageView view = new SquaredImageView(getActivity());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Resource defaults, each replaced below by a non-null label from the arguments.
        String positive_label = getString(R.string.positive_profile_image_label);
        String neutral_label = getString(R.string.neutral_profile_image_label);
        String negative_label = getString(R.string.negative_image_label);

        if(getArguments() != null){
            // A URL starts an asynchronous Glide load that shows a placeholder color while loading
            // and a placeholder drawable on failure.
            if(getArguments().getString(KEY_URL) != null){
                mUrl = getArguments().getString(KEY_URL);
                Glide.with(getActivity())
                        .load(mUrl)
                        .placeholder(R.color.image_placeholder)
                        .error(R.drawable.image_placeholder)
                        .centerCrop()
                        .into(view);
            }

            // A bitmap from the field is shown directly, without going through Glide.
            if(mBitmap != null){
                view.setImageBitmap(mBitmap);
            }
            if(getArguments().getString(KEY_URI) != null){
                mUri = getArguments().getString(KEY_URI);
            }
            if(getArguments().getString(KEY_POSITIVE_LABEL) != null){
                positive_label =  getArguments().getString(KEY_POSITIVE_LABEL);
            }
            if(getArguments().getString(KEY_NEUTRAL_LABEL) != null){
                neutral_label = getArguments().getString(KEY_NEUTRAL_LABEL);
            }
            if(getArguments().getString(KEY_NEGATIVE_LABEL) != null){
                negative_label = getArguments().getString(KEY_NEGATIVE_LABEL);
            }
        }

        //ローカルアセッツの画像ならローカルから、WebImageならネットから画像を出す

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(positive_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Two separate checks: a URL dialog reports no image data, while a bitmap
                        // dialog reports the bitmap and its URI, which is null when made through
                        // the single-bitmap factory.
                        if(mUrl != null && mImageDialogListener != null){
                            mImageDialogListener.onImagePositiveButtonClicked(null, null);
                        }
                        if(mImageDialogListener != null && mBitmap != null){
                            mImageDialogListener.onImagePositiveButtonClicked(mBitmap, mUri);
                        }
                        // Dismisses whether or not a listener is set.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(neutral_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mImageDialogListener != null){
                            mImageDialogListener.onImageNeutralButtonClicked();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negative_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mImageDialogListener != null){
                            mImageDialogListener.onImageNegativeButtonClicked();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
