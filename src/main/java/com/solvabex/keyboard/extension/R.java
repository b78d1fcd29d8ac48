package com.solvabex.keyboard.extension;

/**
 * Wrapper class for Resource Ids generated for release version.
 *
 * (!) Beware of Code Obfuscator Tools, you need to make sure resource IDs will not be renamed.
 */
public final class R {
  private R() {
  }

  public static final class color {
    public static final int staticSplashScreenBackgroundColor = 2130771968;

    private color() {
    }
  }

  public static final class drawable {
    public static final int unity_static_splash = 2130837504;

    private drawable() {
    }
  }

  public static final class id {
    public static final int popup = 2130903040;
    public static final int unitySurfaceView = 2130903041;

    private id() {
    }
  }

  public static final class layout {
    public static final int popup = 2130968576;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int app_icon = 2131034112;
    public static final int app_icon_round = 2131034113;
    public static final int ic_launcher_background = 2131034114;
    public static final int ic_launcher_foreground = 2131034115;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int FreeformWindowOrientation_landscape = 2131099648;
    public static final int FreeformWindowOrientation_portrait = 2131099649;
    public static final int FreeformWindowSize_maximize = 2131099650;
    public static final int FreeformWindowSize_phone = 2131099651;
    public static final int FreeformWindowSize_tablet = 2131099652;
    public static final int app_name = 2131099653;
    public static final int game_view_content_description = 2131099654;

    private string() {
    }
  }

  public static final class style {
    public static final int BaseUnityTheme = 2131165184;
    public static final int UnityThemeSelector = 2131165185;
    public static final int UnityThemeSelector_Translucent = 2131165186;

    private style() {
    }
  }
}
