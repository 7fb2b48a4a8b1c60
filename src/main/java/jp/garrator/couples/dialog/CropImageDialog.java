/*
 * Offers a list of installed apps that can handle the crop intent and starts the chosen one, with
 * the result delivered to a host fragment. newInstance stores the image uri and the request code
 * in the arguments. setFragment must supply the host fragment before the dialog is created,
 * because onCreateDialog uses it for the package manager, the adapter context and the result. Each
 * matching activity becomes a CropOption holding its app label, its icon and its own copy of the
 * prepared intent. Cancelling the dialog deletes the image at the uri through the content
 * resolver.
 */
package jp.garrator.couples.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.CropOptionAdapter;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.WindowHelper;
import jp.garrator.couples.model.CropOption;
import jp.garrator.couples.util.Constants;

public class CropImageDialog extends DialogFragment {

    private static final String KEY_URI = "uri";
    private static final String KEY_REQUEST = "request";

    private Uri mImageCaptureUri;
    private int mRequestCode;
    private Fragment mFragment;

    public static CropImageDialog newInstance(Uri imageCaptureUri, int request) {
        CropImageDialog dialog = new CropImageDialog();
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, imageCaptureUri);
        args.putInt(KEY_REQUEST, request);
        dialog.setArguments(args);
        return dialog;
    }

    public void setFragment(Fragment fragment) {
        this.mFragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 lets DialogFragment choose its default theme for that style.
        int DialogFragmentStyle = android.support.v4.app.DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        setStyle(DialogFragmentStyle, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().getParcelable(KEY_URI) != null) {
                mImageCaptureUri = getArguments().getParcelable(KEY_URI);
            }

            // Falls back to Constants.REQUEST_CROP_INVOKE when no request code was stored.
            mRequestCode = getArguments().getInt(KEY_REQUEST, Constants.REQUEST_CROP_INVOKE);
        }

        final ArrayList<CropOption> cropOptions = new ArrayList<>();

        Intent intent = ImageHelper.getCropIntent();

        // apps that can handle the crop intent
        List<ResolveInfo> list = mFragment.getActivity().getPackageManager().queryIntentActivities(intent, 0);

        int measuredWidth = WindowHelper.getDisplayWidth(mFragment.getActivity());
        ImageHelper.setCropIntent(intent, mImageCaptureUri, measuredWidth, mFragment.getActivity());

        for (ResolveInfo res : list) {
            final CropOption co = new CropOption();

            co.title = mFragment.getActivity().getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
            co.icon = mFragment.getActivity().getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
            // Each option gets its own copy, so setting the component on one does not change the
            // intent the others share. For example, two crop apps give two intents, each pinned to
            // one app's activity by package and class name.
            co.appIntent = new Intent(intent);
            co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            cropOptions.add(co);
        }

        CropOptionAdapter adapter = new CropOptionAdapter(mFragment.getActivity(), cropOptions);

        return new AlertDialog.Builder(mFragment.getActivity())
                .setTitle(R.string.crop_alert_dialog_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the host fragment so the result returns to it under
                        // mRequestCode; which can index cropOptions because the adapter was built
                        // from the same list.
                        mFragment.startActivityForResult(cropOptions.get(which).appIntent, mRequestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The uri stays unset when the arguments held none, and then there is
                        // nothing to delete.
                        if (mImageCaptureUri != null) {
                            mFragment.getActivity().getContentResolver().delete(mImageCaptureUri, null, null);
                        }
                    }
                })
                .create();
    }
}
