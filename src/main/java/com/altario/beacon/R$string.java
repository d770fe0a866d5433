/*
 * Maps string resource names to int identifiers that code passes in place of literal text. Each
 * field is public static final. All but two are initialized with literals, which makes them
 * compile-time constants: javac copies their values into every class that reads them, so those
 * callers must be recompiled if a value changes. ble_not_supported and
 * error_bluetooth_not_supported are blank finals assigned once in the static initializer. Their
 * values are read from this class at run time.
 */
package com.altario.beacon;

public final class R$string {
	/**
	 * Values are not in ascending order of declaration, so a field's position says nothing about
	 * its number. Every identifier in the class is distinct, and a new field needs a value that no
	 * other field uses.
	 */
	public static final int abc_action_bar_home_description = 2131230720;
	public static final int abc_action_bar_home_description_format = 2131230776;
	public static final int abc_action_bar_home_subtitle_description_format = 2131230777;
	public static final int abc_action_bar_up_description = 2131230721;
	public static final int abc_action_menu_overflow_description = 2131230722;
	public static final int abc_action_mode_done = 2131230723;
	public static final int abc_activity_chooser_view_see_all = 2131230724;
	public static final int abc_activitychooserview_choose_application = 2131230725;
	public static final int abc_search_hint = 2131230778;
	public static final int abc_searchview_description_clear = 2131230726;
	public static final int abc_searchview_description_query = 2131230727;
	public static final int abc_searchview_description_search = 2131230728;
	public static final int abc_searchview_description_submit = 2131230729;
	public static final int abc_searchview_description_voice = 2131230730;
	public static final int abc_shareactionprovider_share_with = 2131230731;
	public static final int abc_shareactionprovider_share_with_application = 2131230732;
	public static final int abc_toolbar_collapse_description = 2131230779;
	/**
	 * These auth_ values sit above the whole abc_ range.
	 */
	public static final int auth_google_play_services_client_facebook_display_name = 2131230816;
	public static final int auth_google_play_services_client_google_display_name = 2131230817;

	// Assigned in the static block so they are not compile-time constants
	public static final int ble_not_supported;
	/**
	 * Because these two are not constant expressions, they cannot serve as switch case labels.
	 * Reading either one triggers initialization of this class.
	 */
	public static final int error_bluetooth_not_supported;

	/**
	 * The common_ entries take consecutive values, each one greater than the line above it.
	 */
	public static final int common_android_wear_notification_needs_update_text = 2131230733;
	public static final int common_android_wear_update_text = 2131230734;
	public static final int common_android_wear_update_title = 2131230735;
	public static final int common_google_play_services_api_unavailable_text = 2131230736;
	public static final int common_google_play_services_enable_button = 2131230737;
	public static final int common_google_play_services_enable_text = 2131230738;
	public static final int common_google_play_services_enable_title = 2131230739;
	public static final int common_google_play_services_error_notification_requested_by_msg = 2131230740;
	public static final int common_google_play_services_install_button = 2131230741;
	public static final int common_google_play_services_install_text_phone = 2131230742;
	public static final int common_google_play_services_install_text_tablet = 2131230743;
	public static final int common_google_play_services_install_title = 2131230744;
	public static final int common_google_play_services_invalid_account_text = 2131230745;
	public static final int common_google_play_services_invalid_account_title = 2131230746;
	public static final int common_google_play_services_needs_enabling_title = 2131230747;
	public static final int common_google_play_services_network_error_text = 2131230748;
	public static final int common_google_play_services_network_error_title = 2131230749;
	public static final int common_google_play_services_notification_needs_update_title = 2131230750;
	public static final int common_google_play_services_notification_ticker = 2131230751;
	public static final int common_google_play_services_sign_in_failed_text = 2131230752;
	public static final int common_google_play_services_sign_in_failed_title = 2131230753;
	public static final int common_google_play_services_unknown_issue = 2131230754;
	public static final int common_google_play_services_unsupported_text = 2131230755;
	public static final int common_google_play_services_unsupported_title = 2131230756;
	public static final int common_google_play_services_update_button = 2131230757;
	public static final int common_google_play_services_update_text = 2131230758;
	public static final int common_google_play_services_update_title = 2131230759;
	public static final int common_google_play_services_updating_text = 2131230760;
	public static final int common_google_play_services_updating_title = 2131230761;
	public static final int common_open_on_phone = 2131230762;
	public static final int common_signin_button_text = 2131230763;
	public static final int common_signin_button_text_long = 2131230764;
	public static final int status_bar_notification_info_overflow = 2131231611;

	static {
		// Runs once when the class is initialized, before either field can be read. Each blank
		// final must be assigned exactly once in this block, or the class does not compile.
		ble_not_supported = 2131230819;
		error_bluetooth_not_supported = 2131230929;
	}
}
