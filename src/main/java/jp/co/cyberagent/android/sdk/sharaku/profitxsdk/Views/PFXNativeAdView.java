/*
 * Native ad view that fetches one ad for its tag ID through the shared PFXAdSpot. It binds that ad
 * into its children with PFXNativeListItem_AdView, sends the impression, then schedules the next
 * load using the refresh interval from the ad. load hops to the UI thread. The timer task stops
 * the timer before calling load, so each cycle creates a new one-shot timer. The tag ID comes from
 * the constructor or from the profitx_tagid XML attribute, and the attribute wins when it is
 * non-empty.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.text.MessageFormat;
import java.util.TimerTask;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAdSpot;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeListItem_AdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXViewUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

public class PFXNativeAdView extends PFXAdView {
    PFXAd mCurrentAd;

    /**
     * Creation from code, with no attributes, so mAttrs is null and the tag ID given here is used.
     */
    public PFXNativeAdView(Activity activity, String tagId) {
        this(activity, tagId, null);
    }

    /**
     * XML inflation passes a null tag ID, so it must come from the profitx_tagid attribute.
     */
    public PFXNativeAdView(Context context, AttributeSet attributeSet) {
        this(context, null, attributeSet);
    }

    private PFXNativeAdView(Context context, String tagId, AttributeSet attrs) {
        super(context, attrs);

        mTagId = tagId;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A drawable state change while the window has focus resumes a paused view, which restarts
        // rotation.
        if (mIsPaused && hasWindowFocus()) {
            resume();
        }
        invalidate();
    }

    private static final String PROFITX_TAGID = "profitx_tagid";

    public void load() {
        // Lets load be called from any thread, including the refresh timer's thread.
        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadOnUiThread();
            }
        });
    }

    void loadOnUiThread() {
        // A paused view ignores every load, timer-driven ones included.
        if (mIsPaused == true) {
            return;
        }

        // Checked on each load, so the attribute value overrides the tag ID from the constructor.
        if (mAttrs != null) {
            String tagIdCheck = mAttrs.get(PFXNativeAdView.PROFITX_TAGID);
            if (TextUtils.isEmpty(tagIdCheck) == false) {
                mTagId = tagIdCheck;
            }
        }

        if (TextUtils.isEmpty(mTagId)) {
            if (mListener != null) {
                // The placeholder is filled with an empty string, so the message does not show the
                // rejected ID.
                String errorMessage = MessageFormat.format("tagIdが不正です。（tagId={0}）", "");
                mListener.onFailedToLoad(errorMessage);
            }
        } else {
            PFXAdSpot.sharedSpot(mContext, mTagId).fetchAd(new PFXNativeManager.PFXFetchAdListener() {
                @Override
                public void onResponse(final PFXAd info) {
                    if (info == null) {
                        String errorMessage = MessageFormat.format("広告取得処理は正常に終了しましたが、取得した広告はありません。", "");
                        if (mListener != null) {
                            mListener.onFailedToLoad(errorMessage);
                        }
                    } else {
                        // A non-positive interval, for example -5, becomes 0, which
                        // startRefreshTimer treats as no refresh, so rotation stops after this ad.
                        if (info.getRefreshInterval() > 0) {
                            mRefreshInterval = info.getRefreshInterval();
                        } else {
                            mRefreshInterval = 0;
                        }

                        // 広告取得に成功
                        mCurrentAd = info;

                        // Set before binding, so the service-name fallback in loadInfo can use
                        // this message.
                        info.setDefaultSponsoredByMessage(getDefaultSponsoredByMessage());

                        if (mListener != null) {
                            mListener.onLoad(info);
                        }

                        // 子ビューに広告情報を設定
                        PFXViewUtil.handleViews(PFXNativeAdView.this, new PFXViewUtil.PFXViewHandle() {
                            @Override
                            public void handle(View view) {
                                PFXNativeListItem_AdView.loadInfo(mContext, info, view);
                            }
                        });

                        // インプレッションの計測 広告ロードの終了と同時に送信
                        info.sendImpression(mContext);

                        // 広告更新タイマーを設定
                        setAdRotation();
                    }
                }

                @Override
                public void onErrorResponse(String message) {
                    // On failure no timer is set, so refreshing stops until load or resume is
                    // called again.
                    if (mListener != null) {
                        mListener.onFailedToLoad(message);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        // 親のpauseメソッドを呼ぶ
        super.pause();
    }

    @Override
    public void resume() {
        // 親のresumeメソッドを呼ぶ
        super.resume();
    }

    @Override
    void setAdRotation() {
        // The task clears the timer first so that startRefreshTimer's null check lets the next
        // load schedule a new one.
        startRefreshTimer(new TimerTask() {
            @Override
            public void run() {
                stopRefreshTimer();
                load();
            }
        }, mRefreshInterval);
    }
}
