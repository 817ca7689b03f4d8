package androidx.viewpager;

public final class R {
   private R() {
   }

   public static final class attr {
      public static int alpha;
      public static int font;
      public static int fontProviderAuthority;
      public static int fontProviderCerts;
      public static int fontProviderFetchStrategy;
      public static int fontProviderFetchTimeout;
      public static int fontProviderPackage;
      public static int fontProviderQuery;
      public static int fontStyle;
      public static int fontVariationSettings;
      public static int fontWeight;
      public static int ttcIndex;

      static {
         R.attr.alpha = 2130903087;
         R.attr.font = 2130903203;
         R.attr.fontProviderAuthority = 2130903205;
         R.attr.fontProviderCerts = 2130903206;
         R.attr.fontProviderFetchStrategy = 2130903208;
         R.attr.fontProviderFetchTimeout = 2130903209;
         R.attr.fontProviderPackage = 2130903210;
         R.attr.fontProviderQuery = 2130903211;
         R.attr.fontStyle = 2130903213;
         R.attr.fontVariationSettings = 2130903214;
         R.attr.fontWeight = 2130903215;
         R.attr.ttcIndex = 2130903415;
      }

      private attr() {
      }
   }

   public static final class color {
      public static int notification_action_color_filter;
      public static int notification_icon_bg_color;
      public static int ripple_material_light;
      public static int secondary_text_default_material_light;

      static {
         R.color.notification_action_color_filter = 2131034181;
         R.color.notification_icon_bg_color = 2131034182;
         R.color.ripple_material_light = 2131034194;
         R.color.secondary_text_default_material_light = 2131034196;
      }

      private color() {
      }
   }

   public static final class dimen {
      public static int compat_button_inset_horizontal_material;
      public static int compat_button_inset_vertical_material;
      public static int compat_button_padding_horizontal_material;
      public static int compat_button_padding_vertical_material;
      public static int compat_control_corner_material;
      public static int compat_notification_large_icon_max_height;
      public static int compat_notification_large_icon_max_width;
      public static int notification_action_icon_size;
      public static int notification_action_text_size;
      public static int notification_big_circle_margin;
      public static int notification_content_margin_start;
      public static int notification_large_icon_height;
      public static int notification_large_icon_width;
      public static int notification_main_column_padding_top;
      public static int notification_media_narrow_margin;
      public static int notification_right_icon_size;
      public static int notification_right_side_padding_top;
      public static int notification_small_icon_background_padding;
      public static int notification_small_icon_size_as_large;
      public static int notification_subtext_size;
      public static int notification_top_pad;
      public static int notification_top_pad_large_text;

      static {
         R.dimen.compat_button_inset_horizontal_material = 2131099731;
         R.dimen.compat_button_inset_vertical_material = 2131099732;
         R.dimen.compat_button_padding_horizontal_material = 2131099733;
         R.dimen.compat_button_padding_vertical_material = 2131099734;
         R.dimen.compat_control_corner_material = 2131099735;
         R.dimen.compat_notification_large_icon_max_height = 2131099736;
         R.dimen.compat_notification_large_icon_max_width = 2131099737;
         R.dimen.notification_action_icon_size = 2131099753;
         R.dimen.notification_action_text_size = 2131099754;
         R.dimen.notification_big_circle_margin = 2131099755;
         R.dimen.notification_content_margin_start = 2131099756;
         R.dimen.notification_large_icon_height = 2131099757;
         R.dimen.notification_large_icon_width = 2131099758;
         R.dimen.notification_main_column_padding_top = 2131099759;
         R.dimen.notification_media_narrow_margin = 2131099760;
         R.dimen.notification_right_icon_size = 2131099761;
         R.dimen.notification_right_side_padding_top = 2131099762;
         R.dimen.notification_small_icon_background_padding = 2131099763;
         R.dimen.notification_small_icon_size_as_large = 2131099764;
         R.dimen.notification_subtext_size = 2131099765;
         R.dimen.notification_top_pad = 2131099766;
         R.dimen.notification_top_pad_large_text = 2131099767;
      }

