package com.lansania.androidutils;

/**
 * Wrapper class for Resource Ids generated for release version.
 *
 * (!) Beware of Code Obfuscator Tools, you need to make sure resource IDs will not be renamed.
 */
public final class R {
  private R() {
  }
}
