package com.letv.smartControl.ui;

public final class R {
    public static final class styleable {
        public static final int ButtonCompat_buttonColor = 0;

        public static final int[] ButtonCompat = { R.attr.buttonColor };
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;

        public static final int AppTheme = 0x7f060001;

        public static final int StaticsFont = 0x7f060002;

        public static final int SelectPopupDialog = 0x7f060003;

        public static final int SelectActionMenuShare = 0x7f060004;

        public static final int SelectActionMenuWebSearch = 0x7f060005;

        public static final int DropdownPopupWindow = 0x7f060006;

        public static final int ButtonCompat = 0x7f06000a;

        public static final int ButtonCompatBase = 0x7f060009;

        public static final int ButtonCompatBorderless = 0x7f06000b;

        public static final int ButtonCompatBorderlessOverlay = 0x7f060008;

        public static final int ButtonCompatOverlay = 0x7f060007;

    }

    public static final class string {
        public static final int BackToHomepage = 0x7f050001;

        public static final int app_name = 0x7f050000;

        public static final int menory_total = 0x7f050002;

        public static final int menory_free = 0x7f050003;

        public static final int FPS = 0x7f050004;

        public static final int CPU_rate = 0x7f050005;

        public static final int Render1_rate = 0x7f050006;

        public static final int Render2_rate = 0x7f050007;

        public static final int web_speed = 0x7f050008;

        public static final int ip = 0x7f050009;

        public static final int js_menory = 0x7f05000a;

        public static final int JsDialog_Cancel = 0x7f05000c;

        public static final int JsDialog_Confirm = 0x7f05000b;

        public static final int JsDialog_Yes = 0x7f05000d;

        public static final int JsDialog_No = 0x7f05000e;

        public static final int actionbar_share = 0x7f05000f;

        public static final int actionbar_textselection_title = 0x7f050011;

        public static final int actionbar_web_search = 0x7f050010;
        /** Media Player
         */
        public static final int media_player_error_title = 0x7f050012;

        public static final int media_player_error_text_invalid_progressive_playback = 0x7f050013;

        public static final int media_player_error_text_unknown = 0x7f050014;

        public static final int media_player_error_button = 0x7f050015;

        public static final int media_player_loading_video = 0x7f050016;

        public static final int profiler_started_toast = 0x7f050017;

        public static final int profiler_stopped_toast = 0x7f050018;

        public static final int profiler_no_storage_toast = 0x7f050019;

        public static final int profiler_error_toast = 0x7f05001a;

        public static final int low_memory_error = 0x7f05001b;

        public static final int opening_file_error = 0x7f05001c;
        /** Color Picker
 */
        public static final int color_picker_button_more = 0x7f05001d;

        public static final int color_picker_hue = 0x7f05001e;

        public static final int color_picker_saturation = 0x7f05001f;

        public static final int color_picker_value = 0x7f050020;

        public static final int color_picker_button_set = 0x7f050021;

        public static final int color_picker_button_cancel = 0x7f050022;

        public static final int color_picker_dialog_title = 0x7f050023;

        public static final int color_picker_button_cyan = 0x7f050025;

        public static final int color_picker_button_blue = 0x7f050026;

        public static final int color_picker_button_red = 0x7f050024;

        public static final int color_picker_button_green = 0x7f050027;

        public static final int color_picker_button_magenta = 0x7f050028;

        public static final int color_picker_button_yellow = 0x7f050029;

        public static final int color_picker_button_black = 0x7f05002a;

        public static final int copy_to_clipboard_failure_message = 0x7f05002c;

        public static final int color_picker_button_white = 0x7f05002b;
        /** Date, Time Picker
 */
        public static final int accessibility_date_picker_month = 0x7f05002d;

        public static final int accessibility_date_picker_year = 0x7f05002e;

        public static final int date_picker_dialog_set = 0x7f05002f;

        public static final int month_picker_dialog_title = 0x7f050030;

        public static final int week_picker_dialog_title = 0x7f050032;