      private dimen() {
      }
   }

   public static final class drawable {
      public static int notification_action_background;
      public static int notification_bg;
      public static int notification_bg_low;
      public static int notification_bg_low_normal;
      public static int notification_bg_low_pressed;
      public static int notification_bg_normal;
      public static int notification_bg_normal_pressed;
      public static int notification_icon_background;
      public static int notification_template_icon_bg;
      public static int notification_template_icon_low_bg;
      public static int notification_tile_bg;
      public static int notify_panel_notification_icon_bg;

      static {
         R.drawable.notification_action_background = 2131165294;
         R.drawable.notification_bg = 2131165295;
         R.drawable.notification_bg_low = 2131165296;
         R.drawable.notification_bg_low_normal = 2131165297;
         R.drawable.notification_bg_low_pressed = 2131165298;
         R.drawable.notification_bg_normal = 2131165299;
         R.drawable.notification_bg_normal_pressed = 2131165300;
         R.drawable.notification_icon_background = 2131165301;
         R.drawable.notification_template_icon_bg = 2131165303;
         R.drawable.notification_template_icon_low_bg = 2131165304;
         R.drawable.notification_tile_bg = 2131165305;
         R.drawable.notify_panel_notification_icon_bg = 2131165306;
      }

      private drawable() {
      }
   }

   public static final class id {
      public static int action_container;
      public static int action_divider;
      public static int action_image;
      public static int action_text;
      public static int actions;
      public static int async;
      public static int blocking;
      public static int chronometer;
      public static int forever;
      public static int icon;
      public static int icon_group;
      public static int info;
      public static int italic;
      public static int line1;
      public static int line3;
      public static int normal;
      public static int notification_background;
      public static int notification_main_column;
      public static int notification_main_column_container;
      public static int right_icon;
      public static int right_side;
      public static int tag_transition_group;
      public static int tag_unhandled_key_event_manager;
      public static int tag_unhandled_key_listeners;
      public static int text;
      public static int text2;
      public static int time;
      public static int title;

      static {
         R.id.action_container = 2131230766;
         R.id.action_divider = 2131230768;
         R.id.action_image = 2131230769;
         R.id.action_text = 2131230775;
         R.id.actions = 2131230776;
         R.id.async = 2131230787;
         R.id.blocking = 2131230808;
         R.id.chronometer = 2131230822;
         R.id.forever = 2131230849;
         R.id.icon = 2131230858;
         R.id.icon_group = 2131230860;
         R.id.info = 2131230863;
         R.id.italic = 2131230864;
         R.id.line1 = 2131230867;
         R.id.line3 = 2131230868;
         R.id.normal = 2131230878;
         R.id.notification_background = 2131230879;
         R.id.notification_main_column = 2131230880;
         R.id.notification_main_column_container = 2131230881;
         R.id.right_icon = 2131230922;
         R.id.right_side = 2131230923;
         R.id.tag_transition_group = 2131230971;
         R.id.tag_unhandled_key_event_manager = 2131230972;
         R.id.tag_unhandled_key_listeners = 2131230973;
         R.id.text = 2131230975;
         R.id.text2 = 2131230976;
         R.id.time = 2131230979;
         R.id.title = 2131230980;
      }

      private id() {
      }
   }

   public static final class integer {
      public static int status_bar_notification_info_maxnum;

      static {
         R.integer.status_bar_notification_info_maxnum = 2131296262;
      }

      private integer() {
      }
   }

   public static final class layout {
      public static int notification_action;
      public static int notification_action_tombstone;
      public static int notification_template_custom_big;
      public static int notification_template_icon_group;
      public static int notification_template_part_chronometer;
      public static int notification_template_part_time;

