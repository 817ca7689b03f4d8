package cn.privelix.dtkzs;

public final class R {
   private R() {
   }

   public static final class drawable {
      public static int desktop_widget_surface;
      public static int launch_background;
      public static int launch_printer;
      public static int onekey_login_btn_bg;
      public static int onekey_login_page_bg;
      public static int planner_checkbox;
      public static int planner_course_active;
      public static int planner_course_surface;
      public static int widget_section_button;

      static {
         R.drawable.desktop_widget_surface = 2131165283;
         R.drawable.launch_background = 2131165292;
         R.drawable.launch_printer = 2131165293;
         R.drawable.onekey_login_btn_bg = 2131165307;
         R.drawable.onekey_login_page_bg = 2131165308;
         R.drawable.planner_checkbox = 2131165309;
         R.drawable.planner_course_active = 2131165310;
         R.drawable.planner_course_surface = 2131165311;
         R.drawable.widget_section_button = 2131165316;
      }

      private drawable() {
      }
   }

   public static final class id {
      public static int planner_cell_0;
      public static int planner_cell_1;
      public static int planner_cell_2;
      public static int planner_cell_3;
      public static int planner_daypart;
      public static int planner_detail_0;
      public static int planner_detail_1;
      public static int planner_detail_2;
      public static int planner_detail_3;
      public static int planner_free;
      public static int planner_next;
      public static int planner_previous;
      public static int planner_row;
      public static int planner_time_0;
      public static int planner_time_1;
      public static int planner_time_2;
      public static int planner_time_3;
      public static int planner_title_0;
      public static int planner_title_1;
      public static int planner_title_2;
      public static int planner_title_3;
      public static int todo_center_line;
      public static int todo_full_divider;
      public static int todo_host_root;
      public static int todo_left;
      public static int todo_right;
      public static int widget_courses_collapse;
      public static int widget_grid_gap;
      public static int widget_grid_heading_gap;
      public static int widget_grid_left;
      public static int widget_grid_left_detail;
      public static int widget_grid_left_heading;
      public static int widget_grid_left_time;
      public static int widget_grid_left_title;
      public static int widget_grid_right;
      public static int widget_grid_right_detail;
      public static int widget_grid_right_heading;
      public static int widget_grid_right_time;
      public static int widget_grid_right_title;
      public static int widget_grid_row;
      public static int widget_header;
      public static int widget_hint;
      public static int widget_lessons_empty;
      public static int widget_lessons_frame;
      public static int widget_lessons_list;
      public static int widget_planner_courses;
      public static int widget_row;
      public static int widget_row_arrow;
      public static int widget_row_check;
      public static int widget_row_detail;
      public static int widget_row_divider;
      public static int widget_row_time;
      public static int widget_row_title;
      public static int widget_schedule_content;
      public static int widget_schedule_course_header;
      public static int widget_schedule_course_hint;
      public static int widget_schedule_course_title;
      public static int widget_schedule_divider;
      public static int widget_schedule_todo_count;
      public static int widget_schedule_todo_frame;
      public static int widget_schedule_todo_header;
      public static int widget_schedule_todo_scope;
      public static int widget_schedule_todo_title;
      public static int widget_schedule_todos;
      public static int widget_summary;
      public static int widget_surface;
      public static int widget_title;
      public static int widget_todo_empty;
      public static int widget_todo_filter;
      public static int widget_todo_list;
      public static int widget_todos_collapse;

      static {
         R.id.planner_cell_0 = 2131230887;
         R.id.planner_cell_1 = 2131230888;
         R.id.planner_cell_2 = 2131230889;
         R.id.planner_cell_3 = 2131230890;
         R.id.planner_daypart = 2131230891;
         R.id.planner_detail_0 = 2131230892;
         R.id.planner_detail_1 = 2131230893;
         R.id.planner_detail_2 = 2131230894;
         R.id.planner_detail_3 = 2131230895;
         R.id.planner_free = 2131230896;
         R.id.planner_next = 2131230897;
         R.id.planner_previous = 2131230898;
         R.id.planner_row = 2131230899;
         R.id.planner_time_0 = 2131230900;
         R.id.planner_time_1 = 2131230901;
         R.id.planner_time_2 = 2131230902;
         R.id.planner_time_3 = 2131230903;
         R.id.planner_title_0 = 2131230904;
         R.id.planner_title_1 = 2131230905;
         R.id.planner_title_2 = 2131230906;
         R.id.planner_title_3 = 2131230907;
         R.id.todo_center_line = 2131230983;
         R.id.todo_full_divider = 2131230984;
         R.id.todo_host_root = 2131230985;
         R.id.todo_left = 2131230986;
         R.id.todo_right = 2131230987;
         R.id.widget_courses_collapse = 2131231007;
         R.id.widget_grid_gap = 2131231008;
         R.id.widget_grid_heading_gap = 2131231009;
         R.id.widget_grid_left = 2131231010;
         R.id.widget_grid_left_detail = 2131231011;
         R.id.widget_grid_left_heading = 2131231012;
         R.id.widget_grid_left_time = 2131231013;
         R.id.widget_grid_left_title = 2131231014;
         R.id.widget_grid_right = 2131231015;
         R.id.widget_grid_right_detail = 2131231016;
         R.id.widget_grid_right_heading = 2131231017;
         R.id.widget_grid_right_time = 2131231018;
         R.id.widget_grid_right_title = 2131231019;
         R.id.widget_grid_row = 2131231020;
         R.id.widget_header = 2131231021;
         R.id.widget_hint = 2131231022;
         R.id.widget_lessons_empty = 2131231023;
         R.id.widget_lessons_frame = 2131231024;
         R.id.widget_lessons_list = 2131231025;
         R.id.widget_planner_courses = 2131231026;
         R.id.widget_row = 2131231027;
         R.id.widget_row_arrow = 2131231028;
         R.id.widget_row_check = 2131231029;
         R.id.widget_row_detail = 2131231030;
         R.id.widget_row_divider = 2131231031;
         R.id.widget_row_time = 2131231032;
         R.id.widget_row_title = 2131231033;
         R.id.widget_schedule_content = 2131231034;
         R.id.widget_schedule_course_header = 2131231035;
         R.id.widget_schedule_course_hint = 2131231036;
         R.id.widget_schedule_course_title = 2131231037;
         R.id.widget_schedule_divider = 2131231038;
         R.id.widget_schedule_todo_count = 2131231039;
         R.id.widget_schedule_todo_frame = 2131231040;
         R.id.widget_schedule_todo_header = 2131231041;
         R.id.widget_schedule_todo_scope = 2131231042;
         R.id.widget_schedule_todo_title = 2131231043;
         R.id.widget_schedule_todos = 2131231044;
         R.id.widget_summary = 2131231045;
         R.id.widget_surface = 2131231046;
         R.id.widget_title = 2131231047;
         R.id.widget_todo_empty = 2131231048;
         R.id.widget_todo_filter = 2131231049;
         R.id.widget_todo_list = 2131231050;
         R.id.widget_todos_collapse = 2131231051;
      }

