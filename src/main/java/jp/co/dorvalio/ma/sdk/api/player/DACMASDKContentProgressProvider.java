package jp.co.dorvalio.ma.sdk.api.player;

/**
 * Supplies current content playback progress as a DACMASDKVideoProgressUpdate.
 */
public interface DACMASDKContentProgressProvider {
    DACMASDKVideoProgressUpdate getContentProgress();
}
