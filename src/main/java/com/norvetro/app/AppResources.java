/*
 * Integer resource IDs grouped by kind into nested classes, for code that refers to resources by
 * number. The outer class and each nested class have a private constructor, so they act only as
 * namespaces for static fields. The binding classes use the id values to find child views and to
 * name a missing one, and the layout values to choose what to inflate. The fields are static but
 * not final, so they are not compile-time constants and can be reassigned at run time.
 */
package com.norvetro.app;

public final class AppResources {

    private AppResources() {}

    /**
     * Color resource IDs, not color values: each int must be resolved through the resources before
     * it can be used as an actual color.
     */
    public static final class color {
        public static int accent = 2131034137;
        public static int background_light = 2131034144;
        public static int banner_offline = 2131034147;
        public static int banner_online = 2131034148;
        public static int nav_bar = 2131034880;
        public static int primary = 2131034883;
        public static int primary_dark = 2131034884;
        public static int splash_bg = 2131034899;
        public static int splash_footer = 2131034900;
        public static int splash_slogan = 2131034901;
        public static int status_bar = 2131034902;

        private color() {}
    }

    /**
     * Drawable resource IDs, resolved through the resources when an image is needed.
     */
    public static final class drawable {
        public static int bg_pip_badge = 2131165308;
        public static int bg_widget_card = 2131165309;
        public static int btn_alarm_decline = 2131165310;
        public static int btn_alarm_open = 2131165311;
        public static int ic_stat_norvetro = 2131165364;
        public static int splash_logo = 2131165440;

        private drawable() {}
    }

    /**
     * Each value must equal the ID that a view carries in the inflated layout. If it does not,
     * ViewBindings.findChildViewById finds nothing and the binding's bind throws a
     * NullPointerException that names this ID. ActivityMainBinding.bind looks up nineteen of these
     * IDs and LayoutSplashBinding.bind looks up seven.
     */
    public static final class id {
        public static int appSlogan = 2131230802;
        public static int bottomAdContainer = 2131230817;
        public static int bottomLayout = 2131230818;
        public static int brandHeaderLayout = 2131230823;
        public static int btnAlarmOpen = 2131230829;
        public static int btnAlarmStop = 2131230830;
        public static int btnRetry = 2131230831;
        public static int exitAdContainer = 2131230915;
        public static int footerVersionText = 2131230932;
        public static int ivNetworkStatus = 2131230967;
        public static int layoutAlarmRoot = 2131230972;
        public static int layoutNetworkBanner = 2131230973;
        public static int layoutOffline = 2131230974;
        public static int layoutPipQueue = 2131230975;
        public static int layoutSplashOverlay = 2131230976;
        public static int medicalEmojiText = 2131231012;
        public static int medicalShuffleCard = 2131231013;
        public static int progressBar = 2131231104;
        public static int splashLogo = 2131231158;
        public static int swipeRefreshLayout = 2131231180;
        public static int topAdContainer = 2131231217;
        public static int tvAlarmDoctorName = 2131231231;
        public static int tvAlarmSub = 2131231232;
        public static int tvAlarmTitle = 2131231233;
        public static int tvAlarmTokenBadge = 2131231234;
        public static int tvNetworkBanner = 2131231235;
        public static int tvOfflineDesc = 2131231236;
        public static int tvPipCurrentLabel = 2131231237;
        public static int tvPipCurrentNumber = 2131231238;
        public static int tvPipDiff = 2131231239;
        public static int tvPipDoctorName = 2131231240;
        public static int tvPipMyToken = 2131231241;
        public static int webView = 2131231256;
        public static int widget_root = 2131231259;
        public static int widget_tv_doctor_name = 2131231260;
        public static int widget_tv_my_number = 2131231261;
        public static int widget_tv_status_pill = 2131231262;
        public static int widget_tv_token_label = 2131231263;
        public static int widget_tv_token_number = 2131231264;

        private id() {}
    }

    /**
     * activity_main and layout_splash are the layouts that the two binding classes' inflate
     * methods expand, and the IDs those bindings look for are in id.
     */
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int layout_splash = 2131427378;
        public static int notification_urgent_alarm = 2131427436;
        public static int widget_queue = 2131427442;

        private layout() {}
    }

    /**
     * Launcher icon resource IDs.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    /**
     * String resource IDs: the int identifies a string to resolve through the resources and is not
     * the text itself.
     */
    public static final class string {
        public static int app_name = 2131755037;
        public static int app_url = 2131755038;
        public static int channel_service_desc = 2131755053;
        public static int channel_service_name = 2131755054;
        public static int channel_updates_desc = 2131755055;
        public static int channel_updates_name = 2131755056;
        public static int channel_urgent_desc = 2131755057;
        public static int channel_urgent_name = 2131755058;
        public static int fallback_app_url = 2131755087;
        public static int offline_banner_text = 2131755201;
        public static int offline_message = 2131755204;
        public static int offline_title = 2131755211;
        public static int online_banner_text = 2131755212;
        public static int retry = 2131755218;

        private string() {}
    }

    /**
     * Theme resource IDs, which name themes rather than hold their attributes.
     */
    public static final class style {
        public static int Theme_NorveTro = 2131821095;
        public static int Theme_NorveTro_NoActionBar = 2131821096;
        public static int Theme_NorveTro_Splash = 2131821097;

        private style() {}
    }

    /**
     * XML resource IDs; the file content is read through the resources using these values.
     */
    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951621;
        public static int widget_queue_info = 2131951622;

        private xml() {}
    }
}
