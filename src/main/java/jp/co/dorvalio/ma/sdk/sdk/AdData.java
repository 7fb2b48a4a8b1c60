/*
 * Collects the parsed VAST documents for one ad and answers every ad query by handing the whole
 * list to VastUtil. Tracking events are built lazily from impressions, tracking entries and the
 * error URL into a TrackingEvents map keyed by event name, and that cached map is kept until
 * refreshTrackingEvents rebuilds it. A media file set with setBestMediaFile takes the place of the
 * first media file when width and height are reported.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAd;
import jp.co.dorvalio.ma.sdk.model.vast.Companion;
import jp.co.dorvalio.ma.sdk.model.vast.Impression;
import jp.co.dorvalio.ma.sdk.model.vast.MediaFile;
import jp.co.dorvalio.ma.sdk.model.vast.Tracking;
import jp.co.dorvalio.ma.sdk.model.vast.Vast;
import jp.co.dorvalio.ma.sdk.model.vast.VastUtil;
import jp.co.dorvalio.ma.sdk.model.vast.Wrapper;
import jp.co.dorvalio.ma.sdk.sdk.util.TrackingEventTransformer;

class AdData implements DACMASDKAd {
    private static final String TAG = AdData.class.getSimpleName();

    /**
     * Kept in the order added; every query runs over the full list, not just the last document.
     */
    private final List<Vast> vasts = new ArrayList<>();
    private final TrackingEvents trackingEvents = new TrackingEvents();

    /**
     * Null means getMediaFile falls back to the first media file in the list.
     */
    private MediaFile bestMediaFile = null;

    AdData() {
    }

    void addVast(Vast vast) {
        this.vasts.add(vast);
    }

    void setBestMediaFile(MediaFile mediaFile) {
        this.bestMediaFile = mediaFile;
    }

    Wrapper unresolvedWrapperAd() {
        return VastUtil.unresolvedWrapperAd(vasts);
    }

    List<String> getClickTrackingUrls() {
        return VastUtil.getClickTrackingUrls(vasts);
    }

    @Override
    public String getTitle() {
        return VastUtil.getAdTitle(vasts);
    }

    @Override
    public String getAdId() {
        return VastUtil.getAdId(vasts);
    }

    @Override
    public double getDuration() {
        return VastUtil.getDuration(vasts);
    }

    /**
     * Height of the ad's media file, or -1 if there is no media file.
     */
    @Override
    public int getHeight() {
        MediaFile asset = this.getMediaFile();
        return (asset != null) ? asset.getHeight() : -1;
    }

    /**
     * Width of the ad's media file, or -1 if there is no media file.
     */
    @Override
    public int getWidth() {
        MediaFile asset = this.getMediaFile();
        return (asset != null) ? asset.getWidth() : -1;
    }

    @Override
    public String getClickThrough() {
        return VastUtil.getClickThrough(vasts);
    }

    @Override
    public boolean isLinear() {
        return VastUtil.getLinear(vasts) != null;
    }

    @Override
    public List<Companion> getCompanions() {
        return VastUtil.getCompanions(vasts);
    }

    List<MediaFile> getMediaFiles() {
        return VastUtil.getMediaFiles(vasts);
    }

    TrackingEvents getTrackingEvents() {
        // Built on first use; if no source yields any event the map stays empty and is rebuilt on
        // each call.
        if (trackingEvents.isEmpty()) {
            prepareTrackingEvents();
        }
        return trackingEvents;
    }

    List<TrackingEvent> getTrackingEvents(String eventName) {
        if (trackingEvents.isEmpty()) {
            prepareTrackingEvents();
        }
        // Returns null, not an empty list, when no event has that name.
        return trackingEvents.get(eventName);
    }

    void refreshTrackingEvents() {
        // Needed after more documents are added, because the lazy build only runs while the cached
        // map is empty.
        prepareTrackingEvents();
    }

    private MediaFile getMediaFile() {
        List<MediaFile> mediafiles = VastUtil.getMediaFiles(vasts);
        // With no media files this returns null even when bestMediaFile is set, so getHeight and
        // getWidth then give -1.
        if (mediafiles.isEmpty())
            return null;

        return (bestMediaFile != null ? bestMediaFile : mediafiles.get(0));
    }

    private void prepareTrackingEvents() {
        // Cleared first so that a rebuild does not add each event a second time.
        trackingEvents.clear();

        List<Impression> impressions = VastUtil.getImpressions(vasts);
        if (impressions != null) {
            trackingEvents.putImpressions(impressions);
        }
        List<Tracking> trackings = VastUtil.getTrackings(vasts);
        if (trackings != null) {
            trackingEvents.putTrackings(trackings);
        }
        String errorUrl = VastUtil.getError(vasts);
        if (errorUrl != null) {
            // The error URL is stored as one event under the fixed key "Error".
            trackingEvents.put("Error", errorUrl);
        }
    }

    /*
     * Tracking events grouped by event name.
     */
    public static class TrackingEvents {
        /**
         * Each list keeps insertion order and allows duplicate URLs for the same event name.
         */
        private Map<String, List<TrackingEvent>> trackingEventMaps = new HashMap<>();

        private synchronized void put(TrackingEvent trackingEvent) {
            String eventKey = trackingEvent.getEventName();

            List<TrackingEvent> list = trackingEventMaps.get(eventKey);
            if (list == null) {
                // Lists are created only when their first event arrives, starting with capacity 1.
                list = new ArrayList<>(1);
                this.trackingEventMaps.put(eventKey, list);
            }
            list.add(trackingEvent);
        }

        synchronized void putTrackings(List<Tracking> trackings) {
            for (Tracking tracking : trackings) {
                this.put(TrackingEventTransformer.transform(tracking));
            }
        }

        synchronized void putImpressions(List<Impression> impressions) {
            for (Impression impression : impressions) {
                this.put(TrackingEventTransformer.transform(impression));
            }
        }

        synchronized void put(String eventName, String url) {
            TrackingEvent trackingEvent = new TrackingEvent(url, eventName);
            this.put(trackingEvent);
        }

        synchronized List<TrackingEvent> get(String eventKey) {
            return this.trackingEventMaps.get(eventKey);
        }

        synchronized void remove(String eventKey) {
            if (this.trackingEventMaps.containsKey(eventKey)) {
                this.trackingEventMaps.remove(eventKey);
            }
        }

        synchronized void clear() {
            this.trackingEventMaps.clear();
        }

        /**
         * Neither isEmpty nor getAll is synchronized, and getAll returns the backing map itself,
         * so changes made through it show up here directly.
         */
        boolean isEmpty() {
            return this.trackingEventMaps.isEmpty();
        }

        Map<String, List<TrackingEvent>> getAll() {
            return this.trackingEventMaps;
        }
    }

}
