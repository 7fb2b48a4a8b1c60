/*
 * Drives playback of one ad. init picks a media file, loads it into the VideoAdPlayer, reports
 * LOADED and sets up companion ads, and start attaches the click-through listener and plays on the
 * main thread. Player callbacks built by generateVideoAdPlayerCallback share a playing or paused
 * state, send VAST tracking URLs through TrackingEventDelegate, and pass ad events and errors to
 * the single registered listeners on the main thread. While the ad plays, a progress task polls
 * the player once a second for progress-based tracking and stops after repeated failed polls.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.view.View;

import java.util.Collection;
import java.util.List;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAd;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdDisplayContainer;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdErrorEvent;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdEvent;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsManager;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsRequest;
import jp.co.dorvalio.ma.sdk.api.DACMASDKCompanionAdSlot;
import jp.co.dorvalio.ma.sdk.api.player.DACMASDKVideoProgressUpdate;
import jp.co.dorvalio.ma.sdk.api.player.VideoAdPlayer;
import jp.co.dorvalio.ma.sdk.model.vast.Companion;
import jp.co.dorvalio.ma.sdk.model.vast.MediaFile;
import jp.co.dorvalio.ma.sdk.sdk.util.AdDataHelper;
import jp.co.dorvalio.ma.sdk.sdk.util.MediaFileSelector;

class AdsManagerImpl implements DACMASDKAdsManager {

    private static final String TAG = AdsManagerImpl.class.getSimpleName();

    /**
     * Values of currentPlayerState; the paused/playing guards in the callbacks compare against
     * these to drop repeated notifications.
     */
    static final int STATE_PLAYING = 0;
    static final int STATE_PAUSED = 1;
    /**
     * Delay before the progress task polls again, used both after a successful poll and after a
     * failed one.
     */
    private static final int AD_PROGRESS_INTERVAL_TIME_MS = 1000;

    /**
     * Only read and written inside the synchronized start and finish methods, so at most one
     * progress polling loop is active.
     */
    boolean isRunningProgressTask = false;
    /**
     * Starts paused so that the first onPlay passes its guard and sends creativeView, start and
     * Impression.
     */
    int currentPlayerState = STATE_PAUSED;
    /**
     * Set when onPrepared already sent creativeView, and cleared by the next transition to playing
     * so that creativeView is sent once per playback.
     */
    boolean isCreativeViewSentOnPrepared = false;

    private final AdsRequestClient client;
    private final Dispatcher dispatcher;
    private final VideoAdPlayer videoAdPlayer;
    private final TrackingEventDelegate trackingEventDelegate;
    /**
     * Read once from the request here; a null or empty setting means no tracking event is ever
     * removed after sending.
     */
    private final DACMASDKAdsRequest.ResendTrackingEventSetting resendTrackingEventSetting;
    private final DACMASDKAdsRequest adsRequest;
    /**
     * Not final because setAdData can replace it after construction.
     */
    private AdData adData;
    /**
     * Only one listener of each kind is held, so adding a listener replaces the previous one.
     */
    private DACMASDKAdErrorEvent.AdErrorListener adErrorListener;
    private DACMASDKAdEvent.AdEventListener adEventListener;

    public AdsManagerImpl(AdsRequestClient client, Dispatcher dispatcher, AdData adData,
                          VideoAdPlayer videoAdPlayer, TrackingEventDelegate trackingEventDelegate,
                          DACMASDKAdsRequest adsRequest) {
        this.client = client;
        this.dispatcher = dispatcher;
        this.adsRequest = adsRequest;
        this.adData = adData;
        this.videoAdPlayer = videoAdPlayer;
        this.trackingEventDelegate = trackingEventDelegate;
        this.resendTrackingEventSetting = adsRequest.getResendTrackingEventSetting();
    }

    @Override
    public void addAdErrorListener(DACMASDKAdErrorEvent.AdErrorListener errorListener) {
        adErrorListener = errorListener;
    }

    @Override
    public void addAdEventListener(DACMASDKAdEvent.AdEventListener adEventListener) {
        this.adEventListener = adEventListener;
    }

    @Override
    public void removeAdErrorListener(DACMASDKAdErrorEvent.AdErrorListener errorListener) {
        // Clears the held listener whatever argument is passed.
        adErrorListener = null;
    }

    @Override
    public void removeAdEventListener(DACMASDKAdEvent.AdEventListener adEventListener) {
        this.adEventListener = null;
    }

    @Override
    public void destroy() {
        // not implement
    }

    @Override
    public DACMASDKAd getCurrentAd() {
        return adData;
    }

    @Override
    public void init() {
        // Chooses the file from the device context and the ad's media files; a null result is
        // reported as an error by the overload below.
        MediaFile bestMediaFile = MediaFileSelector.getBestMediaFile(client.getContext(), adData.getMediaFiles());
        init(bestMediaFile);
    }

    /**
     * Package-visible overload that takes an already chosen media file instead of choosing one.
     */
    void init(MediaFile bestMediaFile) {
        if (bestMediaFile == null) {
            // With no usable file the player is never loaded, no LOADED event is sent and
            // companions are not set up.
            sendAdError(DACMASDKAdError.AdErrorType.LOAD, DACMASDKAdError.AdErrorCode.VAST_ASSET_NOT_FOUND);
        } else {
            // Stored on the ad data before loading, so getCurrentAd reflects the file that is
            // actually played.
            adData.setBestMediaFile(bestMediaFile);
            videoAdPlayer.loadAd(bestMediaFile.getUrl());

            sendAdEvent(DACMASDKAdEvent.AdEventType.LOADED);

            // コンパニオンの指定があれば、表示する
            initCompanions(bestMediaFile);
        }
    }

    @Override
    public void pause() {
        videoAdPlayer.pauseAd();
    }

    @Override
    public void resume() {
        videoAdPlayer.resumeAd();
    }

    @Override
    public void start() {
        // Runs on the main thread because it touches the ad View and starts the player.
        dispatcher.performRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                setClickEvent();
                videoAdPlayer.playAd();
            }

            private void setClickEvent() {
                View view = adsRequest.getAdVideoView();
                // Gets a fresh callback from the same factory, so any callback method it calls
                // updates this manager's shared state and tracking.
                AdDataHelper adDataHelper = new AdDataHelper(generateVideoAdPlayerCallback(), adData);
                adDataHelper.setClickThroughClickListener(view);
            }
        });
    }

    private void sendAdEvent(DACMASDKAdEvent.AdEventType adEventType) {

        // Copied to a local variable so that the event still reaches the listener that was
        // registered when it was sent, even if that listener is removed before the runnable runs.
        final DACMASDKAdEvent.AdEventListener listener = adEventListener;
        if (listener != null) {
            final DACMASDKAdEvent adEvent = AdEventImpl.create(adData, adEventType);

            // 処理はUIスレッドで行う
            dispatcher.performRunnableOnMainThread(new Runnable() {
                @Override
                public void run() {

                    Logger.d(TAG, "send DACMASDKAdEvent:" + adEvent.getType());
                    listener.onAdEvent(adEvent);
                }
            });
        }
    }

    private void sendAdError(DACMASDKAdError.AdErrorType adErrorType, DACMASDKAdError.AdErrorCode adErrorCode) {

        // Nothing is built or posted when no error listener is set.
        if (adErrorListener != null) {
            final DACMASDKAdError adError = new DACMASDKAdError(adErrorType, adErrorCode);
            final AdErrorEventImpl adErrorEvent = new AdErrorEventImpl(adError);

            // 処理はUIスレッドで行う
            dispatcher.performRunnableOnMainThread(new Runnable() {
                @Override
                public void run() {

                    Logger.d(TAG, "send DACMASDKAdErrorEvent:" + adErrorEvent);
                    adErrorListener.onAdError(adErrorEvent);
                }
            });
        }
    }

    private void sendTrackingEvent(String event) {

        // Looks up the tracking URLs registered under this event name; a null or empty list sends
        // nothing.
        List<TrackingEvent> trackingEventList = this.adData.getTrackingEvents(event);

        if (trackingEventList != null && !trackingEventList.isEmpty()) {

            // The event is removed from the ad data before sending, but the list fetched above is
            // still sent. For example, with "pause" in the setting the first pause is tracked and
            // later pauses find no list until refreshTrackingEvents runs.
            if (isDeleteTrackingEvent(event)) {
                AdData.TrackingEvents trackingEvents = this.adData.getTrackingEvents();

                if (trackingEvents != null) {
                    trackingEvents.remove(event);
                }
            }

            this.trackingEventDelegate.send(trackingEventList, event);
        }
    }

    /**
     * True only when a non-null, non-empty setting reports the event type through isResendEvent.
     */
    private boolean isDeleteTrackingEvent(String eventType) {

        if (resendTrackingEventSetting == null || resendTrackingEventSetting.isEmpty()) {
            return false;
        }

        return resendTrackingEventSetting.isResendEvent(eventType);
    }

    void setAdData(AdData adData) {
        this.adData = adData;
    }

    /**
     * The player reports nothing to this manager, so nothing is tracked, until this registers a
     * callback.
     */
    void addCallbackToVideoAdPlayer() {
        videoAdPlayer.addCallback(generateVideoAdPlayerCallback());
    }

    AdProgressVideoTask createAdProgressVideoTask() {
        return new AdProgressVideoTask();
    }

    /**
     * Each callback returned here reads and writes the manager's fields rather than keeping its
     * own state.
     */
    VideoAdPlayer.VideoAdPlayerCallback generateVideoAdPlayerCallback() {
        return new VideoAdPlayer.VideoAdPlayerCallback() {
            @Override
            public void onPrepared() {
                Logger.d(TAG, "onPrepared");
                // creativeView sent here is not sent again by the first play that follows in
                // onPlay.
                sendTrackingEvent("creativeView");
                isCreativeViewSentOnPrepared = true;
            }

            @Override
            public void onPlay() {
                Logger.d(TAG, "onPlay");

                // The poller is started before the state guard, so a play while already playing
                // can restart polling after it gave up.
                mightRunProgressVideoTask();

                // A repeated play notification while already playing sends no tracking and no
                // STARTED event.
                if (currentPlayerState == STATE_PLAYING) {
                    return;
                }

                currentPlayerState = STATE_PLAYING;

                // プレーヤーのリソース読み込みが完了した後の初回再生時に送信される
                if (!isCreativeViewSentOnPrepared) {
                    sendTrackingEvent("creativeView");
                }
                isCreativeViewSentOnPrepared = false;
                sendTrackingEvent("start");
                sendTrackingEvent("Impression");
                sendAdEvent(DACMASDKAdEvent.AdEventType.STARTED);
            }

            @Override
            public void onResume() {
                Logger.d(TAG, "onResume");

                // Restarts polling if it stopped during the pause.
                mightRunProgressVideoTask();

                // Skipped when onPlay has already moved the state to playing, so no resume is
                // tracked in that case.
                if (currentPlayerState == STATE_PLAYING) {
                    return;
                }

                currentPlayerState = STATE_PLAYING;
                sendTrackingEvent("resume");
                sendAdEvent(DACMASDKAdEvent.AdEventType.RESUMED);
            }

            @Override
            public void onPause() {
                Logger.d(TAG, "onPause");
                // A repeated pause, or a pause after onEnded or onError, sends nothing.
                if (currentPlayerState == STATE_PAUSED) {
                    return;
                }

                currentPlayerState = STATE_PAUSED;
                sendTrackingEvent("pause");
                sendAdEvent(DACMASDKAdEvent.AdEventType.PAUSED);
            }

            @Override
            public void onEnded() {
                Logger.d(TAG, "onEnded");
                // Setting paused makes the progress task count failures and stop, and lets the
                // next onPlay count as a fresh start.
                currentPlayerState = STATE_PAUSED;
                sendTrackingEvent("complete");

                // 設定の ResendTrackingEvent が trueの場合は、tracking event をリフレッシュする
                if (adsRequest.getResendTrackingEvent()) {
                    adData.refreshTrackingEvents();
                }

                sendAdEvent(DACMASDKAdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            }

            @Override
            public void onVolumeChanged(int percentage) {
                Logger.d(TAG, "onVolumeChanged");

                // Only exactly 0 counts as mute; every other value sends unmute.
                if (percentage == 0) {
                    sendTrackingEvent("mute");
                } else {
                    sendTrackingEvent("unmute");
                }
            }

            @Override
            public void onFullScreen() {
                Logger.d(TAG, "onFullScreen");
                sendTrackingEvent("fullscreen");
            }

            @Override
            public void onExitFullscreen() {
                Logger.d(TAG, "onExitFullScreen");
                sendTrackingEvent("exitFullscreen");
            }

            @Override
            public void onClose() {
                Logger.d(TAG, "onClose");
                sendTrackingEvent("close");
            }

            @Override
            public void onVideoClicked() {
                Logger.d(TAG, "onVideoClicked");
                // Click URLs are sent directly rather than looked up by event name, so the resend
                // setting never removes them.
                trackingEventDelegate.send(adData.getClickTrackingUrls());
            }

            @Override
            public void onError() {
                Logger.d(TAG, "onError");

                // Paused, so the progress task stops and a later onPlay is treated as a new start.
                currentPlayerState = STATE_PAUSED;

                sendTrackingEvent("Error");

                sendAdError(DACMASDKAdError.AdErrorType.LOAD, DACMASDKAdError.AdErrorCode.VIDEO_PLAY_ERROR);
            }
        };
    }

    /**
     * Synchronized with finishProgressTask, so the check and the set happen together between
     * callback threads and the task.
     */
    private synchronized void mightRunProgressVideoTask() {

        if (!isRunningProgressTask) {
            isRunningProgressTask = true;
            dispatcher.performRunnable(createAdProgressVideoTask());
        }
    }

    private synchronized void finishProgressTask() {
        isRunningProgressTask = false;
    }

    /**
     * Returns without loading anything when there is no display container, no companion slots, or
     * no companions in the ad data.
     */
    private void initCompanions(MediaFile mediaFile) {

        DACMASDKAdDisplayContainer adDisplayContainer = adsRequest.getAdDisplayContainer();

        if (adDisplayContainer == null) {
            return;
        }

        Collection<DACMASDKCompanionAdSlot> companionAdSlots = adDisplayContainer.getCompanionSlot();

        if (companionAdSlots == null || companionAdSlots.isEmpty()) {
            return;
        }

        List<Companion> companions = adData.getCompanions();

        if (companions == null || companions.isEmpty()) {
            return;
        }

        // A new companion manager is created on each successful init.
        CompanionAdManager companionAdManager = new CompanionAdManager(client, dispatcher, adDisplayContainer,
                trackingEventDelegate, companions);

        companionAdManager.setAndLoadImage(mediaFile);
    }

    class AdProgressVideoTask implements Runnable {

        /**
         * With the 1000 ms interval, six consecutive failed polls means polling stops after about
         * six seconds.
         */
        private static final int MAX_FAIL_VIDEO_TASK_COUNT = 6; // 1秒間隔で、6回(6秒)ダメだったらあきらめる
        /**
         * Counts consecutive failures only, because every valid poll resets it to zero.
         */
        int failVideoTaskCount = 0;

        public AdProgressVideoTask() {
        }

        @Override
        public void run() {

            // Each early exit clears the running flag so that the next play or resume can start
            // polling again.
            if (videoAdPlayer == null) {
                finishProgressTask();
                return;
            }

            DACMASDKVideoProgressUpdate videoProgressUpdate = videoAdPlayer.getAdProgress();

            if (videoProgressUpdate == null) {
                finishProgressTask();
                return;
            }

            // A valid update while paused counts as a failure. After a pause the loop keeps
            // polling and ends about six seconds later unless playback resumes first.
            if (videoProgressUpdate.isValid() && currentPlayerState == STATE_PLAYING) {
                // The task receives the whole current tracking event set together with this
                // progress snapshot.
                Runnable trackingEventTask = new TrackingEventTask(adData.getTrackingEvents(),
                        videoProgressUpdate, trackingEventDelegate);
                dispatcher.performRunnable(trackingEventTask);

                // 成功したので、カウントをリセット
                failVideoTaskCount = 0;

                // 再実行
                dispatcher.performRunnableDelayed(this, AD_PROGRESS_INTERVAL_TIME_MS);
            } else {

                // 失敗したので、カウントを進める
                failVideoTaskCount++;

                // 指定回失敗したら実行をキャンセルする
                if (MAX_FAIL_VIDEO_TASK_COUNT <= failVideoTaskCount) {
                    finishProgressTask();
                } else {
                    dispatcher.performRunnableDelayed(this, AD_PROGRESS_INTERVAL_TIME_MS);
                }
            }
        }
    }
}
