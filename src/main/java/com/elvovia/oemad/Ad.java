/*
 * Holds the parsed state of one ad and its optional per-format display configuration, built by
 * plain field assignment since no constructor of Ad takes arguments. Each nested enum turns an
 * integer code read from JSON into a constant through its fromCode, and throws JSONException for
 * any unknown code, so a bad code fails the same way as malformed JSON. Config2 groups one
 * optional config object per ad format, and Vast2 carries tracking and payment data. isReady reads
 * the movie, both images and the shared resource maps of four Config2 sections to decide whether
 * every asset of the ad has finished loading.
 */
package com.elvovia.oemad;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Fields are package-private and mostly mutable, so the ad is filled in step by step and then
 * queried through isReady; deletedByCachedAdOperation is the only field with an explicit initial
 * value.
 */
final class Ad {

    /**
     * One tracking beacon: the event that triggers it, a time offset in milliseconds and the URL
     * to request. It has no constructor, so timeInMs is 0 and the other fields are null until they
     * are assigned.
     */
    static final class ExtraTrackingBeacon {
        ExtraTrackingEventType extraTrackingEventType;
        int timeInMs;
        String url;

        @Override
        public String toString() {
            // Debug text only; a null event type or url is printed as the word null, and url is
            // wrapped in single quotes.
            return "ExtraTrackingBeacon{" +
                    "extraTrackingEventType=" + extraTrackingEventType +
                    ", timeInMs=" + timeInMs +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Unlike every other enum here, this three-valued setting has no fromCode, so nothing in this
     * file maps a JSON code onto it; UNSPECIFIED keeps the absence of a value apart from ENABLED
     * and DISABLED.
     */
    enum TriState {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }

    /**
     * Container for all format-specific settings of an ad; each top-level field is nullable, so
     * any subset of formats may be configured at once.
     */
    final static class Config2 {
        /**
         * Screen corner for an overlay element; NONE means the element has no position.
         */
        enum Position {
            NONE,
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT;
            /**
             * Codes run from 0 to 4 in declaration order; for example code 3 gives BOTTOM_LEFT,
             * while 5 or -1 throws JSONException.
             */
            public static Position fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return NONE;
                    case 1:
                        return TOP_LEFT;
                    case 2:
                        return TOP_RIGHT;
                    case 3:
                        return BOTTOM_LEFT;
                    case 4:
                        return BOTTOM_RIGHT;
                    default:
                        throw new JSONException("unsupported Position: " + code);
                }
            }
            /**
             * Inverse of fromCode, so fromCode(p.toCode()) returns p for each constant. The
             * default branch is merged with NONE so the method compiles with a return on every
             * path, and it yields 0.
             */
            public int toCode() {
                switch (this) {
                    case TOP_LEFT:
                        return 1;
                    case TOP_RIGHT:
                        return 2;
                    case BOTTOM_LEFT:
                        return 3;
                    case BOTTOM_RIGHT:
                        return 4;
                    case NONE:
                    default:
                        return 0;
                }
            }
        }
        /**
         * Chooses which of the three prompt objects in PostMovieConfig is meant to be shown after
         * the movie.
         */
        enum PostMovieType {
            OS_PROMPT,
            HTML_PROMPT,
            LAST_FRAME;
            /**
             * Codes start at 1, so 0 is rejected here, unlike Position and ClickType where 0 means
             * NONE.
             */
            public static PostMovieType fromCode(int code) throws JSONException {
                switch (code) {
                    case 1:
                        return OS_PROMPT;
                    case 2:
                        return HTML_PROMPT;
                    case 3:
                        return LAST_FRAME;
                    default:
                        throw new JSONException("unsupported PostMovieType: " + code);
                }
            }
        }
        /**
         * What a tap on the movie does outside fullscreen.
         */
        enum ClickType {
            NONE,
            PAUSE_RESUME,
            REDIRECT,
            PLAY_IN_FULLSCREEN,
            TOGGLE_SOUND;
            /**
             * Codes 0 to 4 follow declaration order; code 2 gives REDIRECT.
             */
            public static ClickType fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return NONE;
                    case 1:
                        return PAUSE_RESUME;
                    case 2:
                        return REDIRECT;
                    case 3:
                        return PLAY_IN_FULLSCREEN;
                    case 4:
                        return TOGGLE_SOUND;
                    default:
                        throw new JSONException("unsupported ClickType: " + code);
                }
            }
        }
        /**
         * Visual effect used by PreMovieConfig; codes 0 to 2 follow declaration order.
         */
        enum EffectType {
            NONE,
            FADE_IN,
            SCALE;
            public static EffectType fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return NONE;
                    case 1:
                        return FADE_IN;
                    case 2:
                        return SCALE;
                    default:
                        throw new JSONException("unsupported EffectType: " + code);
                }
            }
        }
        /**
         * Kind of widget placed in a fullscreen corner; there is no NONE constant, so an empty
         * corner is expressed by a null FullscreenControlConfig in FullscreenConfig.
         */
        enum FullscreenControlType {
            CLICKABLE_TEXT,
            COUNT_DOWN,
            VOLUME_INDICATOR;
            /**
             * Codes 1 to 3; 0 throws because this enum has no NONE constant.
             */
            public static FullscreenControlType fromCode(int code) throws JSONException {
                switch (code) {
                    case 1:
                        return CLICKABLE_TEXT;
                    case 2:
                        return COUNT_DOWN;
                    case 3:
                        return VOLUME_INDICATOR;
                    default:
                        throw new JSONException("unsupported FullscreenControlType: " + code);
                }
            }
        }
        /**
         * Settings for one corner widget; controlType is not marked nullable, while clickType and
         * text may be absent.
         */
        static final class FullscreenControlConfig {
            public FullscreenControlType controlType;
            @Nullable
            public FullscreenClickType clickType;
            @Nullable
            public String text;

            @Override
            public String toString() {
                return "FullscreenControlConfig{" +
                        "controlType=" + controlType +
                        ", clickType=" + clickType +
                        ", text='" + text + '\'' +
                        '}';
            }
        }

        /**
         * Tap behaviour in fullscreen; compared with ClickType it adds CLOSE and has no
         * PLAY_IN_FULLSCREEN.
         */
        enum FullscreenClickType {
            NONE,
            CLOSE,
            PAUSE_RESUME,
            TOGGLE_SOUND,
            REDIRECT;
            /**
             * Codes 0 to 4 follow declaration order; code 1 gives CLOSE.
             */
            public static FullscreenClickType fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return NONE;
                    case 1:
                        return CLOSE;
                    case 2:
                        return PAUSE_RESUME;
                    case 3:
                        return TOGGLE_SOUND;
                    case 4:
                        return REDIRECT;
                    default:
                        throw new JSONException("unsupported FullscreenClickType: " + code);
                }
            }
        }

        /**
         * Action taken in fullscreen once the movie has been watched through; codes 0 to 2 follow
         * declaration order.
         */
        enum FullscreenViewThroughType {
            NONE,
            CLOSE,
            REDIRECT;
            public static FullscreenViewThroughType fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return NONE;
                    case 1:
                        return CLOSE;
                    case 2:
                        return REDIRECT;
                    default:
                        throw new JSONException("unsupported FullscreenViewThroughType: " + code);
                }
            }
        }
        /**
         * Screen orientation policy in fullscreen; code 0 keeps the current orientation rather
         * than meaning none.
         */
        enum FullscreenOrientationType {
            FIX_TO_CURRENT,
            FIX_TO_LANDSCAPE,
            FIX_TO_PORTRAIT,
            FOLLOW_TO_DEVICE;
            /**
             * Codes 0 to 3; code 3 gives FOLLOW_TO_DEVICE and any other value throws
             * JSONException.
             */
            public static FullscreenOrientationType fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return FIX_TO_CURRENT;
                    case 1:
                        return FIX_TO_LANDSCAPE;
                    case 2:
                        return FIX_TO_PORTRAIT;
                    case 3:
                        return FOLLOW_TO_DEVICE;
                    default:
                        throw new JSONException("unsupported FullscreenOrientationType: " + code);
                }
            }
        }

        /**
         * Fullscreen settings: one optional control per corner plus tap and view-through
         * behaviour. continuePlaying starts false and stays so unless a value is assigned.
         */
        static final class FullscreenConfig {
            public boolean continuePlaying = false;
            public FullscreenOrientationType orientationType;
            @Nullable
            public FullscreenControlConfig topLeft;
            @Nullable
            public FullscreenControlConfig topRight;
            @Nullable
            public FullscreenControlConfig bottomLeft;
            @Nullable
            public FullscreenControlConfig bottomRight;
            @Nullable
            public FullscreenViewThroughType viewThroughType;
            @Nullable
            public FullscreenClickType clickType;

            @Override
            public String toString() {
                return "FullscreenConfig{" +
                        "continuePlaying=" + continuePlaying +
                        ", orientationType=" + orientationType +
                        ", topLeft=" + topLeft +
                        ", topRight=" + topRight +
                        ", bottomLeft=" + bottomLeft +
                        ", bottomRight=" + bottomRight +
                        ", viewThroughType=" + viewThroughType +
                        ", clickType=" + clickType +
                        '}';
            }
        }

        /**
         * Tap behaviour for a format; enablePlaytimeMs is an int that stays 0 when not assigned.
         */
        static final class ClickConfig {
            @Nullable
            public ClickType clickType;
            public int enablePlaytimeMs;

            @Override
            public String toString() {
                return "ClickConfig{" +
                        "clickType=" + clickType +
                        ", enablePlaytimeMs=" + enablePlaytimeMs +
                        '}';
            }
        }

        /**
         * When a control button is shown relative to the view-through point; NONE is code 0.
         */
        enum ShowButtonType {
            NONE,
            ALL_TIME,
            AFTER_VIEW_THROUGH,
            BEFORE_VIEW_THROUGH;
            /**
             * Codes 0 to 3 follow declaration order; code 2 gives AFTER_VIEW_THROUGH.
             */
            public static ShowButtonType fromCode(int code) throws JSONException {
                switch (code) {
                    case 0:
                        return NONE;
                    case 1:
                        return ALL_TIME;
                    case 2:
                        return AFTER_VIEW_THROUGH;
                    case 3:
                        return BEFORE_VIEW_THROUGH;
                    default:
                        throw new JSONException("unsupported ShowButtonType: " + code);
                }
            }
        }

        /**
         * Visibility rule and size ratio for each of the close, replay and sound buttons; the
         * three are independent, and a ratio left unassigned is 0.0.
         */
        final static class ControlButtonConfig {
            @Nullable
            public ShowButtonType showCloseButtonType;
            @Nullable
            public ShowButtonType showReplayButtonType;
            @Nullable
            public ShowButtonType showSoundButtonType;

            public double closeButtonRatio;
            public double replayButtonRatio;
            public double soundButtonRatio;

            @Override
            public String toString() {
                return "ControlButtonConfig{" +
                        "showCloseButtonType=" + showCloseButtonType +
                        ", showReplayButtonType=" + showReplayButtonType +
                        ", showSoundButtonType=" + showSoundButtonType +
                        ", closeButtonRatio=" + closeButtonRatio +
                        ", replayButtonRatio=" + replayButtonRatio +
                        ", soundButtonRatio=" + soundButtonRatio +
                        '}';
            }
        }


        /**
         * Landscape interstitial settings; the portrait variant below holds the same three parts
         * plus a popup design.
         */
        static final class InterstitialLandscapeConfig {
            @Nullable
            public ControlButtonConfig controlButtonConfig;
            @Nullable
            public ClickConfig clickConfig;
            @Nullable
            public PreMovieConfig preMovieConfig;

            @Override
            public String toString() {
                return "InterstitialLandscapeConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", preMovieConfig=" + preMovieConfig +
                        '}';
            }
        }

        /**
         * Portrait interstitial settings; its popupInterstitialConfig is the one whose shared
         * resources isReady checks.
         */
        final static class InterstitialPortraitConfig {
            @Nullable
            public ControlButtonConfig controlButtonConfig;
            @Nullable
            public ClickConfig clickConfig;
            @Nullable
            public PreMovieConfig preMovieConfig;
            @Nullable
            public PopupInterstitialConfig popupInterstitialConfig;

            @Override
            public String toString() {
                return "InterstitialPortraitConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", preMovieConfig=" + preMovieConfig +
                        ", popupInterstitialConfig=" + popupInterstitialConfig +
                        '}';
            }
        }

        /**
         * Settings for this size; unlike W300H250Config it also carries a FullscreenConfig.
         */
        static final class W320H180Config {
            @Nullable
            public ControlButtonConfig controlButtonConfig;
            @Nullable
            public ClickConfig clickConfig;
            @Nullable
            public FullscreenConfig fullscreenConfig;

            @Override
            public String toString() {
                return "W320H180Config{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", fullscreenConfig=" + fullscreenConfig +
                        '}';
            }
        }
        /**
         * Same as W320H180Config but without fullscreen settings.
         */
        static final class W300H250Config {
            @Nullable
            public ControlButtonConfig controlButtonConfig;
            @Nullable
            public ClickConfig clickConfig;

            @Override
            public String toString() {
                return "W300H250Config{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        '}';
            }
        }

        /**
         * In-feed layout: overall size, movie offset, optional texts, HTML markup and its
         * resources. sharedResourceMap is not marked nullable, and isReady iterates over it
         * whenever inFeedConfig is set, so it must be non-null then.
         */
        static final class InFeedConfig {
            @Nullable
            public ControlButtonConfig controlButtonConfig;
            @Nullable
            public ClickConfig clickConfig;

            public int width;
            public int height;

            @Nullable
            public String descriptionText;
            @Nullable
            public String buttonText;

            public int movieX;
            public int movieY;

            public Map<String, AdResource> sharedResourceMap;
            public String html;

            @Override
            public String toString() {
                return "InFeedConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", width=" + width +
                        ", height=" + height +
                        ", descriptionText='" + descriptionText + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", movieX=" + movieX +
                        ", movieY=" + movieY +
                        ", sharedResourceMap=" + sharedResourceMap +
                        ", html='" + html + '\'' +
                        '}';
            }
        }

        /**
         * Button and background styling for this format, keyed by designId. sharedResourceMap has
         * to be non-null whenever bounceConfig is set, because isReady iterates over it.
         */
        final static class BounceConfig {
            @Nullable
            public ControlButtonConfig controlButtonConfig;
            @Nullable
            public ClickConfig clickConfig;

            public int designId;
            @Nullable
            public String bgColor;
            public String notClickableButtonImageUrl;
            public String clickableButtonImageUrl;

            public String buttonText;
            public String notClickableButtonTextColor;
            public String clickableButtonTextColor;

            public Map<String, AdResource> sharedResourceMap;

            /**
             * Key built from designId; for designId 7 this gives pop-cbt-7.
             * PopupInterstitialConfig builds the identical key for the same designId.
             */
            public String clickableButtonKey() {
                return "pop-cbt-" + designId;
            }

            /**
             * Same scheme with the nbt infix; designId 7 gives pop-nbt-7.
             */
            public String notClickableButtonKey() {
                return "pop-nbt-" + designId;
            }

            @Override
            public String toString() {
                return "BounceConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", designId=" + designId +
                        ", bgColor='" + bgColor + '\'' +
                        ", notClickableButtonImageUrl='" + notClickableButtonImageUrl + '\'' +
                        ", clickableButtonImageUrl='" + clickableButtonImageUrl + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", notClickableButtonTextColor='" + notClickableButtonTextColor + '\'' +
                        ", clickableButtonTextColor='" + clickableButtonTextColor + '\'' +
                        ", sharedResourceMap=" + sharedResourceMap +
                        '}';
            }
        }

        /**
         * Positions of the info icon and the countdown while the movie plays; either may be null.
         */
        final static class MidMovieConfig {
            @Nullable
            public Position infoIconPosition;
            @Nullable
            public Position countDownPosition;

            @Override
            public String toString() {
                return "MidMovieConfig{" +
                        "infoIconPosition=" + infoIconPosition +
                        ", countDownPosition=" + countDownPosition +
                        '}';
            }
        }

        /**
         * postMovieType names the prompt to use, and only the matching one of the three nullable
         * objects is expected to be set. isReady checks resources only for htmlPrompt.
         */
        final static class PostMovieConfig {
            public PostMovieType postMovieType;
            @Nullable
            public OsPrompt osPrompt;
            @Nullable
            public HtmlPrompt htmlPrompt;
            @Nullable
            public LastFrame lastFrame;

            @Override
            public String toString() {
                return "PostMovieConfig{" +
                        "postMovieType=" + postMovieType +
                        ", osPrompt=" + osPrompt +
                        ", htmlPrompt=" + htmlPrompt +
                        ", lastFrame=" + lastFrame +
                        '}';
            }
        }
        /**
         * HTML prompt of fixed width and height; sharedResourceMap must be non-null when this
         * prompt is present, since isReady iterates over it.
         */
        final static class HtmlPrompt {
            public int width;
            public int height;

            public Map<String, AdResource> sharedResourceMap;
            public String html;

            @Override
            public String toString() {
                return "HtmlPrompt{" +
                        "width=" + width +
                        ", height=" + height +
                        ", sharedResourceMap=" + sharedResourceMap +
                        ", html='" + html + '\'' +
                        '}';
            }
        }
        /**
         * Texts for a native dialog; title and description are not marked nullable, while the two
         * button labels may be absent.
         */
        final static class OsPrompt {
            public String titleText;
            public String descriptionText;
            @Nullable
            public String installButtonText;
            @Nullable
            public String backButtonText;

            @Override
            public String toString() {
                return "OsPrompt{" +
                        "titleText='" + titleText + '\'' +
                        ", descriptionText='" + descriptionText + '\'' +
                        ", installButtonText='" + installButtonText + '\'' +
                        ", backButtonText='" + backButtonText + '\'' +
                        '}';
            }
        }
        /**
         * Settings for showing the last frame; imageArea may be absent, clickArea is not marked
         * nullable.
         */
        final static class LastFrame {
            public int width;
            public int height;
            @Nullable
            public RectangleArea imageArea;
            public RectangleArea clickArea;

            @Override
            public String toString() {
                return "LastFrame{" +
                        "width=" + width +
                        ", height=" + height +
                        ", imageArea=" + imageArea +
                        ", clickArea=" + clickArea +
                        '}';
            }
        }

        /**
         * Popup design identified by designId, with image URLs for a background and two button
         * states plus button text and colours.
         */
        static final class PopupInterstitialConfig {
            public int designId;
            public String backgroundImageUrl;
            public String notClickableButtonImageUrl;
            public String clickableButtonImageUrl;

            public String buttonText;
            public String notClickableButtonTextColor;
            public String clickableButtonTextColor;

            public Map<String, AdResource> sharedResourceMap;

            /**
             * Only this class builds a background key; designId 7 gives pop-bg-7.
             */
            public String backgroundKey() {
                return "pop-bg-" + designId;
            }

            /**
             * Matches BounceConfig.clickableButtonKey, so both formats produce the same key for
             * the same designId.
             */
            public String clickableButtonKey() {
                return "pop-cbt-" + designId;
            }

            public String notClickableButtonKey() {
                return "pop-nbt-" + designId;
            }

            @Override
            public String toString() {
                return "PopupInterstitialConfig{" +
                        "designId=" + designId +
                        ", backgroundImageUrl='" + backgroundImageUrl + '\'' +
                        ", notClickableButtonImageUrl='" + notClickableButtonImageUrl + '\'' +
                        ", clickableButtonImageUrl='" + clickableButtonImageUrl + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", notClickableButtonTextColor='" + notClickableButtonTextColor + '\'' +
                        ", clickableButtonTextColor='" + clickableButtonTextColor + '\'' +
                        ", sharedResourceMap=" + sharedResourceMap +
                        '}';
            }

        }
        /**
         * Effect played before the movie for lengthMs milliseconds; color may be absent.
         */
        final static class PreMovieConfig {
            public EffectType effectType;
            public int lengthMs;
            @Nullable
            public String color;

            @Override
            public String toString() {
                return "PreMovieConfig{" +
                        "effectType=" + effectType +
                        ", lengthMs=" + lengthMs +
                        ", color='" + color + '\'' +
                        '}';
            }
        }

        /**
         * Plain rectangle given by its top-left corner and size, in units this class does not fix.
         */
        final static class RectangleArea {
            public int x;
            public int y;
            public int width;
            public int height;

            @Override
            public String toString() {
                return "RectangleArea{" +
                        "x=" + x +
                        ", y=" + y +
                        ", width=" + width +
                        ", height=" + height +
                        '}';
            }
        }

        /**
         * One nullable slot per section; isReady inspects four of them (postMovieConfig,
         * interstitialPortraitConfig, bounceConfig, inFeedConfig).
         */
        @Nullable
        public MidMovieConfig midMovieConfig;
        @Nullable
        public PostMovieConfig postMovieConfig;
        @Nullable
        public InterstitialLandscapeConfig interstitialLandscapeConfig;
        @Nullable
        public InterstitialPortraitConfig interstitialPortraitConfig;
        @Nullable
        public InFeedConfig inFeedConfig;
        @Nullable
        public BounceConfig bounceConfig;
        @Nullable
        public W320H180Config w320H180Config;
        @Nullable
        public W300H250Config w300H250Config;

        @Override
        public String toString() {
            // Prints with the label Config rather than Config2.
            return "Config{" +
                    "midMovieConfig=" + midMovieConfig +
                    ", postMovieConfig=" + postMovieConfig +
                    ", interstitialLandscapeConfig=" + interstitialLandscapeConfig +
                    ", interstitialPortraitConfig=" + interstitialPortraitConfig +
                    ", inFeedConfig=" + inFeedConfig +
                    ", bounceConfig=" + bounceConfig +
                    ", w320H180Config=" + w320H180Config +
                    ", w300H250Config=" + w300H250Config +
                    '}';
        }
    }

    /**
     * Tracking and payment data attached to the ad, with an optional click-through URL.
     */
    final static class Vast2 {
        /**
         * Moment at which a payment beacon fires; AT_MS pairs with PaymentInfo.timeInMs.
         */
        enum PaymentBeaconType {
            IMPRESSION,
            VIEW_THROUGH,
            CLICK,
            AT_MS;
            /**
             * Codes 1 to 4; code 0 and anything above 4 throw JSONException.
             */
            public static PaymentBeaconType fromCode(final int code) throws JSONException {
                switch(code) {
                    case 1:
                        return IMPRESSION;
                    case 2:
                        return VIEW_THROUGH;
                    case 3:
                        return CLICK;
                    case 4:
                        return AT_MS;
                    default:
                        throw new JSONException("unsupported PaymentBeaconType: " + code);
                }
            }
        }

        /**
         * Payment beacon type, its payload and a millisecond time that only AT_MS needs.
         */
        final static class PaymentInfo {
            PaymentBeaconType paymentBeaconType;
            String paymentPayload;
            int timeInMs;

            @Override
            public String toString() {
                return "PaymentInfo{" +
                        "paymentBeaconType=" + paymentBeaconType +
                        ", paymentPayload='" + paymentPayload + '\'' +
                        ", timeInMs=" + timeInMs +
                        '}';
            }
        }

        /**
         * This list belongs to the Vast2 object and is separate from the nullable
         * extraTrackingBeacons field of Ad.
         */
        List<ExtraTrackingBeacon> extraTrackingBeacons;
        @Nullable
        PaymentInfo paymentInfo;
        @Nullable
        String clickThrough;

        /**
         * Starts the list empty so that callers can add to it without a null check.
         */
        Vast2() {
            extraTrackingBeacons = new ArrayList<>();
        }

        @Override
        public String toString() {
            // Prints with the label Vast rather than Vast2.
            return "Vast{" +
                    "clickThrough='" + clickThrough + '\'' +
                    ", extraTrackingBeacons=" + extraTrackingBeacons +
                    ", paymentInfo=" + paymentInfo +
                    '}';
        }

    }

    /**
     * Optional cap rule, decoded by FrequencyCapType.fromCode from codes 0 to 2.
     */
    @Nullable
    FrequencyCapType frequencyCapType;
    /**
     * End of the campaign as a millisecond timestamp.
     */
    long campaignEndTimestampMs;

    String jsonString;
    String ots;
    long timestampMs;
    CcId ccId;
    double screenRatio;
    AdSize movieSize;
    /** length of the movie in ms ("mms"); the progress events are quarters of it */
    int sortOrder;
    int type;
    SdkRedirectType sdkRedirectType;
    @Nullable
    String appUrl;
    @Nullable
    List<String> blackListedSlotIds;
    AdResource movie;
    @Nullable
    AdResource previewImage;
    @Nullable
    AdResource postviewImage;
    @Nullable
    String adParameter;
    @Nullable
    Object restriction;
    @Nullable
    String advertiserName;
    @Nullable
    String adTitle;
    @Nullable
    List<ExtraTrackingBeacon> extraTrackingBeacons;

    @Nullable
    Vast2 vast;
    @Nullable
    Config2 config;
    /**
     * Starts false and is set only by assignment.
     */
    boolean deletedByCachedAdOperation = false;

    enum SdkRedirectType {
        REDIRECT_IN_BROWSER,
        REDIRECT_IN_WEBVIEW,
        BEACON,
        REDIRECT_TO_APP;

        /**
         * Codes 0 to 3; unknown codes leave the switch through break and reach the throw after it.
         */
        public static SdkRedirectType fromCode(int code) throws JSONException {
            switch (code) {
                case 0:
                    return REDIRECT_IN_BROWSER;
                case 1:
                    return REDIRECT_IN_WEBVIEW;
                case 2:
                    return BEACON;
                case 3:
                    return REDIRECT_TO_APP;
                default:
                    break;
            }
            throw new JSONException("unsupported SdkRedirectType: " + code);
        }
    }

    /**
     * Events a tracking beacon can be bound to; VT_25 to VT_100 are the quarter points of
     * view-through.
     */
    enum ExtraTrackingEventType {
        IMPRESSION,
        VT_25,
        VT_50,
        VT_75,
        VT_100,
        ERROR,
        LOADED,
        PAUSE,
        RESUME,
        REWIND,
        CLOSE,
        CLICK_BEACON,
        MUTE,
        UNMUTE,
        FULLSCREEN,
        EXPAND,
        COLLAPSE,
        ACCEPT_INVITATION,
        TIME_IN_MS,
        PAYMENT;

        /**
         * Codes 1 to 19 follow declaration order; no case yields PAYMENT, so that constant can
         * only be assigned directly and never comes from a code.
         */
        public static ExtraTrackingEventType fromCode(int code) throws JSONException {
            switch (code) {
                case 1:
                    return IMPRESSION;
                case 2:
                    return VT_25;
                case 3:
                    return VT_50;
                case 4:
                    return VT_75;
                case 5:
                    return VT_100;
                case 6:
                    return ERROR;
                case 7:
                    return LOADED;
                case 8:
                    return PAUSE;
                case 9:
                    return RESUME;
                case 10:
                    return REWIND;
                case 11:
                    return CLOSE;
                case 12:
                    return CLICK_BEACON;
                case 13:
                    return MUTE;
                case 14:
                    return UNMUTE;
                case 15:
                    return FULLSCREEN;
                case 16:
                    return EXPAND;
                case 17:
                    return COLLAPSE;
                case 18:
                    return ACCEPT_INVITATION;
                case 19:
                    return TIME_IN_MS;
                default:
                    throw new JSONException("unsupported ExtraTrackingEventType: " + code);
            }
        }
    }
    // True once the movie and every image and shared resource of this ad are fully loaded.
    public final boolean isReady() {
        // The movie is checked through its local path rather than its bytes. movie is dereferenced
        // with no null check, so it must be set before this is called.
        if (movie.localPath == null || !movie.isTotal) {
            return false;
        }
        // The preview image is optional; when present its bytes must be loaded and it must be
        // complete.
        if (previewImage != null) {
            if (previewImage.bytes == null || !previewImage.isTotal) {
                return false;
            }
        }
        // Same rule as the preview image.
        if (postviewImage != null) {
            if (postviewImage.bytes == null || !postviewImage.isTotal) {
                return false;
            }
        }
        // Without a config there are no shared resources to wait for, so only the three checks
        // above decide the result.
        if (config != null) {
            // Only the HTML prompt has resources; the OS prompt and the last frame add nothing
            // here.
            if (config.postMovieConfig != null && config.postMovieConfig.htmlPrompt != null) {
                for (Map.Entry<String, AdResource> entry : config.postMovieConfig.htmlPrompt.sharedResourceMap.entrySet()) {
                    AdResource resource = entry.getValue();
                    // The first resource without bytes, or not yet complete, ends the check; an
                    // empty map passes.
                    if (resource.bytes == null || !resource.isTotal) {
                        return false;
                    }
                }
            }

            // The portrait popup is checked, while the landscape interstitial is not looked at
            // here.
            if (config.interstitialPortraitConfig != null && config.interstitialPortraitConfig.popupInterstitialConfig != null) {
                for (Map.Entry<String, AdResource> entry : config.interstitialPortraitConfig.popupInterstitialConfig.sharedResourceMap.entrySet()) {
                    AdResource resource = entry.getValue();
                    if (resource.bytes == null || !resource.isTotal) {
                        return false;
                    }
                }
            }

            // Same check for the bounce resources.
            if (config.bounceConfig != null) {
                for (Map.Entry<String, AdResource> entry : config.bounceConfig.sharedResourceMap.entrySet()) {
                    AdResource resource = entry.getValue();
                    if (resource.bytes == null || !resource.isTotal) {
                        return false;
                    }
                }
            }

            // Same check for the in-feed resources; the two fixed-size formats have no shared
            // resources and are not looked at.
            if (config.inFeedConfig != null) {
                for (Map.Entry<String, AdResource> entry : config.inFeedConfig.sharedResourceMap.entrySet()) {
                    AdResource resource = entry.getValue();
                    if (resource.bytes == null || !resource.isTotal) {
                        return false;
                    }
                }
            }
        }
        // Reached only when every checked asset is present and complete.
        return true;
    }

    @Override
    public String toString() {
        // Contains the full jsonString and nested configs, so the text can be long. sortOrder,
        // type, adTitle and vast are not printed.
        return "Ad{" +
                "jsonString='" + jsonString + '\'' +
                ", ots='" + ots + '\'' +
                ", timestampMs=" + timestampMs +
                ", ccId=" + ccId +
                ", frequencyCapType=" + frequencyCapType +
                ", campaignEndTimestampMs=" + campaignEndTimestampMs +
                ", screenRatio=" + screenRatio +
                ", movieSize=" + movieSize +
                ", sdkRedirectType=" + sdkRedirectType +
                ", appUrl=" + appUrl +
                ", blackListedSlotIds=" + blackListedSlotIds +
                ", movie=" + movie +
                ", previewImage=" + previewImage +
                ", postviewImage=" + postviewImage +
                ", adParameter='" + adParameter + '\'' +
                ", restriction=" + restriction +
                ", advertiserName='" + advertiserName + '\'' +
                ", extraTrackingBeacons=" + extraTrackingBeacons +
                ", config=" + config +
                ", deletedByCachedAdOperation=" + deletedByCachedAdOperation +
                '}';
    }
}
