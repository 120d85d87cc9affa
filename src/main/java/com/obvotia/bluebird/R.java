package com.obvotia.bluebird;

public final class R {
  private R() {}

  public static final class array {
    public static final int frequency_array = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static final int black = 0x7f060021;
    public static final int blue = 0x7f060022;
    public static final int dark_blue = 0x7f060031;
    public static final int dark_gray = 0x7f060032;
    public static final int gray = 0x7f060061;
    public static final int ic_launcher_background = 0x7f060064;
    public static final int light_gray = 0x7f060065;
    public static final int purple_200 = 0x7f060279;
    public static final int purple_500 = 0x7f06027a;
    public static final int purple_700 = 0x7f06027b;
    public static final int teal_200 = 0x7f060288;
    public static final int teal_700 = 0x7f060289;
    public static final int white = 0x7f06028c;

    private color() {}
  }

  public static final class dimen {
    public static final int activity_horizontal_margin = 0x7f070051;
    public static final int activity_vertical_margin = 0x7f070052;
    public static final int text_margin = 0x7f0702c1;

    private dimen() {}
  }

  public static final class drawable {
    public static final int baseline_arrow_back_24 = 0x7f080079;
    public static final int baseline_refresh_24 = 0x7f08007a;
    public static final int baseline_sensors_24 = 0x7f08007b;
    public static final int baseline_settings_24 = 0x7f08007c;
    public static final int baseline_view_list_24 = 0x7f08007d;
    public static final int ic_dashboard_black_24dp = 0x7f080094;
    public static final int ic_home_black_24dp = 0x7f080095;
    public static final int ic_launcher_background = 0x7f080097;
    public static final int ic_launcher_foreground = 0x7f080098;
    public static final int ic_notifications_black_24dp = 0x7f0800a0;
    public static final int offline = 0x7f0800e9;
    public static final int online = 0x7f0800ea;

    private drawable() {}
  }

  public static final class id {
    public static final int acceleration_plot = 0x7f09000f;
    public static final int acceleration_plot_card = 0x7f090010;
    public static final int container = 0x7f090081;
    public static final int device_battery_voltage = 0x7f09009a;
    public static final int device_device_name = 0x7f09009b;
    public static final int device_firmware = 0x7f09009c;
    public static final int device_linearlayout = 0x7f09009d;
    public static final int device_model_number = 0x7f09009e;
    public static final int device_status = 0x7f09009f;
    public static final int download_button = 0x7f0900a8;
    public static final int download_progress = 0x7f0900a9;
    public static final int download_progress_bar = 0x7f0900aa;
    public static final int fragment_device = 0x7f0900d2;
    public static final int fragment_plot = 0x7f0900d3;
    public static final int frequency = 0x7f0900d4;
    public static final int isOnline = 0x7f0900f1;
    public static final int menu_delete = 0x7f09011d;
    public static final int menu_export = 0x7f09011e;
    public static final int menu_info = 0x7f09011f;
    public static final int menu_plot_back = 0x7f090120;
    public static final int menu_rename = 0x7f090121;
    public static final int menu_setting = 0x7f090122;
    public static final int menu_share = 0x7f090123;
    public static final int mobile_navigation = 0x7f090127;
    public static final int nav_host_fragment_activity_main = 0x7f090148;
    public static final int nav_view = 0x7f09014a;
    public static final int navigation_device = 0x7f090151;
    public static final int navigation_plot = 0x7f090153;
    public static final int navigation_record = 0x7f090154;
    public static final int new_name = 0x7f090158;
    public static final int peakg_vc_plot = 0x7f090170;
    public static final int record_button = 0x7f09017b;
    public static final int record_date = 0x7f09017c;
    public static final int record_frequency = 0x7f09017d;
    public static final int record_list = 0x7f09017e;
    public static final int record_name = 0x7f09017f;
    public static final int record_size = 0x7f090180;
    public static final int sensor_configure = 0x7f0901af;
    public static final int swiperefresh = 0x7f0901d9;
    public static final int textView4 = 0x7f0901ef;
    public static final int textView5 = 0x7f0901f0;
    public static final int textView6 = 0x7f0901f1;
    public static final int textView7 = 0x7f0901f2;
    public static final int textView8 = 0x7f0901f3;
    public static final int textView9 = 0x7f0901f4;
    public static final int threshold = 0x7f0901fe;
    public static final int toolbar = 0x7f090204;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0c001c;
    public static final int file_rename = 0x7f0c002d;
    public static final int fragment_device = 0x7f0c002e;
    public static final int fragment_plot = 0x7f0c002f;
    public static final int fragment_record = 0x7f0c0030;
    public static final int fragment_record_list = 0x7f0c0031;
    public static final int spinner_item = 0x7f0c0077;

