/*
 * An ImageButton that opens a fullscreen dialog for the video whenever it is clicked. Its Builder
 * inflates the fullscreen layout and wires a mute toggle, a close button, a container that opens
 * the current ad's click-through, and a replay button. build takes the player from the original
 * view and registers a state listener, then moves the player into the dialog's player view.
 * Closing by back key, the close button, an error or, when requested, completion unregisters the
 * listener and returns the player to the original view.
 */
package jp.co.dorvalio.ma.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAd;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsManager;
import jp.co.dorvalio.ma.sdk.sdk.util.IntentUtil;
import jp.co.dorvalio.ma.sdk.widget.player.VideoPlayer;

public class FullscreenButton extends ImageButton {

    private static final String TAG = FullscreenButton.class.getSimpleName();

    public FullscreenButton(Context context) {
        super(context);
    }

    public FullscreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each click builds a fresh dialog. build returns null when the original view has no player,
     * and the click then does nothing.
     */
    public void init(final Builder builder) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = builder.build(getContext());
                if (dialog != null) {
                    // build prepares the dialog and moves the player but does not display it; this
                    // call is what shows it.
                    dialog.show();
                }
            }
        });
        setDefaultImageResource();
    }

    private void setDefaultImageResource() {
        setBackgroundResource(android.R.color.transparent);
        setImageResource(R.drawable.fullscreen);
    }

    public static class Builder {

        private final VideoPlayerView origVideoPlayerView;

        private VideoPlayer videoPlayer;

        /**
         * Only sets the mute button's starting icon; setMutePlayer does not mute or unmute the
         * player.
         */
        private boolean isMute = true;

        /**
         * When true at build time, the replay button is shown, the player is set to its last frame
         * and autoplay is skipped.
         */
        private boolean isCompleted = false;

        private DACMASDKAdsManager adsManager;

        /**
         * When true, reaching playback completion closes the dialog.
         */
        private boolean didClose = false;

        public Builder(final VideoPlayerView videoPlayerView) {
            origVideoPlayerView = videoPlayerView;
        }

        public Builder isMute(boolean isMute) {
            this.isMute = isMute;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void adsManager(DACMASDKAdsManager adsManager) {
            this.adsManager = adsManager;
        }

        public interface Callback {
            void onShow();
            void onDismiss();
        }

        private Callback callback;

        public Builder callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder isCompleted(boolean isCompleted) {
            this.isCompleted = isCompleted;
            return this;
        }

        public Builder didClose(boolean didClose) {
            this.didClose = didClose;
            return this;
        }

        private Dialog dialog;

        private ViewGroup rootView;

        private VideoPlayerView videoPlayerView;

        private VideoPlayer.EventListener eventListener;

        private ReplayButton replayButton;

        /**
         * The order matters. The views must exist before the content is set and before
         * setIsCompleted can reach the replay button. dialogShow runs last, once the player view
         * exists to receive the player.
         */
        public Dialog build(final Context context) {
            videoPlayer = origVideoPlayerView.getVideoPlayer();
            if (videoPlayer == null) {
                return null;
            }

            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            prepareViews(context);

            dialog.setContentView(rootView);

            registerVideoPlayerEventListener();

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back key events are consumed and close the dialog without checking the key
                    // action.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogClose();
                        return true;
                    }
                    return false;
                }
            });

            setIsCompleted(isCompleted);
            dialogShow();
            return dialog;
        }

        private void registerVideoPlayerEventListener() {
            // The listener is registered at most once until dialogClose unregisters and clears it,
            // so repeated builds do not stack listeners.
            if (eventListener == null) {
                eventListener = new VideoPlayer.EventListener() {
                    @Override
                    public void changeState(VideoPlayer.VideoPlayerState state) {
                        switch (state) {
                            case STATE_ERROR:
                                dialogClose();
                                break;
                            case STATE_PLAYBACK_COMPLETED:
                                // The replay button is still made visible after closing, and the
                                // flag is kept for later builds.
                                if (didClose) {
                                    dialogClose();
                                }
                                setIsCompleted(true);
                                break;
                        }
                    }

                    @Override
                    public void changeVolumeState(boolean isMute) {
                    }
                };
                videoPlayer.registerEventListener(eventListener);
            }
        }

        private void prepareViews(final Context context) {
            // Inflated with no parent because the layout becomes the dialog's content view.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = (ViewGroup) inflater.inflate(R.layout.full_screen_video_activity, null);
            videoPlayerView = (VideoPlayerView) rootView.findViewById(R.id.video_player);

            MuteButton muteButton = (MuteButton) rootView.findViewById(R.id.volume);
            muteButton.setMutePlayer(new MuteButton.CanMutePlayer() {
                @Override
                public void mute() {
                    videoPlayer.mute();
                }

                @Override
                public void unMute() {
                    // Unmuting passes the device's music volume as a fraction; for example, 7 of
                    // 15 gives about 0.47.
                    videoPlayer.unMute(MuteButton.deviceVolume(context));
                }
            }, isMute);

            // close
            rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogClose();
                }
            });

            // link
            rootView.findViewById(R.id.video_player_container)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Nothing happens without an ads manager and a current ad, or when no
                            // browser intent can be built for the click-through.
                            if (adsManager != null && adsManager.getCurrentAd() != null) {
                                DACMASDKAd currentAd = adsManager.getCurrentAd();
                                Intent intent = IntentUtil.openBrowserIntent(currentAd.getClickThrough());
                                if (intent != null) {
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });

            // replay
            replayButton = (ReplayButton) rootView.findViewById(R.id.replay_button);
            replayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replay works only while stopped. It hides the button, rewinds to the start,
                    // plays, and resumes the ads manager.
                    if (!videoPlayer.isPlaying()) {
                        setIsCompleted(false);
                        videoPlayer.seekTo(0);
                        videoPlayer.play();
                        if (adsManager != null) {
                            adsManager.resume();
                        }
                    }
                }
            });
        }

        /**
         * The onShow callback fires before the player moves. The original view gives up the player
         * now, while the dialog's view receives it on a posted message.
         */
        private void dialogShow() {
            if (callback != null) {
                callback.onShow();
            }
            origVideoPlayerView.releaseVideoPlayer();

            if (isCompleted) {
                // Shows the final frame, so a finished video is not blank behind the replay
                // button.
                videoPlayer.setFrame(videoPlayer.getDuration());
            }

            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer == null || videoPlayerView == null) {
                        return;
                    }

                    videoPlayerView.init(videoPlayer);

                    // A finished video stays paused until replay is pressed.
                    if (!videoPlayer.isPlaying() && !isCompleted) {
                        videoPlayer.play();
                    }

                    // A second post runs after the attach message, so the layout pass sees the
                    // player's video size.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.requestLayout();
                            rootView.invalidate();
                        }
                    });
                }
            });
        }

        /**
         * Safe to call more than once for the listener and the dismiss, which are guarded. Each
         * call still re-attaches the player to the original view and fires onDismiss.
         */
        private void dialogClose() {
            if (eventListener != null && videoPlayer != null) {
                videoPlayer.unregisterEventListener(eventListener);
                eventListener = null;
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (origVideoPlayerView != null && videoPlayer != null) {
                origVideoPlayerView.init(videoPlayer);
            }

            if (callback != null) {
                callback.onDismiss();
            }
        }

        /**
         * Before prepareViews has run, replayButton is null and only the flag is stored.
         */
        private void setIsCompleted(boolean isCompleted) {
            this.isCompleted = isCompleted;
            if (replayButton != null) {
                if (isCompleted) {
                    replayButton.setVisibility(View.VISIBLE);
                } else {
                    replayButton.setVisibility(View.GONE);
                }
            }
        }

    }

}
