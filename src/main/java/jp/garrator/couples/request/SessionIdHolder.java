/*
 * Caches the session id read from the stored Myself in one shared holder. When no id is cached,
 * getInstance and getSessionId reload it from Myself.find().
 */
package jp.garrator.couples.request;

import jp.garrator.couples.model.Myself;

/**
 * セッションIDを管理するクラス
 */
public class SessionIdHolder {

    private String mSessionId;

    private static SessionIdHolder sInstance;

    public static SessionIdHolder getInstance() {
        if (sInstance == null) {
            sInstance = new SessionIdHolder();
        }

        // Runs on every call, so after clearSessionId the next getInstance rereads the stored
        // session.
        if (!sInstance.hasSessionId()) {
            sInstance.refreshSessionId();
        }

        return sInstance;
    }

    private SessionIdHolder() {
        refreshSessionId();
    }

    /**
     * If no Myself is stored, the previous value is kept rather than cleared.
     */
    public void refreshSessionId() {
        Myself me = Myself.find();
        if (me != null) {
            mSessionId = me.getSessionId();
        }
    }


    public String getSessionId() {
        if (mSessionId == null) {
            Myself me = Myself.find();
            if (me != null) {
                mSessionId = me.getSessionId();
            }

        }
        return mSessionId;
    }

    public boolean hasSessionId() {
        return mSessionId != null;
    }

    public void clearSessionId() {
        mSessionId = null;
    }
}
