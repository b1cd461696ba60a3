package bypass.whitelist;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bottom_nav_item_tint = 2131034146;

        public static int status_active = 2131035050;

        public static int status_connecting = 2131035051;

        public static int status_error = 2131035052;

        public static int status_idle = 2131035053;

        public static int status_warning = 2131035054;

        public static int switch_thumb_tint = 2131035061;

        public static int switch_track_tint = 2131035062;

        public static int way_accent = 2131035065;

        public static int way_accent_d = 2131035066;

        public static int way_accent_ink = 2131035067;

        public static int way_bg = 2131035068;

        public static int way_bg2 = 2131035069;

        public static int way_border = 2131035070;

        public static int way_border_card = 2131035071;

        public static int way_brown = 2131035072;

        public static int way_card = 2131035073;

        public static int way_muted = 2131035074;

        public static int way_ripple_on_accent = 2131035075;

        public static int way_ripple_on_dark = 2131035076;

        public static int way_surface = 2131035077;

        public static int way_taupe = 2131035078;

        public static int way_text = 2131035079;

        public static int white = 2131035080;

        public static int black = 2131034145;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_home = 2131165306;

        public static int bg_settings = 2131165307;

        public static int bg_sub = 2131165308;

        public static int btn_ghost_bg = 2131165313;

        public static int btn_primary_bg = 2131165314;

        public static int card_bg = 2131165319;

        public static int ic_arrow_down = 2131165326;

        public static int ic_check = 2131165333;

        public static int ic_launcher_background = 2131165339;

        public static int ic_launcher_foreground = 2131165340;

        public static int ic_launcher_way_bg = 2131165341;

        public static int ic_launcher_way_fg = 2131165342;

        public static int ic_nav_home = 2131165351;

        public static int ic_nav_settings = 2131165352;

        public static int ic_nav_sub = 2131165353;

        public static int pill_thumb = 2131165428;

        public static int pill_track = 2131165429;

        public static int power_ring_connecting = 2131165430;

        public static int power_ring_off = 2131165431;

        public static int power_ring_on = 2131165432;

        public static int ripple_circle_foreground = 2131165433;

        public static int ripple_pill_foreground = 2131165434;
    }

    public static final class font {
        private font() {}

        public static int jetbrains_mono = 2131230720;

        public static int manrope = 2131230721;

        public static int manrope_family = 2131230722;
    }

    public static final class id {
        private id() {}

        public static int activateBtn = 2131296326;

        public static int activationErr = 2131296327;

        public static int activationHint = 2131296328;

        public static int autostartSwitch = 2131296350;

        public static int bottomNav = 2131296361;

        public static int captchaWebView = 2131296370;

        public static int content = 2131296394;

        public static int deeplinkInput = 2131296410;

        public static int dropdownList = 2131296435;

        public static int homeServer = 2131296486;

        public static int homeStatus = 2131296487;

        public static int joinFragmentContainer = 2131296505;

        public static int langRow = 2131296509;

        public static int langValue = 2131296510;

        public static int locTrigger = 2131296520;

        public static int logSwitch = 2131296521;

        public static int logView = 2131296522;

        public static int main = 2131296524;

        public static int manageSubBtn = 2131296525;

        public static int modeBypass = 2131296554;

        public static int modeDirect = 2131296555;

        public static int modeSwitch = 2131296556;

        public static int navHome = 2131296587;

        public static int navSettings = 2131296588;

        public static int navSub = 2131296589;

        public static int notifSwitch = 2131296608;

        public static int openBotLink = 2131296615;

        public static int pingValue = 2131296648;

        public static int powerBtn = 2131296651;

        public static int resetActivationBtn = 2131296659;

        public static int rowCheck = 2131296667;

        public static int rowLabel = 2131296668;

        public static int rowMeta = 2131296669;

        public static int scanQrBtn = 2131296675;

        public static int statusRing = 2131296729;

        public static int subCards = 2131296732;

        public static int subError = 2131296733;

        public static int subStatus = 2131296734;

        public static int subUntil = 2131296735;

        public static int trafficFill = 2131296780;

        public static int trafficNote = 2131296781;

        public static int trafficValue = 2131296782;

        public static int versionText = 2131296799;
    }

    public static final class layout {
        private layout() {}

        public static int activity_activation = 2131492892;

        public static int activity_main = 2131492893;

        public static int fragment_headless_telemost = 2131492910;

        public static int fragment_headless_vk = 2131492911;

        public static int fragment_headless_wbstream = 2131492912;

        public static int fragment_home = 2131492913;

        public static int fragment_settings = 2131492914;

        public static int fragment_subscription = 2131492915;

        public static int popup_dropdown = 2131492977;

        public static int popup_dropdown_row = 2131492978;
    }

    public static final class menu {
        public static int bottom_nav = 2131623936;

        private menu() {}
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static int action_required_captcha = 2131886107;

        public static int activation_bad_deeplink = 2131886108;

        public static int activation_btn = 2131886109;

        public static int activation_camera_denied = 2131886110;

        public static int activation_hint = 2131886111;

        public static int activation_open_bot = 2131886112;

        public static int activation_or_paste = 2131886113;

        public static int activation_scan_btn = 2131886114;

        public static int activation_scan_prompt = 2131886115;

        public static int activation_title = 2131886116;

        public static int app_name = 2131886118;

        public static int btn_disconnect = 2131886126;

        public static int btn_go = 2131886127;

        public static int cd_clear = 2131886135;

        public static int cd_settings = 2131886136;

        public static int collapse_webview = 2131886141;

        public static int connect_action = 2131886142;

        public static int dc_mode_not_supported = 2131886143;

        public static int device_limit_body = 2131886145;

        public static int device_limit_heading = 2131886146;

        public static int device_limit_open_bot = 2131886147;

        public static int disconnect_action = 2131886148;

        public static int expand_webview = 2131886151;

        public static int hint_call_link = 2131886156;

        public static int lang_en = 2131886159;

        public static int lang_ru = 2131886160;

        public static int loc_auto = 2131886170;

        public static int loc_auto_desc = 2131886171;

        public static int loc_offline = 2131886172;

        public static int loc_online = 2131886173;

        public static int locs_expired_renew = 2131886174;

        public static int locs_no_network = 2131886175;

        public static int locs_unavailable = 2131886176;

        public static int mode_bypass = 2131886216;

        public static int mode_direct = 2131886217;

        public static int nav_home = 2131886284;

        public static int nav_settings = 2131886287;

        public static int nav_sub = 2131886288;

        public static int notif_connected = 2131886289;

        public static int notif_failed = 2131886290;

        public static int notif_lost = 2131886291;

        public static int notif_quota = 2131886292;

        public static int notif_sub_expired = 2131886293;

        public static int notification_disconnect = 2131886294;

        public static int notification_proxy_title = 2131886295;

        public static int notification_vpn_title = 2131886296;

        public static int ping_label_dash = 2131886302;

        public static int ping_label_ms = 2131886303;

        public static int quota_exceeded = 2131886304;

        public static int settings_autostart = 2131886309;

        public static int settings_close = 2131886310;

        public static int settings_heading = 2131886311;

        public static int settings_language = 2131886312;

        public static int settings_notifications = 2131886313;

        public static int settings_show_log = 2131886314;

        public static int share_logs = 2131886315;

        public static int status_activation_invalid = 2131886318;

        public static int status_admin_down_worker_fallback = 2131886319;

        public static int status_changing_mode = 2131886321;

        public static int status_connecting_direct = 2131886322;

        public static int status_connecting_ellipsis = 2131886323;

        public static int status_connecting_vk = 2131886324;

        public static int status_connection_lost = 2131886325;

        public static int status_failed_to_connect = 2131886326;

        public static int status_fetching_server = 2131886327;

        public static int status_format = 2131886328;

        public static int status_idle = 2131886329;

        public static int status_network_restricted_vk = 2131886330;

        public static int status_no_connection = 2131886331;

        public static int status_picking_server = 2131886332;

        public static int status_protected = 2131886333;

        public static int status_quota_exceeded_renew = 2131886334;

        public static int status_reconnecting = 2131886335;

        public static int status_servers_unavailable = 2131886336;

        public static int status_sub_expired_renew = 2131886337;

        public static int sub_active_until = 2131886338;

        public static int sub_expired_renew = 2131886339;

        public static int sub_heading = 2131886340;

        public static int sub_manage = 2131886341;

        public static int sub_reactivation_needed = 2131886342;

        public static int sub_reset_activation = 2131886343;

        public static int sub_reset_confirm = 2131886344;

        public static int sub_status = 2131886345;

        public static int sub_status_active = 2131886346;

        public static int sub_status_expired = 2131886347;

        public static int sub_traffic_override_total = 2131886348;

        public static int sub_traffic_per_device = 2131886349;

        public static int sub_traffic_unlimited = 2131886350;

        public static int sub_traffic_used = 2131886351;

        public static int unit_gb = 2131886352;

        public static int vpn_call_connected = 2131886353;

        public static int vpn_call_disconnected = 2131886354;

        public static int vpn_call_failed = 2131886355;

        public static int vpn_connecting = 2131886356;

        public static int vpn_datachannel_lost = 2131886357;

        public static int vpn_datachannel_open = 2131886358;

        public static int vpn_port_busy = 2131886359;

        public static int vpn_starting = 2131886360;

        public static int vpn_tunnel_active = 2131886361;

        public static int vpn_tunnel_lost = 2131886362;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Way = 2131951735;

        public static int Theme_Way = 2131952313;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132082688;

        public static int data_extraction_rules = 2132082689;

        public static int file_paths = 2132082690;
    }
}