    private layout() {}
  }

  public static final class menu {
    public static final int bottom_nav_menu = 0x7f0e0000;
    public static final int device_menu = 0x7f0e0001;
    public static final int plot_menu = 0x7f0e0002;
    public static final int record_popup_menu = 0x7f0e0003;

    private menu() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0f0000;
    public static final int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class navigation {
    public static final int mobile_navigation = 0x7f100000;

    private navigation() {}
  }

  public static final class string {
    public static final int acceleration_title = 0x7f12001b;
    public static final int app_name = 0x7f12001d;
    public static final int battery = 0x7f12001f;
    public static final int date = 0x7f120031;
    public static final int download_button = 0x7f120032;
    public static final int download_stop = 0x7f120033;
    public static final int file_name = 0x7f120039;
    public static final int firmware = 0x7f12003a;
    public static final int frequency = 0x7f12003b;
    public static final int frequency_hint = 0x7f12003c;
    public static final int frequency_hz = 0x7f12003d;
    public static final int g = 0x7f12003e;
    public static final int hello_blank_fragment = 0x7f12003f;
    public static final int hint_recording_threshold = 0x7f120041;
    public static final int hz = 0x7f120042;
    public static final int menu_back = 0x7f120066;
    public static final int menu_delete = 0x7f120067;
    public static final int menu_export = 0x7f120068;
    public static final int menu_find_sensor = 0x7f120069;
    public static final int menu_info = 0x7f12006a;
    public static final int menu_refresh = 0x7f12006b;
    public static final int menu_rename = 0x7f12006c;
    public static final int menu_setting = 0x7f12006d;
    public static final int menu_share = 0x7f12006e;
    public static final int model_number = 0x7f12006f;
    public static final int msg_cant_record = 0x7f120070;
    public static final int name = 0x7f1200af;
    public static final int name_unknown = 0x7f1200b0;
    public static final int peakg_vc_title = 0x7f1200b8;
    public static final int sensor_configure = 0x7f1200bd;
    public static final int sensor_information = 0x7f1200be;
    public static final int size = 0x7f1200c1;
    public static final int start_record = 0x7f1200c2;
    public static final int state_connected = 0x7f1200c3;
    public static final int state_disconnected = 0x7f1200c4;
    public static final int state_downloading = 0x7f1200c5;
    public static final int state_downloading_cancelled = 0x7f1200c6;
    public static final int state_downloading_done = 0x7f1200c7;
    public static final int state_downloading_failed = 0x7f1200c8;
    public static final int state_no_usb_permission = 0x7f1200c9;
    public static final int state_recording = 0x7f1200ca;
    public static final int stop_record = 0x7f1200cc;
    public static final int threshold = 0x7f1200cd;
    public static final int title_device = 0x7f1200ce;
    public static final int title_plot = 0x7f1200cf;
    public static final int title_record = 0x7f1200d0;

    private string() {}
  }

  public static final class style {
    public static final int Theme_BlueBird = 0x7f130217;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f150000;
    public static final int data_extraction_rules = 0x7f150001;
    public static final int device_filter = 0x7f150002;
    public static final int file_paths = 0x7f150003;

    private xml() {}
  }
}