      static {
         R.layout.notification_action = 2131427383;
         R.layout.notification_action_tombstone = 2131427384;
         R.layout.notification_template_custom_big = 2131427385;
         R.layout.notification_template_icon_group = 2131427386;
         R.layout.notification_template_part_chronometer = 2131427387;
         R.layout.notification_template_part_time = 2131427388;
      }

      private layout() {
      }
   }

   public static final class string {
      public static int status_bar_notification_info_overflow;

      static {
         R.string.status_bar_notification_info_overflow = 2131558451;
      }

      private string() {
      }
   }

   public static final class style {
      public static int TextAppearance_Compat_Notification;
      public static int TextAppearance_Compat_Notification_Info;
      public static int TextAppearance_Compat_Notification_Line2;
      public static int TextAppearance_Compat_Notification_Time;
      public static int TextAppearance_Compat_Notification_Title;
      public static int Widget_Compat_NotificationActionContainer;
      public static int Widget_Compat_NotificationActionText;

      static {
         R.style.TextAppearance_Compat_Notification = 2131624206;
         R.style.TextAppearance_Compat_Notification_Info = 2131624207;
         R.style.TextAppearance_Compat_Notification_Line2 = 2131624208;
         R.style.TextAppearance_Compat_Notification_Time = 2131624209;
         R.style.TextAppearance_Compat_Notification_Title = 2131624210;
         R.style.Widget_Compat_NotificationActionContainer = 2131624318;
         R.style.Widget_Compat_NotificationActionText = 2131624319;
      }

      private style() {
      }
   }

   public static final class styleable {
      public static int ColorStateListItem_alpha = 3;
      public static int ColorStateListItem_android_alpha = 1;
      public static int ColorStateListItem_android_color = 0;
      public static int ColorStateListItem_android_lStar = 2;
      public static int ColorStateListItem_lStar = 4;
      public static int FontFamilyFont_android_font = 0;
      public static int FontFamilyFont_android_fontStyle = 2;
      public static int FontFamilyFont_android_fontVariationSettings = 4;
      public static int FontFamilyFont_android_fontWeight = 1;
      public static int FontFamilyFont_android_ttcIndex = 3;
      public static int FontFamilyFont_font = 5;
      public static int FontFamilyFont_fontStyle = 6;
      public static int FontFamilyFont_fontVariationSettings = 7;
      public static int FontFamilyFont_fontWeight = 8;
      public static int FontFamilyFont_ttcIndex = 9;
      public static int FontFamily_fontProviderAuthority = 0;
      public static int FontFamily_fontProviderCerts = 1;
      public static int FontFamily_fontProviderFallbackQuery = 2;
      public static int FontFamily_fontProviderFetchStrategy = 3;
      public static int FontFamily_fontProviderFetchTimeout = 4;
      public static int FontFamily_fontProviderPackage = 5;
      public static int FontFamily_fontProviderQuery = 6;
      public static int FontFamily_fontProviderSystemFontFamily = 7;
      public static int GradientColorItem_android_color = 0;
      public static int GradientColorItem_android_offset = 1;
      public static int GradientColor_android_centerColor = 7;
      public static int GradientColor_android_centerX = 3;
      public static int GradientColor_android_centerY = 4;
      public static int GradientColor_android_endColor = 1;
      public static int GradientColor_android_endX = 10;
      public static int GradientColor_android_endY = 11;
      public static int GradientColor_android_gradientRadius = 5;
      public static int GradientColor_android_startColor = 0;
      public static int GradientColor_android_startX = 8;
      public static int GradientColor_android_startY = 9;
      public static int GradientColor_android_tileMode = 6;
      public static int GradientColor_android_type = 2;
      public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903087, 2130903238};
      public static int[] FontFamily = new int[]{2130903205, 2130903206, 2130903207, 2130903208, 2130903209, 2130903210, 2130903211, 2130903212};
      public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903203, 2130903213, 2130903214, 2130903215, 2130903415};
      public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      public static int[] GradientColorItem = new int[]{16843173, 16844052};

      private styleable() {
      }
   }
}
