// Stand-in for the Vungle Publisher SDK's AdConfig, which can't be had here.
package com.vungle.publisher;

public class AdConfig {
    private boolean mSoundEnabled = true;

    public void setSoundEnabled(boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }
}
