package com.google.android.gms.appindexing;

public final class R {

    public static final class attr {

        public static final int circleCrop = 2130903109;
        public static final int imageAspectRatio = 2130903172;
        public static final int imageAspectRatioAdjust = 2130903173;
    }

    public static final class color {

        public static final int common_action_bar_splitter = 2131034168;
        public static final int common_signin_btn_dark_text_default = 2131034169;
        public static final int common_signin_btn_dark_text_disabled = 2131034170;
        public static final int common_signin_btn_dark_text_focused = 2131034171;
        public static final int common_signin_btn_dark_text_pressed = 2131034172;
        public static final int common_signin_btn_default_background = 2131034173;
        public static final int common_signin_btn_light_text_default = 2131034174;
        public static final int common_signin_btn_light_text_disabled = 2131034175;
        public static final int common_signin_btn_light_text_focused = 2131034176;
        public static final int common_signin_btn_light_text_pressed = 2131034177;
        public static final int common_signin_btn_text_dark = 2131034178;
        public static final int common_signin_btn_text_light = 2131034179;
    }

    public static final class drawable {

        public static final int common_full_open_on_phone = 2131165289;
        public static final int common_ic_googleplayservices = 2131165290;
    }

    public static final class id {

        public static final int adjust_height = 2131230760;
        public static final int adjust_width = 2131230761;
        public static final int none = 2131230965;
        public static final int normal = 2131230966;
        public static final int wrap_content = 2131231314;
    }

    public static final class integer {

        public static final int google_play_services_version = 2131296260;
    }

    public static final class string {

        public static final int auth_google_play_services_client_facebook_display_name = 2131624019;
        public static final int auth_google_play_services_client_google_display_name = 2131624020;
        public static final int common_android_wear_notification_needs_update_text = 2131624057;
        public static final int common_android_wear_update_text = 2131624058;
        public static final int common_android_wear_update_title = 2131624059;
        public static final int common_google_play_services_api_unavailable_text = 2131624060;
        public static final int common_google_play_services_enable_button = 2131624061;
        public static final int common_google_play_services_enable_text = 2131624062;
        public static final int common_google_play_services_enable_title = 2131624063;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131624064;
        public static final int common_google_play_services_install_button = 2131624065;
        public static final int common_google_play_services_install_text_phone = 2131624066;
        public static final int common_google_play_services_install_text_tablet = 2131624067;
        public static final int common_google_play_services_install_title = 2131624068;
        public static final int common_google_play_services_invalid_account_text = 2131624069;
        public static final int common_google_play_services_invalid_account_title = 2131624070;
        public static final int common_google_play_services_needs_enabling_title = 2131624071;
        public static final int common_google_play_services_network_error_text = 2131624072;
        public static final int common_google_play_services_network_error_title = 2131624073;
        public static final int common_google_play_services_notification_needs_update_title = 2131624074;
        public static final int common_google_play_services_notification_ticker = 2131624075;
        public static final int common_google_play_services_sign_in_failed_text = 2131624076;
        public static final int common_google_play_services_sign_in_failed_title = 2131624077;
        public static final int common_google_play_services_unknown_issue = 2131624078;
        public static final int common_google_play_services_unsupported_text = 2131624079;
        public static final int common_google_play_services_unsupported_title = 2131624080;
        public static final int common_google_play_services_update_button = 2131624081;
        public static final int common_google_play_services_update_text = 2131624082;
        public static final int common_google_play_services_update_title = 2131624083;
        public static final int common_google_play_services_updating_text = 2131624084;
        public static final int common_google_play_services_updating_title = 2131624085;
        public static final int common_open_on_phone = 2131624086;
    }

    public static final class styleable {

        public static final int[] LoadingImageView = {
                R.attr.circleCrop, R.attr.imageAspectRatio, R.attr.imageAspectRatioAdjust
        };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}
