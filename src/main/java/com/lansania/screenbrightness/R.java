package com.lansania.screenbrightness;

/**
 * Wrapper class for Resource Ids generated for release version.
 *
 * (!) Beware of Code Obfuscator Tools, you need to make sure resource IDs will not be renamed.
 */
public final class R {
  private R() {
  }

  public static final class string {
    public static final int app_name = 2131099653;

    private string() {
    }
  }
}
