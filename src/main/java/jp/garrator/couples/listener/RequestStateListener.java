package jp.garrator.couples.listener;

/**
 * RequestStateListener
 * <p/>
 * A listener of request state
 */
public interface RequestStateListener {

    /**
     * When request started
     */
    void onRequestStarted();

    /**
     * When request finished
     */
    void onRequestFinished();
}
