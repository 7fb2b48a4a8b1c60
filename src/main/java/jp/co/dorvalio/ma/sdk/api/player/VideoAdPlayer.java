/*
 * Contract for a player that loads an ad from a URL, controls its playback and reports progress.
 * Registered callbacks receive playback, fullscreen, volume, click, close and error events.
 */
package jp.co.dorvalio.ma.sdk.api.player;

public interface VideoAdPlayer {

    interface VideoAdPlayerCallback {
        void onClose();
        void onFullScreen();
        void onExitFullscreen();
        void onVolumeChanged(int percentage);
        void onPlay();
        void onResume();
        void onPause();
        void onPrepared();
        void onEnded();
        void onVideoClicked();
        void onError();
    }

    void playAd();
    void loadAd(String videoUrl);
    void stopAd();
    void pauseAd();
    void resumeAd();
    DACMASDKVideoProgressUpdate getAdProgress();
    void addCallback(VideoAdPlayerCallback callback);
    void removeCallback(VideoAdPlayerCallback callback);
}
