/*
 * Moves one VideoPlayer between an inline view and a second view shown in a fullscreen dialog. The
 * player is taken from the source view when the builder is constructed. build must run before show
 * or dismiss, because it creates the dialog and returns null when the source had no player.
 * Showing releases the player from the source and attaches it to the destination on a later
 * message. Closing, either by dismiss or by the back key, does the reverse, and the optional
 * callback fires once the player has moved.
 */
package jp.co.dorvalio.ma.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;

import jp.co.dorvalio.ma.sdk.widget.player.VideoPlayer;

public class FullscreenBuilder {

    private static final String TAG = FullscreenBuilder.class.getSimpleName();

    private final VideoPlayerView srcVideoPlayerView;

    private final VideoPlayerView destVideoPlayerView;

    private final VideoPlayer videoPlayer;

    private final ViewGroup rootView;

    private Dialog dialog;

    public interface FullscreenDialog {

        void show();

        void dismiss();

    }

    public interface Callback {

        void onShow();

        void onDismiss();

    }

    private Callback callback;

    public FullscreenBuilder
            (final VideoPlayerView srcVideoPlayerView
                    , final VideoPlayerView destVideoPlayerView
                    , final ViewGroup rootView) {
        this.srcVideoPlayerView = srcVideoPlayerView;
        this.destVideoPlayerView = destVideoPlayerView;
        // Captured once, so a player attached to the source view after construction is not seen by
        // this builder.
        videoPlayer = srcVideoPlayerView.getVideoPlayer();
        this.rootView = rootView;
    }

    public FullscreenBuilder callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private void showDialog() {
        if (dialog != null) {
            dialog.show();
        }

        srcVideoPlayerView.releaseVideoPlayer();
        // Posting defers attaching until a later message on the root view's queue, after the
        // dialog has been asked to show.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                destVideoPlayerView.init(videoPlayer);
                if (callback != null) {
                    callback.onShow();
                }
            }
        });
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }

        destVideoPlayerView.releaseVideoPlayer();
        rootView.post(new Runnable() {
            @Override
            public void run() {
                srcVideoPlayerView.init(videoPlayer);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
    }

    private void initDialog(Context context) {
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(rootView);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press closes once. Returning true
                // consumes it, so the dialog's own back handling does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    closeDialog();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Each call creates a new Dialog and replaces the previous one held in the field.
     */
    public FullscreenDialog build(Context context) {
        if (videoPlayer == null) {
            return null;
        }
        initDialog(context);
        return new FullscreenDialog() {
            @Override
            public void show() {
                showDialog();
            }

            @Override
            public void dismiss() {
                closeDialog();
            }
        };
    }

}
