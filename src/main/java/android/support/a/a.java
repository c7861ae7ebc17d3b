/*
 * Holds int constants grouped into nested classes by kind (drawable, id, layout, dimen, integer,
 * color, string, styleable), plus two int arrays with index constants for reading them. Nothing
 * here runs logic; callers only read the fields. Each field is a static final int set from a
 * literal, so Java treats it as a compile-time constant and copies its value into the code that
 * references it; a changed value reaches only callers that are recompiled.
 */
package android.support.a;

/**
 * Final and holding only static nested classes, so members are reached as a.drawable.name,
 * a.id.name and so on without any instance.
 */
public final class a {
    /**
     * Constants named for notification backgrounds and icon tiles; each of the twelve values is
     * distinct within this group.
     */
    public static final class drawable {
        public static final int notification_action_background = 2130837665;
        public static final int notification_bg = 2130837666;
        public static final int notification_bg_low = 2130837667;
        public static final int notification_bg_low_normal = 2130837668;
        public static final int notification_bg_low_pressed = 2130837669;
        public static final int notification_bg_normal = 2130837670;
        public static final int notification_bg_normal_pressed = 2130837671;
        public static final int notification_icon_background = 2130837672;
        public static final int notification_template_icon_bg = 2130837691;
        public static final int notification_template_icon_low_bg = 2130837692;
        public static final int notification_tile_bg = 2130837673;
        public static final int notify_panel_notification_icon_bg = 2130837674;
    }

    /**
     * Identifier constants; each of the 25 values here is distinct, so a value maps back to
     * exactly one name in this group.
     */
    public static final class id {
        public static final int action_container = 2131689755;
        public static final int action_divider = 2131689762;
        public static final int action_image = 2131689756;
        public static final int action_text = 2131689757;
        public static final int actions = 2131689771;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int chronometer = 2131689767;
        public static final int forever = 2131689616;
        public static final int icon = 2131689648;
        public static final int icon_group = 2131689772;
        public static final int info = 2131689768;
        public static final int italic = 2131689617;
        public static final int line1 = 2131689504;
        public static final int line3 = 2131689505;
        public static final int normal = 2131689580;
        public static final int notification_background = 2131689770;
        public static final int notification_main_column = 2131689764;
        public static final int notification_main_column_container = 2131689763;
        public static final int right_icon = 2131689769;
        public static final int right_side = 2131689765;
        public static final int text = 2131689527;
        public static final int text2 = 2131689528;
        public static final int time = 2131689766;
        public static final int title = 2131689534;
    }

    /**
     * Six layout constants for the notification action, tombstone, custom big, icon-group and time
     * or chronometer parts.
     */
    public static final class layout {
        public static final int notification_action = 2130903103;
        public static final int notification_action_tombstone = 2130903104;
        public static final int notification_template_custom_big = 2130903111;
        public static final int notification_template_icon_group = 2130903112;
        public static final int notification_template_part_chronometer = 2130903116;
        public static final int notification_template_part_time = 2130903117;
    }

    /**
     * Dimension constants: five named compat_* for button inset, padding and corner, and the rest
     * for notification sizes, paddings and margins.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
    }

    /**
     * Single constant, named for the maximum count shown in the notification info area.
     */
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    /**
     * Color constants, four in all, for notification filters, icon backgrounds, ripple and
     * secondary text.
     */
    public static final class color {
        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;
    }

    /**
     * Single string constant, named for the text shown when the notification info count overflows.
     */
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230747;
    }

    /**
     * Two kinds of members: int arrays that list the attributes of a group, and int constants
     * named Group_attribute that give a position within those arrays.
     */
    public static final class styleable {
        /**
         * FontFamilyFont indices follow array order, not name order: fontStyle is 0, font is 1 and
         * fontWeight is 2, all within the three-element FontFamilyFont array.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * FontFamily indices run from 0 to 5, matching the six entries of the FontFamily array;
         * for example, FontFamily_fontProviderFetchTimeout = 5 selects its last entry.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * The order of these entries fixes the meaning of the FontFamily_* indices above, so
         * reordering entries requires renumbering those constants.
         */
        public static final int[] FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
        /**
         * Three entries addressed by FontFamilyFont_fontStyle, FontFamilyFont_font and
         * FontFamilyFont_fontWeight; adding an entry calls for a matching index constant.
         */
        public static final int[] FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
    }
}