        public static final int accessibility_date_picker_week = 0x7f050031;

        public static final int time_picker_dialog_am = 0x7f050033;

        public static final int time_picker_dialog_title = 0x7f050035;

        public static final int time_picker_dialog_pm = 0x7f050034;

        public static final int date_time_picker_dialog_title = 0x7f05003e;

        public static final int accessibility_datetime_picker_date = 0x7f05003f;

        public static final int accessibility_datetime_picker_time = 0x7f050040;

        public static final int accessibility_time_picker_hour = 0x7f050036;

        public static final int accessibility_time_picker_minute = 0x7f050037;

        public static final int accessibility_time_picker_second = 0x7f050038;

        public static final int accessibility_time_picker_ampm = 0x7f05003a;

        public static final int time_picker_dialog_hour_minute_separator = 0x7f05003b;

        public static final int time_picker_dialog_minute_second_separator = 0x7f05003c;

        public static final int time_picker_dialog_second_subsecond_separator = 0x7f05003d;

        public static final int accessibility_time_picker_milli = 0x7f050039;

        public static final int date_picker_dialog_other_button_label = 0x7f050041;

        public static final int date_picker_dialog_title = 0x7f050042;

        public static final int date_picker_dialog_clear = 0x7f050043;

        public static final int autofill_popup_content_description = 0x7f050044;

        public static final int password_generation_popup_content_description = 0x7f050045;

        public static final int autofill_keyboard_accessory_content_description = 0x7f050046;

        public static final int browser_process_initialization_failed = 0x7f050047;

        public static final int url_hint = 0x7f050048;

    }

    public static final class raw {
        public static final int content_shell = 0x7f040000;

        public static final int devtools_resources_49_v1 = 0x7f040001;

        public static final int empty = 0x7f040002;

        public static final int icudtl = 0x7f040003;

        public static final int natives_blob_32 = 0x7f040004;

        public static final int snapshot_blob_32 = 0x7f040005;

        public static final int startup_parameters = 0x7f040006;

        public static final int startup_parameters_devtools = 0x7f040007;

        public static final int system_js = 0x7f040008;

    }

    public static final class menu {
        public static final int select_action_menu = 0x7f0b0000;

    }

    public static final class layout {

        public static final int browser_main_view = 0x7f030003;

        public static final int browser_overlay_view = 0x7f030004;

        public static final int content_shell_activity = 0x7f030008;

        public static final int shell_view = 0x7f03001e;

        public static final int tab_launch_cover = 0x7f030020;

        public static final int tab_switch_cover = 0x7f030021;

        public static final int color_picker_advanced_component = 0x7f030005;

        public static final int color_picker_dialog_content = 0x7f030006;

        public static final int color_picker_dialog_title = 0x7f030007;

        public static final int autofill_keyboard_accessory_icon = 0x7f030001;

        public static final int autofill_keyboard_accessory_item = 0x7f030002;

        public static final int date_time_picker_dialog = 0x7f030010;

        public static final int date_time_suggestion = 0x7f030011;

        public static final int two_field_date_picker = 0x7f030022;

        public static final int multi_field_time_picker_dialog = 0x7f03001c;

        public static final int dropdown_item = 0x7f030013;

        public static final int statistics_layout = 0x7f03001f;

        public static final int js_dialog_confirm = 0x7f030015;

        public static final int js_dialog_scrollview = 0x7f030016;

        public static final int js_dialog_selection = 0x7f030017;

    }

    public static final class id {

        public static final int next = 0x7f0a0080;

        public static final int prev = 0x7f0a007f;

        public static final int stop_reload_button = 0x7f0a007d;

        public static final int toolbar = 0x7f0a007c;

        public static final int container = 0x7f0a007b;

        public static final int url = 0x7f0a007e;

        public static final int tab_launching_background_image = 0x7f0a0098;

        public static final int tab_launching_cover = 0x7f0a0097;

        public static final int tab_launching_cover_outter = 0x7f0a0099;

        public static final int tab_launching_cover_name = 0x7f0a009a;

