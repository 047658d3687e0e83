package org.chromium.content_shell;

public final class R
{
	public static final class attr
	{
		public static final int buttonColor = 2130771970;
		public static final int select_dialog_multichoice = 2130771968;
		public static final int select_dialog_singlechoice = 2130771969;
	}

	public static final class array
	{
		public static final int seldanix_raw_locale_paks = 2131230720;
	}

	public static final class color
	{
		public static final int color_picker_background_color = 2131296257;
		public static final int color_picker_border_color = 2131296256;
		public static final int dropdown_dark_divider_color = 2131296259;
		public static final int dropdown_divider_color = 2131296258;
	}

	public static final class dimen
	{
		public static final int color_button_height = 2131165186;
		public static final int color_picker_gradient_margin = 2131165185;
		public static final int config_min_scaling_span = 2131165189;
		public static final int config_min_scaling_touch_major = 2131165190;
		public static final int dropdown_item_divider_height = 2131165188;
		public static final int dropdown_item_height = 2131165187;
		public static final int keyboard_accessory_chip_height = 2131165191;
		public static final int keyboard_accessory_half_padding = 2131165192;
		public static final int keyboard_accessory_height = 2131165193;
		public static final int keyboard_accessory_padding = 2131165194;
		public static final int keyboard_accessory_text_size = 2131165195;
		public static final int link_preview_overlay_radius = 2131165184;
	}

	public static final class drawable
	{
		public static final int arrow = 2130837504;
		public static final int arrow_38 = 2130837505;
		public static final int autofill_chip_inset = 2130837506;
		public static final int black_dialog_button_selector = 2130837527;
		public static final int black_dialog_button_shape_press = 2130837528;
		public static final int black_dialog_button_shape_release = 2130837529;
		public static final int button_borderless_compat = 2130837567;
		public static final int button_compat = 2130837568;
		public static final int button_compat_shape = 2130837569;
		public static final int click_wave = 2130837570;
		public static final int color_button_background = 2130837573;
		public static final int color_picker_advanced_select_handle = 2130837574;
		public static final int color_picker_border = 2130837575;
		public static final int dialog_background = 2130837579;
		public static final int dropdown_label_color = 2130837581;
		public static final int dropdown_popup_background = 2130837582;
		public static final int dropdown_popup_background_down = 2130837583;
		public static final int dropdown_popup_background_up = 2130837584;
		public static final int ic_menu_share_holo_light = 2130837594;
		public static final int ic_refresh = 2130837595;
		public static final int ic_search = 2130837596;
		public static final int ondemand_overlay = 2130837613;
		public static final int progress = 2130837618;
		public static final int verify_checkmark = 2130837663;
	}

