/*
 * Once the video player reports it is prepared, resumes playback in the player of the interstitial
 * dialog it holds.
 */
package com.elvovia.oemad;

final class PauseCallback implements VideoPlayerView.PreparedListener {

    final InterstitialDialog interstitialDialog;

    PauseCallback(InterstitialDialog interstitialDialog) {
        this.interstitialDialog = interstitialDialog;
    }

    @Override
    public void onPrepared() {
        interstitialDialog.videoPlayer.resume();
    }
}
