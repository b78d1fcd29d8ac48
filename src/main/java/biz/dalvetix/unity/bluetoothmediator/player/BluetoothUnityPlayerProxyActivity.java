/*
 * Copies saved key–value preferences from the two player activities' preference files into the
 * file named after the package, then starts the native player activity with this intent's extras
 * and closes itself. The copy happens only while the package-named file is still empty, and it
 * always runs before the launch.
 */
package biz.dalvetix.unity.bluetoothmediator.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * A Facade for the Unity Player Activity which attempts to divert the native activity handler to our native activity player.
 */
public class BluetoothUnityPlayerProxyActivity extends Activity
{
	/**
	 * Merges every source file into the destination through one editor and commits after each
	 * non-empty source. When both sources hold the same key, the later array entry wins.
	 */
	protected static void copyPlayerPrefs(Context ctx, final String[] PLAYER_ACTIVITIES) 
	{
		SharedPreferences destPrefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		// Once anything has been stored in the destination, every later launch skips the copy, so
		// values saved there are never overwritten.
		if(!destPrefs.getAll().isEmpty()) return;
		final SharedPreferences.Editor edit = destPrefs.edit();
		for(final String playerActivity : PLAYER_ACTIVITIES) 
		{
			final SharedPreferences srcPrefs = ctx.getSharedPreferences(playerActivity, Context.MODE_PRIVATE);
			final Map<String, ?> srcAll = srcPrefs.getAll();
			if(srcAll.isEmpty()) continue;
			for(final Map.Entry<String, ?> prefEntry : srcAll.entrySet()) 
			{
				final Object preferenceValue = prefEntry.getValue();
				final Class<? extends Object> valueClass = preferenceValue.getClass();
				// Matching is on the exact runtime class, so only Integer, Float and String values
				// are copied; Boolean, Long and string-set entries are left out.
				if(valueClass == Integer.class) edit.putInt(prefEntry.getKey(), (Integer) preferenceValue);
				else if(valueClass == Float.class) edit.putFloat(prefEntry.getKey(), (Float) preferenceValue);
				else if(valueClass == String.class) edit.putString(prefEntry.getKey(), (String) preferenceValue);
			}
			edit.commit();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        final String[] PLAYER_ACTIVITIES = new String[] 
        {
                "biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerActivity",
                "biz.dalvetix.unity.bluetoothmediator.player.BluetoothUnityPlayerNativeActivity"
        };

        copyPlayerPrefs(this, PLAYER_ACTIVITIES);
        
        Class<?> libClass;
        try {
            // Index 1 selects the native activity as the launch target. Index 0 only serves as a
            // preference source.
            libClass = Class.forName(PLAYER_ACTIVITIES[1]);
            Intent intent = new Intent(this, libClass);
            // The player opens without a transition animation. The caller's extras are forwarded
            // only when there are some.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle extras = getIntent().getExtras();
            if(extras != null) intent.putExtras(extras);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Because this is in finally, the proxy closes whether the launch happened or the
            // class could not be loaded.
            finish();           
        }
    }
}