	public static final class id
	{
		public static final int CPU_rate_layout = 2131361931;
		public static final int CPU_rate_value = 2131361932;
		public static final int FPS_layout = 2131361929;
		public static final int FPS_value = 2131361930;
		public static final int Render1_rate_layout = 2131361933;
		public static final int Render1_rate_value = 2131361934;
		public static final int Render2_rate_layout = 2131361935;
		public static final int Render2_rate_value = 2131361936;
		public static final int ampm = 2131361913;
		public static final int autofill_keyboard_accessory_item_label = 2131361795;
		public static final int autofill_keyboard_accessory_item_sublabel = 2131361796;
		public static final int browser_main_delegate = 2131361798;
		public static final int browser_mid_layer = 2131361801;
		public static final int browser_over_layer = 2131361803;
		public static final int browser_overlay = 2131361800;
		public static final int browser_video_layer = 2131361797;
		public static final int btn_close_confirm = 2131361866;
		public static final int btn_selection_negative = 2131361872;
		public static final int btn_selection_positive = 2131361871;
		public static final int color_button_swatch = 2131361972;
		public static final int color_picker_advanced = 2131361808;
		public static final int color_picker_simple = 2131361809;
		public static final int container = 2131361915;
		public static final int contentview_holder = 2131361922;
		public static final int custom_dialog_layer = 2131361802;
		public static final int date_picker = 2131361845;
		public static final int date_time_suggestion = 2131361847;
		public static final int date_time_suggestion_label = 2131361849;
		public static final int date_time_suggestion_value = 2131361848;
		public static final int detail_scroll_view = 2131361867;
		public static final int detail_text_view = 2131361868;
		public static final int device_info_dialog = 2131361862;
		public static final int dropdown_icon = 2131361859;
		public static final int dropdown_label = 2131361857;
		public static final int dropdown_label_wrapper = 2131361856;
		public static final int dropdown_popup_window = 2131361792;
		public static final int dropdown_sublabel = 2131361858;
		public static final int gradient = 2131361806;
		public static final int gradient_border = 2131361805;
		public static final int hour = 2131361907;
		public static final int ip = 2131361939;
		public static final int ip_value = 2131361940;
		public static final int js_confirm_context = 2131361864;
		public static final int js_confirm_title = 2131361863;
		public static final int js_menory = 2131361941;
		public static final int js_menory_value = 2131361942;
		public static final int js_scrollview_container = 2131361865;
		public static final int js_selection_context = 2131361870;
		public static final int js_selection_title = 2131361869;
		public static final int memory_free_layout = 2131361927;
		public static final int memory_free_value = 2131361928;
		public static final int memory_total_layout = 2131361925;
		public static final int memory_total_value = 2131361926;
		public static final int milli = 2131361912;
		public static final int minute = 2131361908;
		public static final int more_colors_button = 2131361811;
		public static final int more_colors_button_border = 2131361810;
		public static final int next = 2131361920;
		public static final int pickers = 2131361950;
		public static final int position_in_year = 2131361951;
		public static final int prev = 2131361919;
		public static final int seldanix_contentview_container = 2131361921;
		public static final int second = 2131361910;
		public static final int second_colon = 2131361909;
		public static final int second_dot = 2131361911;
		public static final int seek_bar = 2131361807;
		public static final int select_action_menu_copy = 2131361975;
		public static final int select_action_menu_cut = 2131361974;
		public static final int select_action_menu_paste = 2131361976;
		public static final int select_action_menu_select_all = 2131361973;
		public static final int select_action_menu_share = 2131361977;
		public static final int select_action_menu_text_processing_menus = 2131361978;
		public static final int select_action_menu_web_search = 2131361979;
		public static final int selected_color_view = 2131361814;
		public static final int selected_color_view_border = 2131361813;
		public static final int shell_container = 2131361799;
		public static final int statistics_layout = 2131361923;
		public static final int statistics_layout_content = 2131361924;
		public static final int stop_reload_button = 2131361917;
		public static final int tab_launching_background_image = 2131361944;
		public static final int tab_launching_cover = 2131361943;
		public static final int tab_launching_cover_name = 2131361946;
		public static final int tab_launching_cover_outter = 2131361945;
		public static final int tab_launching_cover_step_info = 2131361947;
		public static final int tab_page_copy_cover = 2131361949;
		public static final int tab_switching_cover = 2131361948;
		public static final int text = 2131361804;
		public static final int time_picker = 2131361846;
		public static final int title = 2131361812;
		public static final int toolbar = 2131361916;
		public static final int url = 2131361918;
		public static final int web_speed = 2131361937;
		public static final int web_speed_value = 2131361938;
		public static final int year = 2131361952;
	}

	public static final class layout
	{
		public static final int autofill_keyboard_accessory_icon = 2130903041;
		public static final int autofill_keyboard_accessory_item = 2130903042;
		public static final int browser_main_view = 2130903043;
		public static final int browser_overlay_view = 2130903044;
		public static final int color_picker_advanced_component = 2130903045;
		public static final int color_picker_dialog_content = 2130903046;
		public static final int color_picker_dialog_title = 2130903047;
		public static final int content_shell_activity = 2130903048;
		public static final int date_time_picker_dialog = 2130903056;
		public static final int date_time_suggestion = 2130903057;
		public static final int dropdown_item = 2130903059;
		public static final int js_dialog_confirm = 2130903061;
		public static final int js_dialog_scrollview = 2130903062;
		public static final int js_dialog_selection = 2130903063;
		public static final int multi_field_time_picker_dialog = 2130903068;
		public static final int shell_view = 2130903070;
		public static final int statistics_layout = 2130903071;
		public static final int tab_launch_cover = 2130903072;
		public static final int tab_switch_cover = 2130903073;
		public static final int two_field_date_picker = 2130903074;
	}

	public static final class menu
	{
		public static final int select_action_menu = 2131427328;
	}

	public static final class raw
	{
		public static final int content_shell = 2130968576;
		public static final int devtools_resources_49_v1 = 2130968577;
		public static final int empty = 2130968578;
		public static final int icudtl = 2130968579;
		public static final int natives_blob_32 = 2130968580;
		public static final int snapshot_blob_32 = 2130968581;
		public static final int startup_parameters = 2130968582;
		public static final int startup_parameters_devtools = 2130968583;
		public static final int system_js = 2130968584;
	}

