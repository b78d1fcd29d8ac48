/*
 * Runs under Robolectric and calls each plug-in's static methods the way Unity would, with a
 * freshly set-up Activity registered as UnityPlayer.currentActivity. Results come back in two
 * ways. Window state is read straight from the activity's Window, and messages meant for Unity are
 * read through UnityMessages.sentTo, which parses what the UnityPlayer stub logged. setUp forces
 * the default time zone to UTC and tearDown restores it, so formatted dates do not depend on the
 * machine running the tests.
 */
package com.lansania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lansania.androidutils.AndroidUtils;
import com.lansania.navigationbar.NavigationBarUtils;
import com.lansania.screenbrightness.ScreenBrightnessUtils;
import com.lansania.wifiutils.WifiUtils;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

/** Jobs 1 to 9: the com.lansania utilities, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilitiesTest {
    /**
     * Gives each test its own directory, which is removed afterwards, so the image files never
     * leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can put
     * back the machine's real zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Activity activity;
    private Window window;

    @Before
    public void setUp() {
        // setup() takes the activity through its create, start and resume steps, so its window and
        // decor view exist before any plug-in touches them.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = activity.getWindow();
        // The plug-ins find their activity here, so this must be set before any of them is called.
        UnityPlayer.currentActivity = activity;
        // The expected date strings below hold only in UTC; in another zone the same millisecond
        // values would format to different wall-clock times.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void installAndUpdateDatesReachUnity() throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(activity.getPackageName(), 0);
        // These overwrite the times on the package info, and installPackage registers it again so
        // that the plug-in's own lookup returns these values.
        info.firstInstallTime = 1614834367000L;
        info.lastUpdateTime = 1700000000000L;
        shadowOf(packageManager).installPackage(info);

        AndroidUtils.GetInstallationDate();
        AndroidUtils.GetLastUpdateDate();

        // Both replies go to the same object in call order, so the list order is part of the
        // check.
        assertEquals(Arrays.asList("ReceiveInstallationDate(2021-03-04 05:06:07)", "ReceiveLastUpdateDate(2023-11-14 22:13:20)"),
                UnityMessages.sentTo("CanvasContext"));
    }

    @Test
    public void imageOrientationIsReadFromExifAndIsOneForAnUnreadableFile() throws Exception {
        // A JPEG holding only an EXIF block whose orientation is 6 (rotated 90 degrees).
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0,
                (byte) 0xFF, (byte) 0xD9};
        File image = folder.newFile("rotated.jpg");
        Files.write(image.toPath(), jpeg);
        // This path is never created, so reading it fails and the plug-in must answer with its
        // fallback value of 1.
        String missing = new File(folder.getRoot(), "missing.jpg").getPath();

        AndroidUtils.GetImageOrientationFromExif(image.getPath());
        AndroidUtils.GetImageOrientationFromExif(missing);

        // Each reply echoes the requested path before the bar, so Unity can match the answer to
        // its request.
        assertEquals(Arrays.asList("ReceiveImageOrientation(" + image.getPath() + "|6)", "ReceiveImageOrientation(" + missing + "|1)"),
                UnityMessages.sentTo("CanvasContext"));
    }

    @Test
    public void navBarColorPaintsNavigationAndStatusBars() {
        NavigationBarUtils.SetNavBarColor("#112233");

        assertEquals(Color.rgb(0x11, 0x22, 0x33), window.getNavigationBarColor());
        assertEquals(Color.rgb(0x11, 0x22, 0x33), window.getStatusBarColor());
        // Without this flag the window does not paint the bar backgrounds, and the colours set
        // above would not be shown.
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
    }

    @Test
    public void navBarShowAndHideTouchOnlyTheHideNavigationBit() {
        View decorView = window.getDecorView();
        // An unrelated flag is set first, to prove that hiding ORs in its bit and showing clears
        // only that bit.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        NavigationBarUtils.HideNavBar();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decorView.getSystemUiVisibility());

        NavigationBarUtils.ShowNavBar();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decorView.getSystemUiVisibility());
    }

    @Test
    public void statusBarIsShownForNotchOnlyWithACutout() {
        NavigationBarUtils.HideStatusBar();
        assertTrue(isFullscreen());

        // This device reports no display cutout.
        NavigationBarUtils.ShowStatusBar(1);
        // With argument 1 and no cutout, the status bar stays hidden.
        assertTrue(isFullscreen());

        NavigationBarUtils.ShowStatusBar(0);
        assertFalse(isFullscreen());
        // Showing also forces the window out of full-screen, not just clearing the flag.
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
    }

    @Test
    public void apiNumberIsTheSdkLevel() {
        // Equals the SDK level Robolectric emulates for this run, so it changes if that configured
        // level changes.
        assertEquals(35, NavigationBarUtils.GetApiNumber());
    }

    @Test
    public void brightnessOutsideMinusOneToOneIsIgnored() {
        ScreenBrightnessUtils.SetAppBrightness(0.25f);
        ScreenBrightnessUtils.SetAppBrightness(1.5f);
        ScreenBrightnessUtils.SetAppBrightness(-2f);

        // 1.5 and -2 are rejected, so the first value is the only one that sticks; a delta of 0
        // requires an exact match.
        assertEquals(0.25f, window.getAttributes().screenBrightness, 0f);
    }

    @Test
    public void wifiOpensTheWifiPanel() {
        WifiUtils.EnableWifiTest();

        // The shadow application records started intents instead of launching them, so the panel's
        // action can be read back.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    private boolean isFullscreen() {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
