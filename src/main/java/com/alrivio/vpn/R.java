package com.alrivio.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int purple_200 = 2131034204;

        public static int purple_500 = 2131034205;

        public static int purple_700 = 2131034206;

        public static int teal_200 = 2131034219;

        public static int teal_700 = 2131034220;

        public static int white = 2131034231;    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165304;

        public static int ic_launcher_foreground = 2131165305;

        public static int ic_notification = 2131165306;

        public static int ic_viht_tile = 2131165307;

        public static int alrivio_icon_blue = 2131165322;

        public static int alrivio_icon_green = 2131165323;

        public static int viht_logo = 2131165328;

        public static int viht_violet_launcher = 2131165329;    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_green = 2131492865;

        public static int ic_launcher_green_round = 2131492866;

        public static int ic_launcher_round = 2131492867;    }

    public static final class plurals {
        private plurals() {}

        public static int home_apps_count = 2131558400;

        public static int home_sites_count = 2131558401;

        public static int saved_servers = 2131558402;    }

    public static final class string {
        private string() {}

        public static int about_core = 2131689499;

        public static int about_description = 2131689500;

        public static int about_feature_automation = 2131689501;

        public static int about_feature_connections = 2131689502;

        public static int about_feature_languages = 2131689503;

        public static int about_feature_logs = 2131689504;

        public static int about_feature_macrodroid = 2131689505;

        public static int about_feature_privacy = 2131689506;

        public static int about_feature_routing = 2131689507;

        public static int about_features_title = 2131689508;

        public static int about_github = 2131689509;

        public static int about_protocol = 2131689510;

        public static int about_support = 2131689511;

        public static int about_title = 2131689512;

        public static int about_version = 2131689513;

        public static int about_version_line = 2131689514;

        public static int add_connection_add = 2131689515;

        public static int add_connection_error = 2131689516;

        public static int add_connection_hint = 2131689517;

        public static int add_connection_link_label = 2131689518;

        public static int add_connection_paste = 2131689519;

        public static int add_connection_scan_qr = 2131689520;

        public static int add_connection_title = 2131689521;

        public static int app_name = 2131689525;

        public static int app_routing_disabled = 2131689526;

        public static int app_routing_enabled = 2131689527;

        public static int app_routing_hide_system = 2131689528;

        public static int app_routing_mode_exclude_selected = 2131689529;

        public static int app_routing_mode_exclude_selected_description = 2131689530;

        public static int app_routing_mode_only_selected = 2131689531;

        public static int app_routing_mode_only_selected_description = 2131689532;

        public static int app_routing_search = 2131689533;

        public static int app_routing_selected_count = 2131689534;

        public static int app_routing_title = 2131689535;

        public static int auth_enter_code = 2131689537;

        public static int auth_send_code = 2131689538;

        public static int auth_skip = 2131689539;

        public static int auth_subtitle = 2131689540;

        public static int auth_telegram = 2131689541;

        public static int auth_telegram_id_hint = 2131689542;

        public static int auth_title = 2131689543;

        public static int auth_token_hint = 2131689544;

        public static int auth_token_login = 2131689545;

        public static int auth_verify_code = 2131689546;

        public static int auth_vk = 2131689547;

        public static int auth_yandex = 2131689548;

        public static int automation_add_current_wifi = 2131689549;

        public static int automation_add_trusted_wifi = 2131689550;

        public static int automation_background_location_required = 2131689551;

        public static int automation_current_wifi_error = 2131689552;

        public static int automation_description = 2131689553;

        public static int automation_disabled = 2131689554;

        public static int automation_disconnect_abroad = 2131689555;

        public static int automation_disconnect_abroad_subtitle = 2131689556;

        public static int automation_disconnect_vpn = 2131689557;

        public static int automation_disconnect_vpn_subtitle = 2131689558;

        public static int automation_enabled = 2131689559;

        public static int automation_location_explanation = 2131689560;

        public static int automation_location_permission_required = 2131689561;

        public static int automation_log_no_saved_server = 2131689562;

        public static int automation_log_ssid_unavailable = 2131689563;

        public static int automation_log_start_error = 2131689564;

        public static int automation_log_start_vpn = 2131689565;

        public static int automation_log_stop_vpn = 2131689566;

        public static int automation_log_vpn_permission_required = 2131689567;

        public static int automation_mobile_data = 2131689568;

        public static int automation_mobile_data_subtitle = 2131689569;

        public static int automation_no_trusted_wifi = 2131689570;

        public static int automation_notification_channel = 2131689571;

        public static int automation_reason_abroad = 2131689572;

        public static int automation_reason_mobile_data = 2131689573;

        public static int automation_reason_trusted_wifi = 2131689574;

        public static int automation_reason_untrusted_wifi = 2131689575;

        public static int automation_service_enabled = 2131689576;

        public static int automation_service_no_saved_server = 2131689577;

        public static int automation_service_open_for_permission = 2131689578;

        public static int automation_service_wifi_unknown = 2131689579;

        public static int automation_title = 2131689580;

        public static int automation_trusted_wifi = 2131689581;

        public static int automation_trusted_wifi_added = 2131689582;

        public static int automation_trusted_wifi_example = 2131689583;

        public static int automation_untrusted_wifi = 2131689584;

        public static int automation_untrusted_wifi_subtitle = 2131689585;

        public static int automation_when_to_disable = 2131689586;

        public static int automation_when_to_enable = 2131689587;

        public static int automation_wifi_ssid = 2131689588;

        public static int cabinet_days_left = 2131689589;

        public static int cabinet_device_current = 2131689590;

        public static int cabinet_device_unbind = 2131689591;

        public static int cabinet_device_unbind_confirm = 2131689592;

        public static int cabinet_devices_title = 2131689593;

        public static int cabinet_expires_at = 2131689594;

        public static int cabinet_logout = 2131689595;

        public static int cabinet_renew = 2131689596;

        public static int cabinet_subscription_active = 2131689597;

        public static int cabinet_subscription_expired = 2131689598;

        public static int cabinet_title = 2131689599;

        public static int cabinet_trial = 2131689600;

        public static int cancel = 2131689608;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689611;

        public static int com_google_firebase_crashlytics_version_control_info = 2131689612;

        public static int connection_error_duplicate = 2131689631;

        public static int connection_error_input_too_large = 2131689632;

        public static int connection_error_invalid_characters = 2131689633;

        public static int connection_error_unsupported_protocol = 2131689634;

        public static int connections_add = 2131689635;

        public static int connections_delete_message = 2131689636;

        public static int connections_delete_title = 2131689637;

        public static int connections_empty = 2131689638;

        public static int connections_title = 2131689639;

        public static int external_geoip_subtitle = 2131689653;

        public static int external_geoip_title = 2131689654;

        public static int gcm_defaultSenderId = 2131689659;

        public static int general_title = 2131689660;

        public static int google_api_key = 2131689661;

        public static int google_app_id = 2131689662;

        public static int google_crash_reporting_api_key = 2131689663;

        public static int google_storage_bucket = 2131689664;

        public static int home_add_clipboard = 2131689665;

        public static int home_add_manual = 2131689666;

        public static int home_add_qr = 2131689667;

        public static int home_app_rules = 2131689668;

        public static int home_automation_mobile = 2131689669;

        public static int home_automation_wifi = 2131689670;

        public static int home_automation_wifi_mobile = 2131689671;

        public static int home_bypass_ru = 2131689672;

        public static int home_bypass_ru_sub = 2131689673;

        public static int home_change_server = 2131689674;

        public static int home_geoip_disabled = 2131689675;

        public static int home_location_unknown = 2131689676;

        public static int home_measure_ping = 2131689677;

        public static int home_primary_server = 2131689678;

        public static int home_protected = 2131689679;

        public static int home_routing_disabled = 2131689680;

        public static int home_session_duration = 2131689681;

        public static int home_site_rules = 2131689682;

        public static int home_status_connected = 2131689683;

        public static int home_status_connecting = 2131689684;

        public static int home_status_disconnected = 2131689685;

        public static int home_status_error = 2131689686;

        public static int home_unprotected = 2131689687;

        public static int hysteria2_error_invalid_port = 2131689688;

        public static int hysteria2_error_invalid_scheme = 2131689689;

        public static int hysteria2_error_missing_host = 2131689690;

        public static int hysteria2_error_missing_obfs_password = 2131689691;

        public static int hysteria2_error_unsupported_ech = 2131689692;

        public static int hysteria2_error_unsupported_obfs = 2131689693;

        public static int hysteria2_error_unsupported_pin = 2131689694;

        public static int language_english = 2131689697;

        public static int language_russian = 2131689698;

        public static int language_title = 2131689699;

        public static int logs_clear = 2131689709;

        public static int logs_copied = 2131689710;

        public static int logs_copy = 2131689711;

        public static int logs_created = 2131689712;

        public static int logs_detailed_logging = 2131689713;

        public static int logs_device = 2131689714;

        public static int logs_disabled = 2131689715;

        public static int logs_empty = 2131689716;

        public static int logs_enabled = 2131689717;

        public static int logs_file_error = 2131689718;

        public static int logs_journal = 2131689719;

        public static int logs_recent_events = 2131689720;

        public static int logs_refresh = 2131689721;

        public static int logs_share = 2131689722;

        public static int logs_share_chooser = 2131689723;

        public static int logs_title = 2131689724;

        public static int macrodroid_action_connect = 2131689791;

        public static int macrodroid_action_disconnect = 2131689792;

        public static int macrodroid_action_toggle = 2131689793;

        public static int macrodroid_blurb_connect = 2131689794;

        public static int macrodroid_blurb_disconnect = 2131689795;

        public static int macrodroid_blurb_toggle = 2131689796;

        public static int macrodroid_log_connect = 2131689797;

        public static int macrodroid_log_disconnect = 2131689798;

        public static int macrodroid_log_toggle_connect = 2131689799;

        public static int macrodroid_log_toggle_disconnect = 2131689800;

        public static int macrodroid_no_server_selected = 2131689801;

        public static int macrodroid_vpn_permission_required = 2131689802;

        public static int nav_cabinet = 2131689803;

        public static int nav_home = 2131689804;

        public static int nav_servers = 2131689805;

        public static int nav_settings = 2131689806;

        public static int project_id = 2131689811;

        public static int qr_scanner_prompt = 2131689812;

        public static int qr_scanner_status = 2131689813;

        public static int routing_all_apps_vpn = 2131689816;

        public static int routing_all_sites_vpn = 2131689817;

        public static int routing_applications = 2131689818;

        public static int routing_changes_reconnect = 2131689819;

        public static int routing_combined_rules_note = 2131689820;

        public static int routing_intro = 2131689821;

        public static int routing_no_apps_for_vpn = 2131689822;

        public static int routing_no_sites_for_vpn = 2131689823;

        public static int routing_only_selected_vpn = 2131689824;

        public static int routing_selected_without_vpn = 2131689825;

        public static int routing_sites = 2131689826;

        public static int routing_title = 2131689827;

        public static int routing_via_vpn_list = 2131689828;

        public static int routing_without_vpn_list = 2131689829;

        public static int server_germany = 2131689833;

        public static int server_netherlands = 2131689834;

        public static int server_russia = 2131689835;

        public static int server_sweden = 2131689836;

        public static int servers_lte = 2131689837;

        public static int servers_no_ads = 2131689838;

        public static int servers_recommended = 2131689839;

        public static int servers_select = 2131689840;

        public static int servers_title = 2131689841;

        public static int settings_about = 2131689842;

        public static int settings_automation = 2131689843;

        public static int settings_automation_subtitle = 2131689844;

        public static int settings_connections = 2131689845;

        public static int settings_general = 2131689846;

        public static int settings_general_subtitle = 2131689847;

        public static int settings_home = 2131689848;

        public static int settings_logs = 2131689849;

        public static int settings_logs_subtitle = 2131689850;

        public static int settings_routing = 2131689851;

        public static int settings_routing_subtitle = 2131689852;

        public static int settings_title = 2131689853;

        public static int settings_updates = 2131689854;

        public static int settings_updates_subtitle = 2131689855;

        public static int shadowsocks_error_invalid_credentials = 2131689856;

        public static int shadowsocks_error_invalid_port = 2131689857;

        public static int shadowsocks_error_invalid_scheme = 2131689858;

        public static int shadowsocks_error_missing_host = 2131689859;

        public static int shadowsocks_error_unsupported_plugin = 2131689860;

        public static int singbox_error_missing_public_key = 2131689861;

        public static int singbox_error_missing_server_name = 2131689862;

        public static int singbox_error_unsupported_network = 2131689863;

        public static int singbox_error_unsupported_security = 2131689864;

        public static int singbox_log_connect_error = 2131689865;

        public static int singbox_log_connected = 2131689866;

        public static int singbox_log_disconnected = 2131689867;

        public static int site_routing_add = 2131689868;

        public static int site_routing_address_hint = 2131689869;

        public static int site_routing_count = 2131689870;

        public static int site_routing_delete = 2131689871;

        public static int site_routing_disabled = 2131689872;

        public static int site_routing_enabled = 2131689873;

        public static int site_routing_mode_exclude_selected = 2131689874;

        public static int site_routing_mode_exclude_selected_description = 2131689875;

        public static int site_routing_mode_only_selected = 2131689876;

        public static int site_routing_mode_only_selected_description = 2131689877;

        public static int site_routing_title = 2131689878;

        public static int trojan_error_invalid_port = 2131689892;

        public static int trojan_error_invalid_scheme = 2131689893;

        public static int trojan_error_missing_host = 2131689894;

        public static int trojan_error_missing_password = 2131689895;

        public static int tuic_error_invalid_port = 2131689896;

        public static int tuic_error_invalid_scheme = 2131689897;

        public static int tuic_error_missing_host = 2131689898;

        public static int tuic_error_missing_uuid = 2131689899;

        public static int tuic_error_unsupported_congestion_control = 2131689900;

        public static int tuic_error_unsupported_udp_relay_mode = 2131689901;

        public static int updates_auto_check = 2131689902;

        public static int updates_auto_check_subtitle = 2131689903;

        public static int updates_available = 2131689904;

        public static int updates_check = 2131689905;

        public static int updates_checking = 2131689906;

        public static int updates_current_version = 2131689907;

        public static int updates_download = 2131689908;

        public static int updates_download_error = 2131689909;

        public static int updates_downloading = 2131689910;

        public static int updates_error = 2131689911;

        public static int updates_install_permission = 2131689912;

        public static int updates_title = 2131689913;

        public static int updates_up_to_date = 2131689914;

        public static int updates_verification_error = 2131689915;

        public static int vless_error_invalid_port = 2131689921;

        public static int vless_error_invalid_scheme = 2131689922;

        public static int vless_error_missing_host = 2131689923;

        public static int vless_error_missing_uuid = 2131689924;

        public static int vmess_error_invalid_data = 2131689925;

        public static int vmess_error_invalid_port = 2131689926;

        public static int vmess_error_invalid_scheme = 2131689927;

        public static int vmess_error_missing_host = 2131689928;

        public static int vmess_error_missing_uuid = 2131689929;

        public static int vmess_error_unsupported_network = 2131689930;

        public static int vmess_error_unsupported_tls = 2131689931;

        public static int vpn_log_connected = 2131689932;

        public static int vpn_log_connection_error = 2131689933;

        public static int vpn_log_disconnected = 2131689934;

        public static int vpn_log_start = 2131689935;

        public static int vpn_notification_channel_description = 2131689936;

        public static int vpn_service_running = 2131689937;

        public static int vpn_service_starting = 2131689938;    }

    public static final class style {
        private style() {}

        public static int Theme_Alrivio = 2131755312;    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int file_paths = 2131886082;

        public static int locales_config = 2131886084;    }
}
