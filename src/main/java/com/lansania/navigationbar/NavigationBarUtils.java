/*
 * Changes the system bars of Unity's current activity: their color, whether the navigation bar is
 * hidden, and whether the status bar is fullscreen. Each public entry point posts its window work
 * to the UI thread with runOnUiThread and returns at once, so effects happen later and nothing is
 * reported back. The int overload of ShowStatusBar decides whether to act and hands the flag
 * change to the Window overload, and HideStatusBar swaps the same two flags the other way.
 */
package com.lansania.navigationbar;

import android.graphics.Color;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class NavigationBarUtils {
    /**
     * Holds the last color passed to SetNavBarColor. The posted runnable reads this field when it
     * runs, not the argument.
     */
    private static String _navHexColorCode;

    public static void SetNavBarColor(String navHexColorCode) {
        _navHexColorCode = navHexColorCode;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = UnityPlayer.currentActivity.getWindow();
                // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", and the one value
                // colors both the navigation and status bars.
                int navHexColor = Color.parseColor(_navHexColorCode);
                window.setNavigationBarColor(navHexColor);
                // setStatusBarColor only takes effect when the window draws its own bar
                // backgrounds and is not in translucent-status mode, hence this flag pair.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(navHexColor);
            }
        });

    }

    public static void ShowNavBar() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = UnityPlayer.currentActivity.getWindow();
                View decorView = window.getDecorView();
                if (decorView != null) {
                    // Only the hide-navigation bit changes, here and in HideNavBar; other
                    // visibility flags already set are kept.
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });

    }

    public static void HideNavBar() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = UnityPlayer.currentActivity.getWindow();
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });
    }

    //@param isForNotch int - 1: true, 0: false
    public static void ShowStatusBar(final int isForNotch) {
        // Only the value 1 counts as the notch case: below API 28 it does nothing, and from 28 on
        // it shows the bar only if a display cutout exists. Any other value, such as 0 or 2, shows
        // the bar unconditionally.
        if (isForNotch == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            if (isForNotch == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Window window = UnityPlayer.currentActivity.getWindow();
                        DisplayCutout cutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();
                        if (cutout != null) {
                            ShowStatusBar(window);
                        }
                    }
                });
                return;
            }
        }catch (Exception ignored){
            if (isForNotch == 1) {
                return;
            }
        }
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ShowStatusBar(UnityPlayer.currentActivity.getWindow());
            }
        });
    }

    public static void HideStatusBar() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = UnityPlayer.currentActivity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

    }

    /**
     * Both callers in this class run this on the UI thread.
     */
    public static void ShowStatusBar(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public static int GetApiNumber() {
        return Build.VERSION.SDK_INT;
    }
}
