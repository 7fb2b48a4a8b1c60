/*
 * Supplies the current ad playback position as a DACMASDKVideoProgressUpdate snapshot.
 */
package jp.co.dorvalio.ma.sdk.api.player;

public interface DACMASDKAdProgressProvider {
    DACMASDKVideoProgressUpdate getAdProgress();
}
