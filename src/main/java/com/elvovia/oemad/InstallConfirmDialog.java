/*
 * Shows an install prompt as a modal AlertDialog built from the ad's OsPrompt texts. hide() builds
 * the dialog and show() displays it, so calling show() before hide() does nothing. The install
 * button reports to the AdPresenter through onClick2, and cancel or the back key report through
 * onClose2, each with the AdView's current position. The Prompt view getters all return null.
 */
package com.elvovia.oemad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A click-to-install confirmation dialog.
 */
final class InstallConfirmDialog implements Prompt {

    /**
     * Used only to read getCurrentPosition when a button or the back key is used.
     */
    final AdView adView;

    final AdPresenter listener;

    @Nullable
    private Dialog dialog;

    @NonNull
    private final Context context;
    @NonNull
    private final SizedAd sizedAd;
    @NonNull
    private final FrameLayout containerLayout;
    @NonNull
    private final FrameLayout overlayLayout;
    @NonNull
    private final Ad.Config2.OsPrompt dialogInfo;

    InstallConfirmDialog(
        @NonNull Context context,
        @NonNull SizedAd sizedAd,
        AdView adView,
        @NonNull FrameLayout containerLayout,
        @NonNull FrameLayout overlayLayout,
        @NonNull AdPresenter listener,
        @NonNull Ad.Config2.OsPrompt dialogInfo) {
        this.context = context;
        this.sizedAd = sizedAd;
        this.adView = adView;
        this.containerLayout = containerLayout;
        this.overlayLayout = overlayLayout;
        this.listener = listener;
        this.dialogInfo = dialogInfo;
    }

    @Override
    public final FrameLayout getContainer() {
        return null;
    }

    @Override
    public final View getIconView() {
        return null;
    }

    @Override
    public final View getBodyView() {
        return null;
    }

    @Override
    public final View getActionView() {
        return null;
    }

    /** builds the dialog; show() displays it */
    @Override
    public final void hide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.dialogInfo.titleText);

        TextView descriptionView = new TextView(this.context);
        descriptionView.setText(this.dialogInfo.descriptionText);
        builder.setView(descriptionView);

        String installButtonText = this.dialogInfo.installButtonText;
        // The OsPrompt texts may be null. The button labels then fall back to fixed defaults,
        // while a null title or description is passed to the builder as it is.
        if (installButtonText == null) { installButtonText = "Install"; }
        builder.setPositiveButton(installButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The position is read at click time, not when the dialog was built.
                InstallConfirmDialog.this.listener.onClick2(adView.getCurrentPosition());
            }
        });

        String backButtonText = this.dialogInfo.backButtonText;
        if (backButtonText == null) { backButtonText = "Cancell"; }
        builder.setNegativeButton(backButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                InstallConfirmDialog.this.listener.onClose2(adView.getCurrentPosition());
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean res = false;
                // Back is handled here: the dialog is dismissed, onClose2 is reported, and
                // returning true consumes the key. Other keys return false and keep their default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    InstallConfirmDialog.this.listener.onClose2(adView.getCurrentPosition());
                    res = true;
                }
                return res;
            }
        });

        this.dialog = builder.create();
        // Taps outside the dialog do not close it, so only the buttons and the back key end it.
        this.dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public final void show() {
        if (this.dialog != null) {
            this.dialog.show();
        }
    }
}