        public static final int tab_launching_cover_step_info = 0x7f0a009b;

        public static final int tab_switching_cover = 0x7f0a009c;

        public static final int tab_page_copy_cover = 0x7f0a009d;

        public static final int FPS_layout = 0x7f0a0089;

        public static final int FPS_value = 0x7f0a008a;

        public static final int CPU_rate_layout = 0x7f0a008b;

        public static final int CPU_rate_value = 0x7f0a008c;

        public static final int Render1_rate_layout = 0x7f0a008d;

        public static final int Render1_rate_value = 0x7f0a008e;

        public static final int Render2_rate_layout = 0x7f0a008f;

        public static final int Render2_rate_value = 0x7f0a0090;

        public static final int web_speed = 0x7f0a0091;

        public static final int web_speed_value = 0x7f0a0092;

        public static final int ip = 0x7f0a0093;

        public static final int ip_value = 0x7f0a0094;

        public static final int js_menory = 0x7f0a0095;

        public static final int js_menory_value = 0x7f0a0096;

        public static final int js_confirm_title = 0x7f0a0047;

        public static final int js_confirm_context = 0x7f0a0048;

        public static final int js_selection_title = 0x7f0a004d;

        public static final int js_selection_context = 0x7f0a004e;

        public static final int detail_scroll_view = 0x7f0a004b;

        public static final int detail_text_view = 0x7f0a004c;

        public static final int btn_selection_positive = 0x7f0a004f;

        public static final int btn_selection_negative = 0x7f0a0050;

        public static final int js_scrollview_container = 0x7f0a0049;

        public static final int btn_close_confirm = 0x7f0a004a;

        public static final int memory_total_layout = 0x7f0a0085;

        public static final int memory_total_value = 0x7f0a0086;

        public static final int memory_free_layout = 0x7f0a0087;

        public static final int memory_free_value = 0x7f0a0088;

        public static final int statistics_layout = 0x7f0a0083;

        public static final int statistics_layout_content = 0x7f0a0084;

        public static final int device_info_dialog = 0x7f0a0046;

        public static final int browser_main_delegate = 0x7f0a0006;

        public static final int shell_container = 0x7f0a0007;

        public static final int browser_video_layer = 0x7f0a0005;

        public static final int browser_mid_layer = 0x7f0a0009;

        public static final int browser_overlay = 0x7f0a0008;

        public static final int browser_over_layer = 0x7f0a000b;

        public static final int custom_dialog_layer = 0x7f0a000a;

        public static final int text = 0x7f0a000c;

        public static final int autofill_keyboard_accessory_item_label = 0x7f0a0003;

        public static final int autofill_keyboard_accessory_item_sublabel = 0x7f0a0004;

        public static final int seek_bar = 0x7f0a000f;

        public static final int gradient = 0x7f0a000e;

        public static final int gradient_border = 0x7f0a000d;

        public static final int title = 0x7f0a0014;

        public static final int color_picker_advanced = 0x7f0a0010;

        public static final int color_picker_simple = 0x7f0a0011;

        public static final int more_colors_button = 0x7f0a0013;

        public static final int more_colors_button_border = 0x7f0a0012;

        public static final int selected_color_view_border = 0x7f0a0015;

        public static final int selected_color_view = 0x7f0a0016;

        public static final int color_button_swatch = 0x7f0a00b4;

        public static final int dropdown_popup_window = 0x7f0a0000;

        public static final int dropdown_label = 0x7f0a0041;

        public static final int dropdown_label_wrapper = 0x7f0a0040;

        public static final int dropdown_sublabel = 0x7f0a0042;

        public static final int dropdown_icon = 0x7f0a0043;

        public static final int date_picker = 0x7f0a0035;

        public static final int time_picker = 0x7f0a0036;

        public static final int date_time_suggestion = 0x7f0a0037;

        public static final int date_time_suggestion_value = 0x7f0a0038;

        public static final int date_time_suggestion_label = 0x7f0a0039;

