/*
 * An ImageButton that toggles a mute state and forwards it to a CanMutePlayer, with the icon
 * showing the current state. The click listener is installed by the one-argument constructor
 * directly and by onFinishInflate for buttons created from layout XML. Clicks have no effect until
 * setMutePlayer supplies a target. deviceVolume reports the music stream level as a fraction; for
 * example, 5 of 15 gives about 0.33.
 */
package jp.co.dorvalio.ma.sdk.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class MuteButton extends ImageButton {

    private static final String TAG = MuteButton.class.getSimpleName();

    private boolean isMute;

    public MuteButton(Context context) {
        super(context);
        internalInit();
    }

    public MuteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML-inflated buttons take this path, because the two-argument constructor does not
        // install the listener.
        internalInit();
    }

    public interface CanMutePlayer {

        void mute();

        void unMute();

    }

    private CanMutePlayer canMutePlayer;

    /**
     * Records the target and state and updates the icon, without calling mute or unMute.
     */
    public void setMutePlayer(final CanMutePlayer canMutePlayer, final boolean isMute) {
        this.canMutePlayer = canMutePlayer;
        this.isMute = isMute;
        setBackground();
    }

    public void emitCallback() {
        emitCallback(isMute);
    }

    /**
     * Stores the state even without a target, but the player is called and the icon refreshed only
     * when one is set.
     */
    public void emitCallback(boolean isMute) {
        this.isMute = isMute;
        if (canMutePlayer != null) {
            if (isMute) {
                canMutePlayer.mute();
            } else {
                canMutePlayer.unMute();
            }
            setBackground();
        }
    }

    private void internalInit() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canMutePlayer != null) {
                    // The toggled value is stored before emitCallback reads it, so one click flips
                    // the player once.
                    isMute = !isMute;
                    emitCallback();
                    setBackground();
                }
            }
        });
    }

    private void setBackground() {
        if (isMute) {
            setImageResource(R.drawable.mute);
        } else {
            setImageResource(R.drawable.unmute);
        }
    }

    public static float deviceVolume(final Context context) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        float maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Float division gives a value from 0 to 1 relative to the stream's maximum.
        return currentVolume / maxVolume;
    }

}
