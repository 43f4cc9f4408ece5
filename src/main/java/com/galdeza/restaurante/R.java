package com.galdeza.restaurante;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968582;
    public static int ic_launcher_foreground = 2130968583;
    public static int logo_brioche = 2130968584;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }
}