      private id() {
      }
   }

   public static final class layout {
      public static int desktop_combined_widget;
      public static int desktop_large_todo_widget;
      public static int desktop_lesson_row;
      public static int desktop_packed_todo_item;
      public static int desktop_packed_todo_row;
      public static int desktop_planner_course_row;
      public static int desktop_planner_todo_row;
      public static int desktop_schedule_widget;
      public static int desktop_standalone_todo_widget;
      public static int desktop_timetable_grid_row;
      public static int desktop_timetable_group_row;
      public static int desktop_timetable_widget;
      public static int desktop_timetable_widget_four;
      public static int desktop_timetable_widget_three;
      public static int desktop_timetable_widget_two;
      public static int desktop_todo_row;
      public static int desktop_todo_widget;

      static {
         R.layout.desktop_combined_widget = 2131427362;
         R.layout.desktop_large_todo_widget = 2131427363;
         R.layout.desktop_lesson_row = 2131427364;
         R.layout.desktop_packed_todo_item = 2131427365;
         R.layout.desktop_packed_todo_row = 2131427366;
         R.layout.desktop_planner_course_row = 2131427367;
         R.layout.desktop_planner_todo_row = 2131427368;
         R.layout.desktop_schedule_widget = 2131427369;
         R.layout.desktop_standalone_todo_widget = 2131427370;
         R.layout.desktop_timetable_grid_row = 2131427371;
         R.layout.desktop_timetable_group_row = 2131427372;
         R.layout.desktop_timetable_widget = 2131427373;
         R.layout.desktop_timetable_widget_four = 2131427374;
         R.layout.desktop_timetable_widget_three = 2131427375;
         R.layout.desktop_timetable_widget_two = 2131427376;
         R.layout.desktop_todo_row = 2131427377;
         R.layout.desktop_todo_widget = 2131427378;
      }

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher;
      public static int ic_launcher_background;
      public static int ic_launcher_foreground;

      static {
         R.mipmap.ic_launcher = 2131492864;
         R.mipmap.ic_launcher_background = 2131492865;
         R.mipmap.ic_launcher_foreground = 2131492866;
      }

      private mipmap() {
      }
   }

   public static final class string {
      public static int desktop_planner_description;
      public static int desktop_planner_name;
      public static int desktop_timetable_description;
      public static int desktop_timetable_name;
      public static int desktop_todo_description;
      public static int desktop_todo_name;

      static {
         R.string.desktop_planner_description = 2131558438;
         R.string.desktop_planner_name = 2131558439;
         R.string.desktop_timetable_description = 2131558440;
         R.string.desktop_timetable_name = 2131558441;
         R.string.desktop_todo_description = 2131558442;
         R.string.desktop_todo_name = 2131558443;
      }

      private string() {
      }
   }

   public static final class style {
      public static int LaunchTheme;
      public static int NormalTheme;

      static {
         R.style.LaunchTheme = 2131624098;
         R.style.NormalTheme = 2131624099;
      }

      private style() {
      }
   }

   public static final class xml {
      public static int apk_file_paths;
      public static int flutter_image_picker_file_paths;
      public static int teaching_planner_widget;
      public static int teaching_todo_widget;
      public static int today_timetable_widget;

      static {
         R.xml.apk_file_paths = 2131755008;
         R.xml.flutter_image_picker_file_paths = 2131755009;
         R.xml.teaching_planner_widget = 2131755012;
         R.xml.teaching_todo_widget = 2131755013;
         R.xml.today_timetable_widget = 2131755014;
      }

      private xml() {
      }
   }
}
