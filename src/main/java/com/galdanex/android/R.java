package com.galdanex.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_dns_notification = 0x7f04001b;
    public static int screenstill_brand_icon = 0x7f040029;
    public static int screenstill_monochrome_icon = 0x7f04002a;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class plurals {
    public static int billing_days = 0x7f090000;
    public static int billing_months = 0x7f090001;
    public static int billing_weeks = 0x7f090002;
    public static int billing_years = 0x7f090003;
    public static int diagnostics_direct_count = 0x7f090004;

    private plurals() {}
  }

  public static final class string {
    public static int action_cancel_connection = 0x7f0b0000;
    public static int action_disable = 0x7f0b0001;
    public static int action_enable = 0x7f0b0002;
    public static int action_retry = 0x7f0b0003;
    public static int action_retry_direct = 0x7f0b0004;
    public static int app_name = 0x7f0b0006;
    public static int badge_active = 0x7f0b0007;
    public static int badge_error = 0x7f0b0008;
    public static int badge_off = 0x7f0b0009;
    public static int badge_partial = 0x7f0b000a;
    public static int badge_waiting = 0x7f0b000b;
    public static int billing_active = 0x7f0b000c;
    public static int billing_begin_trial = 0x7f0b000d;
    public static int billing_details = 0x7f0b000e;
    public static int billing_inactive = 0x7f0b000f;
    public static int billing_loading = 0x7f0b0010;
    public static int billing_manage = 0x7f0b0011;
    public static int billing_manage_note = 0x7f0b0012;
    public static int billing_nothing_to_restore = 0x7f0b0013;
    public static int billing_options = 0x7f0b0014;
    public static int billing_pending = 0x7f0b0015;
    public static int billing_pending_title = 0x7f0b0016;
    public static int billing_plan_note = 0x7f0b0017;
    public static int billing_plan_title = 0x7f0b0018;
    public static int billing_purchase_failed = 0x7f0b0019;
    public static int billing_purchase_in_progress = 0x7f0b001a;
    public static int billing_renewal_price = 0x7f0b001b;
    public static int billing_restore = 0x7f0b001c;
    public static int billing_restoring = 0x7f0b001d;
    public static int billing_return_settings = 0x7f0b001e;
    public static int billing_status = 0x7f0b001f;
    public static int billing_subscribe = 0x7f0b0020;
    public static int billing_suspended = 0x7f0b0021;
    public static int billing_suspended_title = 0x7f0b0022;
    public static int billing_trial_eligibility = 0x7f0b0023;
    public static int billing_trial_renewal_price = 0x7f0b0024;
    public static int billing_trial_title = 0x7f0b0025;
    public static int billing_unavailable = 0x7f0b0026;
    public static int billing_unknown = 0x7f0b0027;
    public static int billing_verification_failed = 0x7f0b0028;
    public static int billing_verify_retry = 0x7f0b0029;
    public static int block_douyin_live = 0x7f0b002a;
    public static int block_douyin_live_note = 0x7f0b002b;
    public static int command_failed = 0x7f0b0033;
    public static int consent_body = 0x7f0b0046;
    public static int consent_cancel = 0x7f0b0047;
    public static int consent_continue = 0x7f0b0048;
    public static int consent_title = 0x7f0b0049;
    public static int detail_degraded = 0x7f0b004a;
    public static int detail_error = 0x7f0b004b;
    public static int detail_off = 0x7f0b004c;
    public static int detail_running = 0x7f0b004d;
    public static int detail_starting = 0x7f0b004e;
    public static int detail_stopping = 0x7f0b004f;
    public static int detail_waiting_network = 0x7f0b0050;
    public static int diagnostics_check = 0x7f0b0051;
    public static int diagnostics_checking = 0x7f0b0052;
    public static int diagnostics_detail = 0x7f0b0053;
    public static int diagnostics_direct_dns = 0x7f0b0054;
    public static int diagnostics_direct_off = 0x7f0b0055;
    public static int diagnostics_dns_healthy = 0x7f0b0056;
    public static int diagnostics_dns_unreachable = 0x7f0b0057;
    public static int diagnostics_heading = 0x7f0b0058;
    public static int diagnostics_latest_check = 0x7f0b0059;
    public static int diagnostics_network = 0x7f0b005a;
    public static int diagnostics_network_online = 0x7f0b005b;
    public static int diagnostics_network_unverified = 0x7f0b005c;
    public static int diagnostics_not_checked = 0x7f0b005d;
    public static int diagnostics_offline = 0x7f0b005e;
    public static int diagnostics_system_dns = 0x7f0b005f;
    public static int diagnostics_vpn_connected = 0x7f0b0060;
    public static int diagnostics_vpn_disconnected = 0x7f0b0061;
    public static int diagnostics_vpn_waiting = 0x7f0b0062;
    public static int filter_direct_dns = 0x7f0b0063;
    public static int filter_direct_dns_note = 0x7f0b0064;
    public static int gcm_defaultSenderId = 0x7f0b0065;
    public static int google_api_key = 0x7f0b0066;
    public static int google_app_id = 0x7f0b0067;
    public static int google_crash_reporting_api_key = 0x7f0b0068;
    public static int google_storage_bucket = 0x7f0b0069;
    public static int paywall_episode_ads = 0x7f0b006a;
    public static int paywall_episode_ads_detail = 0x7f0b006b;
    public static int paywall_launch_ads = 0x7f0b006c;
    public static int paywall_launch_ads_detail = 0x7f0b006d;
    public static int paywall_optional_title = 0x7f0b006e;
    public static int paywall_title = 0x7f0b006f;
    public static int permission_denied = 0x7f0b0070;
    public static int privacy_body = 0x7f0b0071;
    public static int privacy_title = 0x7f0b0072;
    public static int project_id = 0x7f0b0073;
    public static int protection_dns_scope = 0x7f0b0074;
    public static int protection_policy_unavailable = 0x7f0b0075;
    public static int protection_provider = 0x7f0b0076;
    public static int protection_provider_value = 0x7f0b0077;
    public static int protection_release_unavailable = 0x7f0b0078;
    public static int protection_scope_title = 0x7f0b0079;
    public static int protection_show_diagnostics = 0x7f0b007a;
    public static int protection_unavailable = 0x7f0b007b;
    public static int scope_inactive = 0x7f0b007c;
    public static int scope_note = 0x7f0b007d;
    public static int scope_system_and_direct = 0x7f0b007e;
    public static int scope_system_only = 0x7f0b007f;
    public static int scope_waiting = 0x7f0b0080;
    public static int settings_dns_note = 0x7f0b0081;
    public static int settings_heading = 0x7f0b0082;
    public static int state_degraded = 0x7f0b0083;
    public static int state_error = 0x7f0b0084;
    public static int state_off = 0x7f0b0085;
    public static int state_running = 0x7f0b0086;
    public static int state_starting = 0x7f0b0087;
    public static int state_stopping = 0x7f0b0088;
    public static int state_waiting_network = 0x7f0b0089;
    public static int subscription_policy_check = 0x7f0b008b;
    public static int tab_diagnostics = 0x7f0b008c;
    public static int tab_protection = 0x7f0b008d;
    public static int tab_settings = 0x7f0b008e;
    public static int vpn_channel = 0x7f0b008f;
    public static int vpn_error_prepare = 0x7f0b0090;
    public static int vpn_error_revoked = 0x7f0b0091;
    public static int vpn_error_tunnel = 0x7f0b0092;
    public static int vpn_notification_running = 0x7f0b0093;
    public static int vpn_notification_starting = 0x7f0b0094;
    public static int vpn_notification_stop = 0x7f0b0095;
    public static int vpn_notification_waiting_network = 0x7f0b0096;
    public static int vpn_session = 0x7f0b0097;

    private string() {}
  }

  public static final class style {
    public static int Theme_AdFilter = 0x7f0c0005;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0e0001;

    private xml() {}
  }
}