        public static final int pickers = 0x7f0a009e;

        public static final int position_in_year = 0x7f0a009f;

        public static final int year = 0x7f0a00a0;

        public static final int second = 0x7f0a0076;

        public static final int second_colon = 0x7f0a0075;

        public static final int minute = 0x7f0a0074;

        public static final int hour = 0x7f0a0073;

        public static final int ampm = 0x7f0a0079;

        public static final int milli = 0x7f0a0078;

        public static final int second_dot = 0x7f0a0077;

        public static final int contentview_holder = 0x7f0a0082;

        public static final int seldanix_contentview_container = 0x7f0a0081;

        public static final int select_action_menu_select_all = 0x7f0a00b5;

        public static final int select_action_menu_cut = 0x7f0a00b6;

        public static final int select_action_menu_copy = 0x7f0a00b7;

        public static final int select_action_menu_paste = 0x7f0a00b8;

        public static final int select_action_menu_share = 0x7f0a00b9;

        public static final int select_action_menu_text_processing_menus = 0x7f0a00ba;

        public static final int select_action_menu_web_search = 0x7f0a00bb;

    }

    public static final class drawable {

        public static final int arrow = 0x7f020000;

        public static final int arrow_38 = 0x7f020001;

        public static final int autofill_chip_inset = 0x7f020002;

        public static final int black_dialog_button_shape_press = 0x7f02001c;

        public static final int black_dialog_button_shape_release = 0x7f02001d;

        public static final int black_dialog_button_selector = 0x7f02001b;

        public static final int button_borderless_compat = 0x7f02003f;

        public static final int button_compat = 0x7f020040;

        public static final int button_compat_shape = 0x7f020041;

        public static final int click_wave = 0x7f020042;

        public static final int ic_search = 0x7f02005c;

        public static final int ic_menu_share_holo_light = 0x7f02005a;

        public static final int ic_refresh = 0x7f02005b;

        public static final int color_button_background = 0x7f020045;

        public static final int color_picker_advanced_select_handle = 0x7f020046;

        public static final int color_picker_border = 0x7f020047;

        public static final int dialog_background = 0x7f02004b;

        public static final int dropdown_label_color = 0x7f02004d;

        public static final int dropdown_popup_background = 0x7f02004e;

        public static final int dropdown_popup_background_up = 0x7f020050;

        public static final int dropdown_popup_background_down = 0x7f02004f;

        public static final int ondemand_overlay = 0x7f02006d;

        public static final int verify_checkmark = 0x7f02009f;

        public static final int progress = 0x7f020072;

        public static final int ic_launcher = 0x7f020059;

    }

    public static final class dimen {
        public static final int color_picker_gradient_margin = 0x7f070001;

        public static final int link_preview_overlay_radius = 0x7f070000;

        public static final int color_button_height = 0x7f070002;

        public static final int dropdown_item_height = 0x7f070003;

        public static final int dropdown_item_divider_height = 0x7f070004;

        public static final int keyboard_accessory_height = 0x7f070009;

        public static final int keyboard_accessory_padding = 0x7f07000a;

        public static final int keyboard_accessory_half_padding = 0x7f070008;

        public static final int keyboard_accessory_text_size = 0x7f07000b;

        public static final int keyboard_accessory_chip_height = 0x7f070007;

        public static final int config_min_scaling_span = 0x7f070005;

        public static final int config_min_scaling_touch_major = 0x7f070006;

    }

    public static final class color {
        public static final int color_picker_border_color = 0x7f090000;

        public static final int color_picker_background_color = 0x7f090001;

        public static final int dropdown_divider_color = 0x7f090002;

        public static final int dropdown_dark_divider_color = 0x7f090003;

    }

    public static final class attr {
        public static final int select_dialog_singlechoice = 0x7f010001;

        public static final int select_dialog_multichoice = 0x7f010000;

        public static final int buttonColor = 0x7f010002;

    }

    public static final class array {
        public static final int seldanix_raw_locale_paks = 0x7f080000;

    }
}
