/*
 * Holds compile-time integer constants grouped into nested final classes, with no methods and no
 * state that changes at run time. Most nested classes map names to single int values. The first
 * class pairs two six-element int arrays with index constants from 0 to 5 that name positions
 * within those arrays. Other code reads these values directly, so there is no call order, but each
 * array's element order and its index constants must be kept in step.
 */
package android.support.a;

public final class a {

  public static final class h {
    /**
     * Six int values read by position; the FontFamily_* constants below give each entry's index,
     * from 0 for the first to 5 for the last.
     */
    public static final int[] FontFamily = new int[] {
      2130968802,
      2130968803,
      2130968804,
      2130968805,
      2130968806,
      2130968807,
    };

    /**
     * Six int values read by position through the FontFamilyFont_* constants, so reordering these
     * entries silently changes what each index constant selects.
     */
    public static final int[] FontFamilyFont = new int[] {
      16844082,
      16844083,
      16844095,
      2130968800,
      2130968808,
      2130968809,
    };

    /**
     * Index constants are declared by name, not by value: android_fontWeight is 1 and
     * android_fontStyle is 2, so FontFamilyFont[FontFamilyFont_android_fontStyle] reads the third
     * entry, 16844095, not the second.
     */
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    /**
     * The remaining indices, 3 to 5, select the last three entries of FontFamilyFont in the order
     * they are declared here.
     */
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
    /**
     * Here declaration order matches index order, 0 through 5, one per FontFamily entry; any index
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
  }

  /**
   * Values rise in declaration order, by one within the compat_ group and within the notification_
   * group, with a gap between the two groups.
   */
  public static final class b {
    public static final int compat_button_inset_horizontal_material = 2131165278;
    public static final int compat_button_inset_vertical_material = 2131165279;
    public static final int compat_button_padding_horizontal_material = 2131165280;
    public static final int compat_button_padding_vertical_material = 2131165281;
    public static final int compat_control_corner_material = 2131165282;
    public static final int notification_action_icon_size = 2131165357;
    public static final int notification_action_text_size = 2131165358;
    public static final int notification_big_circle_margin = 2131165359;
    public static final int notification_content_margin_start = 2131165360;
    public static final int notification_large_icon_height = 2131165361;
    public static final int notification_large_icon_width = 2131165362;
    public static final int notification_main_column_padding_top = 2131165363;
    public static final int notification_media_narrow_margin = 2131165364;
    public static final int notification_right_icon_size = 2131165365;
    public static final int notification_right_side_padding_top = 2131165366;
    public static final int notification_small_icon_background_padding = 2131165367;
    public static final int notification_small_icon_size_as_large = 2131165368;
    public static final int notification_subtext_size = 2131165369;
    public static final int notification_top_pad = 2131165370;
    public static final int notification_top_pad_large_text = 2131165371;
  }

  /**
   * Twelve values rising by one from the first to the last, one per name.
   */
  public static final class c {
    public static final int notification_action_background = 2131230902;
    public static final int notification_bg = 2131230903;
    public static final int notification_bg_low = 2131230904;
    public static final int notification_bg_low_normal = 2131230905;
    public static final int notification_bg_low_pressed = 2131230906;
    public static final int notification_bg_normal = 2131230907;
    public static final int notification_bg_normal_pressed = 2131230908;
    public static final int notification_icon_background = 2131230909;
    public static final int notification_template_icon_bg = 2131230910;
    public static final int notification_template_icon_low_bg = 2131230911;
    public static final int notification_tile_bg = 2131230912;
    public static final int notify_panel_notification_icon_bg = 2131230913;
  }

  /**
   * Values rise in declaration order but with gaps, for example from 2131296281 to 2131296283, so
   * no constant can be derived from its neighbour by adding one.
   */
  public static final class d {
    public static final int action_container = 2131296281;
    public static final int action_divider = 2131296283;
    public static final int action_image = 2131296284;
    public static final int action_text = 2131296290;
    public static final int actions = 2131296291;
    public static final int async = 2131296317;
    public static final int blocking = 2131296331;
    public static final int chronometer = 2131296343;
    public static final int forever = 2131296401;
    public static final int icon = 2131296413;
    public static final int icon_group = 2131296415;
    public static final int info = 2131296423;
    public static final int italic = 2131296428;
    public static final int line1 = 2131296442;
    public static final int line3 = 2131296443;
    public static final int normal = 2131296468;
    public static final int notification_background = 2131296469;
    public static final int notification_main_column = 2131296470;
    public static final int notification_main_column_container = 2131296471;
    public static final int right_icon = 2131296504;
    public static final int right_side = 2131296505;
    public static final int tag_transition_group = 2131296563;
    public static final int text = 2131296564;
    public static final int text2 = 2131296565;
    public static final int time = 2131296572;
    public static final int title = 2131296576;
  }

  public static final class g {
    public static final int status_bar_notification_info_overflow = 2131558710;
  }

  /**
   * Values rise in pairs that are consecutive within each pair: 2131427393 and 2131427394,
   * 2131427401 and 2131427402, 2131427406 and 2131427407.
   */
  public static final class f {
    public static final int notification_action = 2131427393;
    public static final int notification_action_tombstone = 2131427394;
    public static final int notification_template_custom_big = 2131427401;

    public static final int notification_template_icon_group = 2131427402;
    public static final int notification_template_part_chronometer = 2131427406;
    public static final int notification_template_part_time = 2131427407;
  }

  /**
   * Four rising values, with gaps after the second and third.
   */
  public static final class a_2 {
    public static final int notification_action_color_filter = 2131099912;

    public static final int notification_icon_bg_color = 2131099913;
    public static final int ripple_material_light = 2131099982;
    public static final int secondary_text_default_material_light = 2131099986;
  }

  public static final class e {
    public static final int status_bar_notification_info_maxnum = 2131361802;
  }

}
