package com.torrerel.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099764;
  }

  public static final class drawable {
    private drawable() {}

    public static int __node_modules_pnpm_reactnavigationelements2945_reactnavigationnative750_reactnative0870_b_fa18187c3fd8ac8534b2a7675af349a0_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230760;
    public static int __node_modules_pnpm_reactnavigationelements2945_reactnavigationnative750_reactnative0870_b_fa18187c3fd8ac8534b2a7675af349a0_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230761;
    public static int __node_modules_pnpm_reactnavigationelements2945_reactnavigationnative750_reactnative0870_b_fa18187c3fd8ac8534b2a7675af349a0_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230762;
    public static int __node_modules_pnpm_reactnavigationelements2945_reactnavigationnative750_reactnative0870_b_fa18187c3fd8ac8534b2a7675af349a0_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230763;
    public static int __node_modules_pnpm_reactnavigationelements2945_reactnavigationnative750_reactnative0870_b_fa18187c3fd8ac8534b2a7675af349a0_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230764;
    public static int ic_launcher_foreground = 2131230976;
    public static int ic_launcher_monochrome = 2131230977;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_round = 2131689473;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820545;
  }

  public static final class string {
    private string() {}

    public static int api_base_url = 2131886109;
    public static int app_name = 2131886110;
    public static int gcm_defaultSenderId = 2131886251;
    public static int google_api_key = 2131886255;
    public static int google_app_id = 2131886256;
    public static int portal_url = 2131886379;
    public static int project_id = 2131886381;
    public static int react_native_dev_server_ip = 2131886383;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
  }
}
