package com.seldanix.h5runtime.resource;

public final class R {
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int arrow_38=0x7f020001;
        public static final int black_dialog_button_selector=0x7f020017;
        public static final int black_dialog_button_shape_press=0x7f020018;
        public static final int black_dialog_button_shape_release=0x7f020019;
        public static final int click_wave=0x7f020042;
        public static final int dialog_background=0x7f02004b;
    }
    public static final class id {
        public static final int CPU_rate_layout=0x7f0a008b;
        public static final int CPU_rate_value=0x7f0a008c;
        public static final int FPS_layout=0x7f0a0089;
        public static final int FPS_value=0x7f0a008a;
        public static final int Render1_rate_layout=0x7f0a008d;
        public static final int Render1_rate_value=0x7f0a008e;
        public static final int Render2_rate_layout=0x7f0a008f;
        public static final int Render2_rate_value=0x7f0a0090;
        public static final int browser_main_delegate=0x7f0a0006;
        public static final int browser_mid_layer=0x7f0a0009;
        public static final int browser_over_layer=0x7f0a000b;
        public static final int browser_overlay=0x7f0a0008;
        public static final int browser_video_layer=0x7f0a0005;
        public static final int btn_close_confirm=0x7f0a004a;
        public static final int btn_selection_negative=0x7f0a0050;
        public static final int btn_selection_positive=0x7f0a004f;
        public static final int custom_dialog_layer=0x7f0a000a;
        public static final int detail_scroll_view=0x7f0a004b;
        public static final int detail_text_view=0x7f0a004c;
        public static final int device_info_dialog=0x7f0a0046;
        public static final int ip=0x7f0a0093;
        public static final int ip_value=0x7f0a0094;
        public static final int js_confirm_context=0x7f0a0048;
        public static final int js_confirm_title=0x7f0a0047;
        public static final int js_menory=0x7f0a0095;
        public static final int js_menory_value=0x7f0a0096;
        public static final int js_scrollview_container=0x7f0a0049;
        public static final int js_selection_context=0x7f0a004e;
        public static final int js_selection_title=0x7f0a004d;
        public static final int memory_free_layout=0x7f0a0087;
        public static final int memory_free_value=0x7f0a0088;
        public static final int memory_total_layout=0x7f0a0085;
        public static final int memory_total_value=0x7f0a0086;
        public static final int shell_container=0x7f0a0007;
        public static final int statistics_layout=0x7f0a0083;
        public static final int statistics_layout_content=0x7f0a0084;
        public static final int tab_launching_background_image=0x7f0a0098;
        public static final int tab_launching_cover=0x7f0a0097;
        public static final int tab_launching_cover_name=0x7f0a009a;
        public static final int tab_launching_cover_outter=0x7f0a0099;
        public static final int tab_launching_cover_step_info=0x7f0a009b;
        public static final int tab_page_copy_cover=0x7f0a009d;
        public static final int tab_switching_cover=0x7f0a009c;
        public static final int web_speed=0x7f0a0091;
        public static final int web_speed_value=0x7f0a0092;
    }
    public static final class layout {
        public static final int browser_main_view=0x7f030003;
        public static final int browser_overlay_view=0x7f030004;
        public static final int js_dialog_confirm=0x7f030015;
        public static final int js_dialog_scrollview=0x7f030016;
        public static final int js_dialog_selection=0x7f030017;
        public static final int statistics_layout=0x7f03001f;
        public static final int tab_launch_cover=0x7f030020;
        public static final int tab_switch_cover=0x7f030021;
    }
    public static final class raw {
        public static final int startup_parameters=0x7f040006;
        public static final int startup_parameters_devtools=0x7f040007;
        public static final int system_js=0x7f040008;
    }
    public static final class string {
        public static final int BackToHomepage=0x7f050001;
        public static final int CPU_rate=0x7f050005;
        public static final int FPS=0x7f050004;
        public static final int JsDialog_Cancel=0x7f05000c;
        public static final int JsDialog_Confirm=0x7f05000b;
        public static final int JsDialog_No=0x7f05000e;
        public static final int JsDialog_Yes=0x7f05000d;
        public static final int Render1_rate=0x7f050006;
        public static final int Render2_rate=0x7f050007;
        public static final int ip=0x7f050009;
        public static final int js_menory=0x7f05000a;
        public static final int menory_free=0x7f050003;
        public static final int menory_total=0x7f050002;
        public static final int web_speed=0x7f050008;
    }
    public static final class style {
        public static final int StaticsFont=0x7f060002;
    }
}
