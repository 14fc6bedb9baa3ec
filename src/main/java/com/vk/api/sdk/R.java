package com.vk.api.sdk;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int coordinatorLayoutStyle = 2130837623;
        public static final int font = 2130837642;
        public static final int fontProviderAuthority = 2130837644;
        public static final int fontProviderCerts = 2130837645;
        public static final int fontProviderFetchStrategy = 2130837646;
        public static final int fontProviderFetchTimeout = 2130837647;
        public static final int fontProviderPackage = 2130837648;
        public static final int fontProviderQuery = 2130837649;
        public static final int fontStyle = 2130837650;
        public static final int fontWeight = 2130837651;
        public static final int keylines = 2130837669;
        public static final int layout_anchor = 2130837671;
        public static final int layout_anchorGravity = 2130837672;
        public static final int layout_behavior = 2130837673;
        public static final int layout_dodgeInsetEdges = 2130837674;
        public static final int layout_insetEdge = 2130837675;
        public static final int layout_keyline = 2130837676;
        public static final int statusBarBackground = 2130837736;
    }

    public static final class bool {

        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {

        private color() {}

        public static final int notification_action_color_filter = 2130968679;
        public static final int notification_icon_bg_color = 2130968680;
        public static final int notification_material_background_media_default_color = 2130968681;
        public static final int primary_text_default_material_dark = 2130968686;
        public static final int ripple_material_light = 2130968691;
        public static final int secondary_text_default_material_dark = 2130968692;
        public static final int secondary_text_default_material_light = 2130968693;
    }

    public static final class dimen {

        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131034207;
        public static final int compat_button_inset_vertical_material = 2131034208;
        public static final int compat_button_padding_horizontal_material = 2131034209;
        public static final int compat_button_padding_vertical_material = 2131034210;
        public static final int compat_control_corner_material = 2131034211;
        public static final int notification_action_icon_size = 2131034221;
        public static final int notification_action_text_size = 2131034222;
        public static final int notification_big_circle_margin = 2131034223;
        public static final int notification_content_margin_start = 2131034224;
        public static final int notification_large_icon_height = 2131034225;
        public static final int notification_large_icon_width = 2131034226;
        public static final int notification_main_column_padding_top = 2131034227;
        public static final int notification_media_narrow_margin = 2131034228;
        public static final int notification_right_icon_size = 2131034229;
        public static final int notification_right_side_padding_top = 2131034230;
        public static final int notification_small_icon_background_padding = 2131034231;
        public static final int notification_small_icon_size_as_large = 2131034232;
        public static final int notification_subtext_size = 2131034233;
        public static final int notification_top_pad = 2131034234;
        public static final int notification_top_pad_large_text = 2131034235;
    }

    public static final class drawable {

        private drawable() {}

        public static final int notification_action_background = 2131099851;
        public static final int notification_bg = 2131099852;
        public static final int notification_bg_low = 2131099853;
        public static final int notification_bg_low_normal = 2131099854;
        public static final int notification_bg_low_pressed = 2131099855;
        public static final int notification_bg_normal = 2131099856;
        public static final int notification_bg_normal_pressed = 2131099857;
        public static final int notification_icon_background = 2131099858;
        public static final int notification_template_icon_bg = 2131099859;
        public static final int notification_template_icon_low_bg = 2131099860;
        public static final int notification_tile_bg = 2131099861;
        public static final int notify_panel_notification_icon_bg = 2131099862;
    }

    public static final class id {

        private id() {}

        public static final int action0 = 2131165248;
        public static final int action_container = 2131165256;
        public static final int action_divider = 2131165258;
        public static final int action_image = 2131165259;
        public static final int action_text = 2131165265;
        public static final int actions = 2131165266;
        public static final int async = 2131165274;
        public static final int blocking = 2131165278;
        public static final int bottom = 2131165279;
        public static final int cancel_action = 2131165283;
        public static final int chronometer = 2131165289;
        public static final int end = 2131165332;
        public static final int end_padder = 2131165333;
        public static final int forever = 2131165343;
        public static final int icon = 2131165348;
        public static final int icon_group = 2131165349;
        public static final int info = 2131165360;
        public static final int italic = 2131165362;
        public static final int left = 2131165371;
        public static final int line1 = 2131165374;
        public static final int line3 = 2131165375;
        public static final int media_actions = 2131165399;
        public static final int none = 2131165407;
        public static final int normal = 2131165408;
        public static final int notification_background = 2131165409;
        public static final int notification_main_column = 2131165410;
        public static final int notification_main_column_container = 2131165411;
        public static final int progress = 2131165418;
        public static final int right = 2131165424;
        public static final int right_icon = 2131165426;
        public static final int right_side = 2131165427;
        public static final int start = 2131165472;
        public static final int status_bar_latest_event_content = 2131165473;
        public static final int tag_transition_group = 2131165477;
        public static final int text = 2131165478;
        public static final int text2 = 2131165479;
        public static final int time = 2131165484;
        public static final int title = 2131165485;
        public static final int top = 2131165488;
        public static final int webView = 2131165522;
    }

    public static final class integer {

        private integer() {}

        public static final int cancel_button_image_alpha = 2131230722;
        public static final int status_bar_notification_info_maxnum = 2131230726;
    }

    public static final class layout {

        private layout() {}

        public static final int notification_action = 2131296312;
        public static final int notification_action_tombstone = 2131296313;
        public static final int notification_media_action = 2131296314;
        public static final int notification_media_cancel_action = 2131296315;
        public static final int notification_template_big_media = 2131296316;
        public static final int notification_template_big_media_custom = 2131296317;
        public static final int notification_template_big_media_narrow = 2131296318;
        public static final int notification_template_big_media_narrow_custom = 2131296319;
        public static final int notification_template_custom_big = 2131296320;
        public static final int notification_template_icon_group = 2131296321;
        public static final int notification_template_lines_media = 2131296322;
        public static final int notification_template_media = 2131296323;
        public static final int notification_template_media_custom = 2131296324;
        public static final int notification_template_part_chronometer = 2131296325;
        public static final int notification_template_part_time = 2131296326;
        public static final int vk_webview_auth_dialog = 2131296332;
    }

    public static final class string {

        private string() {}

        public static final int status_bar_notification_info_overflow = 2131492990;
        public static final int vk_captcha_hint = 2131492991;
        public static final int vk_confirm = 2131492992;
        public static final int vk_retry = 2131492993;
    }

    public static final class style {

        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131558660;
        public static final int TextAppearance_Compat_Notification_Info = 2131558661;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131558662;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558663;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558664;
        public static final int TextAppearance_Compat_Notification_Media = 2131558665;
        public static final int TextAppearance_Compat_Notification_Time = 2131558666;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131558667;
        public static final int TextAppearance_Compat_Notification_Title = 2131558668;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131558669;
        public static final int VK_Transparent = 2131558701;
        public static final int Widget_Compat_NotificationActionContainer = 2131558774;
        public static final int Widget_Compat_NotificationActionText = 2131558775;
        public static final int Widget_Support_CoordinatorLayout = 2131558776;
    }

    public static final class styleable {

        private styleable() {}

        public static final int[] CoordinatorLayout = { 2130837669, 2130837736 };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130837671, 2130837672, 2130837673, 2130837674,
                2130837675, 2130837676 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = { 2130837644, 2130837645, 2130837646, 2130837647, 2130837648, 2130837649 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130837642, 2130837650, 2130837651 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
