package com.example.vpnpreview;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_xiaoyao = 2130771968;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130837504;

    public static int ic_launcher_background = 2130837505;

    public static int ic_launcher_foreground = 2130837506;

    public static int ic_launcher_monochrome = 2130837507;

    public static int ic_launcher_round = 2130837508;
  }

  public static final class raw {
    private raw() {}

    public static int managed_bootstrap_public_key = 2130903040;

    public static int managed_enrollment_public_key = 2130903041;

    public static int paid_lease_public = 2130903042;

    public static int paid_lines_keys = 2130903043;
  }

  public static final class string {
    private string() {}

    public static int launcher_label = 2130968576;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131034112;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131099648;
  }
}
