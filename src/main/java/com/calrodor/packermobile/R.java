package com.calrodor.packermobile;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f050035;

    public static int colorPrimaryDark = 0x7f050036;

    public static int iconBackground = 0x7f05007a;

    public static int splashscreen_background = 0x7f05031b;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800e6;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f080130;

    public static int node_modules_exporouter_assets_error = 0x7f080131;

    public static int node_modules_exporouter_assets_file = 0x7f080132;

    public static int node_modules_exporouter_assets_forward = 0x7f080133;

    public static int node_modules_exporouter_assets_pkg = 0x7f080134;

    public static int node_modules_exporouter_assets_sitemap = 0x7f080135;

    public static int node_modules_exporouter_assets_unmatched = 0x7f080136;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080137;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080138;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080139;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08013a;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08013b;

    public static int rn_edit_text_material = 0x7f08014f;

    public static int splashscreen_logo = 0x7f080152;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f090044;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_fonts_spacemonoregular = 0x7f100000;

    public static int assets_sounds_digits_0 = 0x7f100001;

    public static int assets_sounds_digits_1 = 0x7f100002;

    public static int assets_sounds_digits_2 = 0x7f100003;

    public static int assets_sounds_digits_3 = 0x7f100004;

    public static int assets_sounds_digits_4 = 0x7f100005;

    public static int assets_sounds_digits_5 = 0x7f100006;

    public static int assets_sounds_digits_6 = 0x7f100007;

    public static int assets_sounds_digits_7 = 0x7f100008;

    public static int assets_sounds_digits_8 = 0x7f100009;

    public static int assets_sounds_digits_9 = 0x7f10000a;

    public static int assets_sounds_error = 0x7f10000b;

    public static int assets_sounds_existingpackage = 0x7f10000c;

    public static int assets_sounds_success = 0x7f10000d;

    public static int assets_zpl_preview = 0x7f10000e;

    public static int assets_zpl_zplrenderer = 0x7f10000f;

    public static int keep = 0x7f100010;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f100011;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f100012;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f100013;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f100014;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f100015;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f100016;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f100017;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f100018;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f100019;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f10001a;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f10001b;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f10001c;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f10001d;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f10001e;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f10001f;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f100020;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f100021;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f100022;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f100023;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f110020;

    public static int expo_runtime_version = 0x7f110073;

    public static int expo_splash_screen_resize_mode = 0x7f110074;

    public static int expo_splash_screen_status_bar_translucent = 0x7f110075;

    public static int expo_system_ui_user_interface_style = 0x7f110076;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;

    public static int Theme_App_SplashScreen = 0x7f120228;

    private style() {}
  }
}
