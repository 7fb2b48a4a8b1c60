/*
 * Mutable set of options for one ad request that AdsManagerImpl reads during playback: the tag
 * URL, display container, content progress provider and the view that receives click-through.
 * Tracking resend defaults to on, and the resend event setting is a single object whose event list
 * only grows.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.view.View;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdDisplayContainer;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsRequest;
import jp.co.dorvalio.ma.sdk.api.player.DACMASDKContentProgressProvider;

public class AdsRequestImpl implements DACMASDKAdsRequest {

    private String adTagUrl;
    private DACMASDKAdDisplayContainer adDisplayContainer;
    private DACMASDKContentProgressProvider contentProgressProvider;
    private View adVideoView;

    /**
     * One object for the whole life of the request. The setter adds to it instead of replacing it,
     * and AdsManagerImpl reads this same object.
     */
    private ResendTrackingEventSetting resendTrackingEventSetting = new ResendTrackingEventSetting();
    /**
     * Defaults to true, so AdsManagerImpl refreshes the tracking events when the ad ends unless
     * this is turned off.
     */
    private boolean isResend = true;

    @Override
    public DACMASDKAdDisplayContainer getAdDisplayContainer() {
        return this.adDisplayContainer;
    }

    @Override
    public String getAdTagUrl() {
        return adTagUrl;
    }

    @Override
    public DACMASDKContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }

    @Override
    public void setAdDisplayContainer(DACMASDKAdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    @Override
    public void setResendTrackingEvent(boolean isResend) {
        this.isResend = isResend;
    }

    @Override
    public boolean getResendTrackingEvent() {
        return isResend;
    }

    @Override
    public DACMASDKAdsRequest setResendTrackingEventSetting(String... events) {
        // Events are added on top of any added before, and the request is returned so calls can be
        // chained.
        this.resendTrackingEventSetting.addResendEvents(events);
        return this;
    }

    @Override
    public ResendTrackingEventSetting getResendTrackingEventSetting() {
        return this.resendTrackingEventSetting;
    }

    @Override
    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    @Override
    public void setContentProgressProvider(DACMASDKContentProgressProvider contentProgressProvider) {
        this.contentProgressProvider = contentProgressProvider;
    }

    @Override
    public void setAdVideoView(View view) {
        // AdsManagerImpl.start attaches the click-through listener to this view, so it should be
        // set before start is called.
        this.adVideoView = view;
    }

    @Override
    public View getAdVideoView() {
        return this.adVideoView;
    }
}