	public static final class string
	{
		public static final int BackToHomepage = 2131034113;
		public static final int CPU_rate = 2131034117;
		public static final int FPS = 2131034116;
		public static final int JsDialog_Cancel = 2131034124;
		public static final int JsDialog_Confirm = 2131034123;
		public static final int JsDialog_No = 2131034126;
		public static final int JsDialog_Yes = 2131034125;
		public static final int Render1_rate = 2131034118;
		public static final int Render2_rate = 2131034119;
		public static final int accessibility_date_picker_month = 2131034157;
		public static final int accessibility_date_picker_week = 2131034161;
		public static final int accessibility_date_picker_year = 2131034158;
		public static final int accessibility_datetime_picker_date = 2131034175;
		public static final int accessibility_datetime_picker_time = 2131034176;
		public static final int accessibility_time_picker_ampm = 2131034170;
		public static final int accessibility_time_picker_hour = 2131034166;
		public static final int accessibility_time_picker_milli = 2131034169;
		public static final int accessibility_time_picker_minute = 2131034167;
		public static final int accessibility_time_picker_second = 2131034168;
		public static final int actionbar_share = 2131034127;
		public static final int actionbar_textselection_title = 2131034129;
		public static final int actionbar_web_search = 2131034128;
		public static final int autofill_keyboard_accessory_content_description = 2131034182;
		public static final int autofill_popup_content_description = 2131034180;
		public static final int browser_process_initialization_failed = 2131034183;
		public static final int color_picker_button_black = 2131034154;
		public static final int color_picker_button_blue = 2131034150;
		public static final int color_picker_button_cancel = 2131034146;
		public static final int color_picker_button_cyan = 2131034149;
		public static final int color_picker_button_green = 2131034151;
		public static final int color_picker_button_magenta = 2131034152;
		public static final int color_picker_button_more = 2131034141;
		public static final int color_picker_button_red = 2131034148;
		public static final int color_picker_button_set = 2131034145;
		public static final int color_picker_button_white = 2131034155;
		public static final int color_picker_button_yellow = 2131034153;
		public static final int color_picker_dialog_title = 2131034147;
		public static final int color_picker_hue = 2131034142;
		public static final int color_picker_saturation = 2131034143;
		public static final int color_picker_value = 2131034144;
		public static final int copy_to_clipboard_failure_message = 2131034156;
		public static final int date_picker_dialog_clear = 2131034179;
		public static final int date_picker_dialog_other_button_label = 2131034177;
		public static final int date_picker_dialog_set = 2131034159;
		public static final int date_picker_dialog_title = 2131034178;
		public static final int date_time_picker_dialog_title = 2131034174;
		public static final int ip = 2131034121;
		public static final int js_menory = 2131034122;
		public static final int low_memory_error = 2131034139;
		public static final int media_player_error_button = 2131034133;
		public static final int media_player_error_text_invalid_progressive_playback = 2131034131;
		public static final int media_player_error_text_unknown = 2131034132;
		public static final int media_player_error_title = 2131034130;
		public static final int media_player_loading_video = 2131034134;
		public static final int menory_free = 2131034115;
		public static final int menory_total = 2131034114;
		public static final int month_picker_dialog_title = 2131034160;
		public static final int opening_file_error = 2131034140;
		public static final int password_generation_popup_content_description = 2131034181;
		public static final int profiler_error_toast = 2131034138;
		public static final int profiler_no_storage_toast = 2131034137;
		public static final int profiler_started_toast = 2131034135;
		public static final int profiler_stopped_toast = 2131034136;
		public static final int time_picker_dialog_am = 2131034163;
		public static final int time_picker_dialog_hour_minute_separator = 2131034171;
		public static final int time_picker_dialog_minute_second_separator = 2131034172;
		public static final int time_picker_dialog_pm = 2131034164;
		public static final int time_picker_dialog_second_subsecond_separator = 2131034173;
		public static final int time_picker_dialog_title = 2131034165;
		public static final int url_hint = 2131034184;
		public static final int web_speed = 2131034120;
		public static final int week_picker_dialog_title = 2131034162;
	}

	public static final class style
	{
		public static final int ButtonCompat = 2131099658;
		public static final int ButtonCompatBase = 2131099657;
		public static final int ButtonCompatBorderless = 2131099659;
		public static final int ButtonCompatBorderlessOverlay = 2131099656;
		public static final int ButtonCompatOverlay = 2131099655;
		public static final int DropdownPopupWindow = 2131099654;
		public static final int SelectActionMenuShare = 2131099652;
		public static final int SelectActionMenuWebSearch = 2131099653;
		public static final int SelectPopupDialog = 2131099651;
		public static final int StaticsFont = 2131099650;
	}

	public static final class styleable
	{
		public static final int[] ButtonCompat = new int[] { 2130771970 };
		public static final int ButtonCompat_buttonColor = 0;
	}
}
