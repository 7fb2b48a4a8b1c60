/*
 * Parses a Linear creative: media files, tracking events, video clicks and duration are gathered
 * from child elements, and unknown children are skipped. Duration is kept as the raw element text,
 * so callers must parse its time format themselves.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Linear extends VastElement {
    private static final String TAG = Linear.class.getSimpleName();

    private String duration;
    private List<Tracking> trackingEvents = new ArrayList<>();
    private VideoClicks videoClicks;
    private List<MediaFile> mediaFiles = new ArrayList<>();

    public Linear(VastPullParser parser) {
        super(parser);
    }

    @Override
    void parse() throws XmlPullParserException {
        log(TAG, "Start");
        // Each recognised child overwrites the previous value, so a second MediaFiles or
        // TrackingEvents element replaces the earlier list instead of extending it.
        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            String name = parser.getCurrentName();
            if ("MediaFiles".equals(name)) {
                mediaFiles = parser.generateElementList(MediaFile.class);
            } else if ("TrackingEvents".equals(name)) {
                trackingEvents = parser.generateElementList(Tracking.class);
            } else if ("VideoClicks".equals(name)) {
                videoClicks = parser.generateElement(VideoClicks.class);
            } else if ("Duration".equals(name)) {
                duration = parser.getNextText();
            } else {
                parser.skipUnknownElement(name);
            }
        }
    }

    /**
     * Starts as an empty list, so a Linear without TrackingEvents yields an empty list rather than
     * null.
     */
    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }

    public String getDuration() {
        return duration;
    }
}
