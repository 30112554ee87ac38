package com.ea.nimble.res;

public final class R {
    public static final class drawable {
        public static final int pn_icon = 2130837674;
    }

    public static final class string {
        public static final int ReleaseType = 2131165247;
        public static final int app_name = 2131165260;
        public static final int default_web_client_id = 2131165261;
        public static final int facebook_app_id = 2131165262;
        public static final int firebase_database_url = 2131165263;
        public static final int gcm_defaultSenderId = 2131165264;
        public static final int google_api_key = 2131165265;
        public static final int google_app_id = 2131165266;
        public static final int google_crash_reporting_api_key = 2131165267;
        public static final int google_storage_bucket = 2131165269;
        public static final int nimbleLocalNotifications_channel_description = 2131165272;
        public static final int nimbleLocalNotifications_channel_id = 2131165273;
        public static final int nimbleLocalNotifications_channel_name = 2131165274;
        public static final int nimble_configuration = 2131165275;
        public static final int nimble_google_server_client_id = 2131165276;
        public static final int nimble_mtx_enableVerification = 2131165277;
        public static final int nimble_trackingEnableFlag = 2131165278;
        public static final int project_id = 2131165279;
        public static final int pushtng_auth_api_key = 2131165280;
        public static final int pushtng_auth_api_secret = 2131165281;
        public static final int pushtng_channel_description = 2131165282;
        public static final int pushtng_channel_id = 2131165283;
        public static final int pushtng_channel_name = 2131165284;
        public static final int title_activity_html_ad = 2131165285;
    }

    public static final class xml {
        public static final int network_security_config = 2131099649;
    }
}
