package com.talvivel.mobile;

public final class R {
  private R() {}

  public static final class animator {
    private animator() {}

    public static int bottom_prompt_chip_enter = 0x7f020000;
  }

  public static final class attr {
    private attr() {}

    public static int metaButtonBarButtonStyle = 0x7f030331;

    public static int metaButtonBarStyle = 0x7f030332;
  }

  public static final class color {
    private color() {}

    public static int actionbar_opacity = 0x7f05001b;

    public static int black = 0x7f050022;

    public static int black_overlay = 0x7f050023;

    public static int colorAccent = 0x7f050032;

    public static int colorPrimary = 0x7f050033;

    public static int colorPrimaryDark = 0x7f050034;

    public static int dark = 0x7f050040;

    public static int ic_launcher_background = 0x7f050071;

    public static int purple_200 = 0x7f05030a;

    public static int purple_500 = 0x7f05030b;

    public static int purple_700 = 0x7f05030c;

    public static int reticle_ripple = 0x7f05030d;

    public static int teal_200 = 0x7f05031a;

    public static int teal_700 = 0x7f05031b;

    public static int transparent = 0x7f05031e;

    public static int white = 0x7f05031f;
  }

  public static final class dimen {
    private dimen() {}

    public static int fab_margin = 0x7f060090;
  }

  public static final class drawable {
    private drawable() {}

    public static int background = 0x7f07007a;

    public static int button_background = 0x7f070083;

    public static int fingerprint_black = 0x7f07009c;

    public static int fingerprint_green = 0x7f07009d;

    public static int fingerprint_red = 0x7f07009e;

    public static int ic_camera_flash = 0x7f0700a8;

    public static int ic_close_vd_white_24 = 0x7f0700ab;

    public static int ic_flash_off_vd_white_24 = 0x7f0700ac;

    public static int ic_flash_on_vd_white_24 = 0x7f0700ad;

    public static int ic_launcher = 0x7f0700af;

    public static int ic_launcher_background = 0x7f0700b0;

    public static int ic_launcher_foreground = 0x7f0700b1;

    public static int top_action_bar_scrim = 0x7f070106;
  }

  public static final class id {
    private id() {}

    public static int action_bar = 0x7f080034;

    public static int bottom_prompt_chip = 0x7f080064;

    public static int camera_preview_graphic_overlay = 0x7f08006c;

    public static int close_button = 0x7f08007f;

    public static int flash_button = 0x7f0800d0;

    public static int graphic_overlay = 0x7f0800dc;

    public static int preview_view = 0x7f08017a;

    public static int search_progress_bar = 0x7f08019b;

    public static int splashScreenImage = 0x7f0801b4;

    public static int static_overlay_container = 0x7f0801c5;

    public static int webview = 0x7f08020e;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int activity_scanner = 0x7f0b001d;

    public static int camera_preview_overlay = 0x7f0b001e;

    public static int top_action_bar_in_live_camera = 0x7f0b006e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_id = 0x7f0f001c;

    public static int app_id_iqmobile = 0x7f0f001d;

    public static int app_name = 0x7f0f001e;

    public static int base_domain = 0x7f0f0020;

    public static int btOnFingerScanned = 0x7f0f0047;

    public static int btOnNewDeviceFound = 0x7f0f0048;

    public static int btSetActiveDevice = 0x7f0f0049;

    public static int configVariable = 0x7f0f0067;

    public static int connected = 0x7f0f0068;

    public static int disconnected = 0x7f0f006a;

    public static int error_ble_not_supported = 0x7f0f006c;

    public static int error_bt_not_supported = 0x7f0f006d;

    public static int fingerprint_cancel = 0x7f0f0072;

    public static int fingerprint_description = 0x7f0f0073;

    public static int fingerprint_description_green = 0x7f0f0074;

    public static int fingerprint_description_red = 0x7f0f0075;

    public static int fingerprint_text = 0x7f0f0076;

    public static int login_by_qr = 0x7f0f007a;

    public static int login_domain = 0x7f0f007b;

    public static int login_domain_dev = 0x7f0f007c;

    public static int login_domain_ext_demo = 0x7f0f007d;

    public static int login_domain_prod_test = 0x7f0f007e;

    public static int login_domain_staging = 0x7f0f007f;

    public static int pref_key_barcode_reticle_height = 0x7f0f00eb;

    public static int pref_key_barcode_reticle_width = 0x7f0f00ec;

    public static int pref_key_delay_loading_barcode_result = 0x7f0f00ed;

    public static int pref_key_minimum_barcode_width = 0x7f0f00ee;

    public static int pref_key_rear_camera_picture_size = 0x7f0f00ef;

    public static int pref_key_rear_camera_preview_size = 0x7f0f00f0;

    public static int prompt_move_camera_closer = 0x7f0f00f1;

    public static int prompt_n_detected = 0x7f0f00f2;

    public static int prompt_point_at_a_barcode = 0x7f0f00f3;

    public static int prompt_searching = 0x7f0f00f4;

    public static int rfidAdd = 0x7f0f00f5;

    public static int rfidAddBatch = 0x7f0f00f6;

    public static int rfidAddGeiger = 0x7f0f00f7;

    public static int rfidBarcode = 0x7f0f00f8;

    public static int rfidOnStatusChanged = 0x7f0f00f9;

    public static int scriptButtonTriggered = 0x7f0f00fa;

    public static int scriptConfig = 0x7f0f00fb;

    public static int scriptGetUserMessages = 0x7f0f00fc;

    public static int scriptOnAppConfigChanged = 0x7f0f00fd;

    public static int scriptOnRemoveScanFieldFocus = 0x7f0f00fe;

    public static int scriptSendBarcode = 0x7f0f00ff;

    public static int scriptSendMultiBarcode = 0x7f0f0100;

    public static int scriptShowUserMessage = 0x7f0f0101;

    public static int scriptStopScanClick = 0x7f0f0102;

    public static int title_activity_scanner = 0x7f0f010a;

    public static int title_alien = 0x7f0f010b;

    public static int title_c72e = 0x7f0f010c;

    public static int title_zebra = 0x7f0f010d;

    public static int unknown_device = 0x7f0f010e;

    public static int url = 0x7f0f010f;

    public static int url_dev = 0x7f0f0110;

    public static int url_ext_demo = 0x7f0f0111;

    public static int url_prod_test = 0x7f0f0112;

    public static int url_staging = 0x7f0f0113;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f10000b;

    public static int DialogTheme = 0x7f100123;

    public static int PositiveButtonStyle = 0x7f100146;

    public static int Theme_TalviVelMobile = 0x7f100277;

    public static int Theme_TalviVelMobile_AppBarOverlay = 0x7f100278;

    public static int Theme_TalviVelMobile_NoActionBar = 0x7f100279;

    public static int Theme_TalviVelMobile_PopupOverlay = 0x7f10027a;

    public static int TransparentToolbar = 0x7f1002ee;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] ButtonBarContainerTheme = { 0x7f030331, 0x7f030332 };

    public static int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;

    public static int ButtonBarContainerTheme_metaButtonBarStyle = 1;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    public static int file_provider_paths = 0x7f120002;
  }
}
