package jp.co.dorvalio.ma.sdk.widget;

public final class R {

    public static final class attr {
        public static final int adSize = 0x7f010023;
        public static final int adSizes = 0x7f010024;
        public static final int adUnitId = 0x7f010025;

        public static final int circleCrop = 0x7f01005e;
        public static final int imageAspectRatio = 0x7f01005d;
        public static final int imageAspectRatioAdjust = 0x7f01005c;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020144;
        public static final int common_ic_googleplayservices = 0x7f020145;

        public static final int fullscreen = 0x7f020255;
        public static final int mute = 0x7f020468;
        public static final int pr = 0x7f02047a;
        public static final int replay = 0x7f02048f;
        public static final int unmute = 0x7f02053e;

        public static final int close = 0x7f020114;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0d000e;
    }

    public static final class id {
        public static final int adjust_height = 0x7f100024;
        public static final int adjust_width = 0x7f100025;
        public static final int none = 0x7f100012;
        public static final int videoview = 0x7f1006cb;

        public static final int close = 0x7f10044a;
        public static final int replay_button = 0x7f1001b3;
        public static final int video_player = 0x7f100448;
        public static final int video_player_container = 0x7f100447;
        public static final int volume = 0x7f100449;
    }

    public static final class layout {
        public static final int full_screen_video_activity = 0x7f03014e;
        public static final int main = 0x7f03021c;
    }

    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 0x7f090013;
        public static final int common_android_wear_update_text = 0x7f090014;
        public static final int common_android_wear_update_title = 0x7f090015;
        public static final int common_google_play_services_api_unavailable_text = 0x7f090016;
        public static final int common_google_play_services_enable_button = 0x7f090017;
        public static final int common_google_play_services_enable_text = 0x7f090018;
        public static final int common_google_play_services_enable_title = 0x7f090019;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f09001a;
        public static final int common_google_play_services_install_button = 0x7f09001b;
        public static final int common_google_play_services_install_text_phone = 0x7f09001c;
        public static final int common_google_play_services_install_text_tablet = 0x7f09001d;
        public static final int common_google_play_services_install_title = 0x7f09001e;
        public static final int common_google_play_services_invalid_account_text = 0x7f09001f;
        public static final int common_google_play_services_invalid_account_title = 0x7f090020;
        public static final int common_google_play_services_needs_enabling_title = 0x7f090021;
        public static final int common_google_play_services_network_error_text = 0x7f090022;
        public static final int common_google_play_services_network_error_title = 0x7f090023;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f090024;
        public static final int common_google_play_services_notification_ticker = 0x7f090025;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f090026;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f090027;
        public static final int common_google_play_services_unknown_issue = 0x7f090028;
        public static final int common_google_play_services_unsupported_text = 0x7f090029;
        public static final int common_google_play_services_unsupported_title = 0x7f09002a;
        public static final int common_google_play_services_update_button = 0x7f09002b;
        public static final int common_google_play_services_update_text = 0x7f09002c;
        public static final int common_google_play_services_update_title = 0x7f09002d;
        public static final int common_google_play_services_updating_text = 0x7f09002e;
        public static final int common_google_play_services_updating_title = 0x7f09002f;
        public static final int common_open_on_phone = 0x7f090030;

        public static final int accept = 0x7f0904f2;
        public static final int create_calendar_message = 0x7f0904ff;
        public static final int create_calendar_title = 0x7f090500;
        public static final int decline = 0x7f090501;
        public static final int store_picture_message = 0x7f09051e;
        public static final int store_picture_title = 0x7f09051f;

        public static final int app_name = 0x7f0900b9;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f0904f6;
        public static final int auth_google_play_services_client_google_display_name = 0x7f0904f7;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0c0119;
    }

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;

        public static final int[] AdsAttrs = new int[]{attr.adSize, attr.adSizes, attr.adUnitId};

        public static final int[] LoadingImageView = new int[]{attr.imageAspectRatioAdjust
                , attr.imageAspectRatio, attr.circleCrop};
    }
}
