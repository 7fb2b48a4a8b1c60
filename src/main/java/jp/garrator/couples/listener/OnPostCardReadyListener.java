package jp.garrator.couples.listener;

/**
 * Post card been ready to display
 */
public interface OnPostCardReadyListener {

    /**
     * When post card ready
     */
    void onPostCardReady();
}
