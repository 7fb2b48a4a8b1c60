/*
 * Mutable holder for the ad container view, the video player, the companion slots and an in-app
 * web view flag, all read back exactly as they were set. Only setPlayer rejects null, through
 * Preconditions.checkNotNull with a message; the other setters accept any value, including null.
 * The web view flag starts as false.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.view.ViewGroup;

import java.util.Collection;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdDisplayContainer;
import jp.co.dorvalio.ma.sdk.api.DACMASDKCompanionAdSlot;
import jp.co.dorvalio.ma.sdk.api.player.VideoAdPlayer;
import jp.co.dorvalio.ma.sdk.sdk.util.Preconditions;

public class AdDisplayContainerImpl implements DACMASDKAdDisplayContainer {
    private boolean isOpenAppWebView = false;
    /**
     * Null until setPlayer is called; AdsLoaderImpl reads it through getPlayer when it builds the
     * ads manager.
     */
    private VideoAdPlayer videoAdPlayer;
    private ViewGroup viewGroup;
    private Collection<DACMASDKCompanionAdSlot> companionAdSlots;

    @Override
    public ViewGroup getAdContainer() {
        return viewGroup;
    }

    @Override
    public Collection<DACMASDKCompanionAdSlot> getCompanionSlot() {
        return companionAdSlots;
    }

    @Override
    public VideoAdPlayer getPlayer() {
        return videoAdPlayer;
    }

    @Override
    public void setPlayer(VideoAdPlayer videoAdPlayer) {
        this.videoAdPlayer =
                Preconditions.checkNotNull(videoAdPlayer, "VideoAdPlayer is null");
    }

    @Override
    public void setAdContainer(ViewGroup adContainer) {
        this.viewGroup = adContainer;
    }

    @Override
    public void setCompanionSlots(Collection<DACMASDKCompanionAdSlot> companionSlots) {
        this.companionAdSlots = companionSlots;
    }

    @Override
    public void setOpenAppWebView(boolean isOpenAppWebView) {
        this.isOpenAppWebView = isOpenAppWebView;
    }

    @Override
    public boolean getOpenAppWebView() {
        return isOpenAppWebView;
    }
}
