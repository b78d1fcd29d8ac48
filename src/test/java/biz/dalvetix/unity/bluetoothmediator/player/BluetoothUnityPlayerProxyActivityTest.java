/*
 * Launches BluetoothUnityPlayerProxyActivity under Robolectric and checks what it leaves behind:
 * the intent that starts the player and the app's shared preferences. The preference tests seed
 * files named after the two player activity classes. They then check which values end up in the
 * file named after the package.
 */
package biz.dalvetix.unity.bluetoothmediator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 18: the launcher hands over to the Unity player activity. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUnityPlayerProxyActivityTest {
    private static final String PLAYER = "biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerActivity";
    private static final String NATIVE_PLAYER = "biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensThePlayerWithItsExtrasAndFinishes() {
        // An extra on the launch intent must reach the player's intent unchanged.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("level", 3);
        ActivityController<BluetoothUnityPlayerProxyActivity> proxy =
                Robolectric.buildActivity(BluetoothUnityPlayerProxyActivity.class, launch).setup();

        // The proxy finishes itself once it has started the player.
        assertTrue(proxy.get().isFinishing());
        Intent next = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(BluetoothUnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("level", 0));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

        BluetoothUnityPlayerNativeActivity player = Robolectric.buildActivity(BluetoothUnityPlayerNativeActivity.class, next).setup().get();
        // Building the player makes it UnityPlayer.currentActivity, on which the plug-ins register
        // their receivers.
        assertSame(player, UnityPlayer.currentActivity);
    }

    /**
     * Ints, floats and strings from both files end up in the package's file. The score of 2 from
     * the native player's file beats the 1 from the other file, and the boolean is not copied.
     */
    @Test
    public void playerPrefsOfIntFloatAndStringAreMergedWithTheLaterFileWinning() {
        context.getSharedPreferences(PLAYER, 0).edit().putInt("score", 1).putString("name", "Ann")
                .putBoolean("sound", true).commit();
        context.getSharedPreferences(NATIVE_PLAYER, 0).edit().putInt("score", 2).putFloat("volume", 0.5f).commit();

        // Setting up the proxy is what performs the copy.
        Robolectric.buildActivity(BluetoothUnityPlayerProxyActivity.class).setup();

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        assertEquals(2, prefs.getInt("score", 0));
        assertEquals("Ann", prefs.getString("name", null));
        assertEquals(0.5f, prefs.getFloat("volume", 0f), 0f);
        assertFalse(prefs.contains("sound"));
    }

    /**
     * When the package's file already holds a value, nothing is copied: score stays 7 and name
     * stays absent.
     */
    @Test
    public void playerPrefsAreCopiedOnlyIntoAnEmptyFile() {
        context.getSharedPreferences(context.getPackageName(), 0).edit().putInt("score", 7).commit();
        context.getSharedPreferences(PLAYER, 0).edit().putInt("score", 1).putString("name", "Ann").commit();

        Robolectric.buildActivity(BluetoothUnityPlayerProxyActivity.class).setup();

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        assertEquals(7, prefs.getInt("score", 0));
        assertFalse(prefs.contains("name"));
    }
}
