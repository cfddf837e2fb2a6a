/*
 * Reads the device SDK level once through reflection and caches it. It can also overwrite
 * ViewConfiguration's private permanent-menu-key flag.
 */
package com.garnevik.backcountrynavigator.settings;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class Versioning {
	/**
	 * 0 means not cached yet.
	 */
	static int answer;
	
    public static int getSDKNumber() {
    	if (answer!=0)
    		return answer;
    	int value = 0;
    	try {
            Field field;
            // If the reflective lookup fails, the level falls back to 3, and that value stays
            // cached for later calls.
            field = Build.VERSION.class.getField("SDK_INT");
            value = field.getInt(Build.VERSION.class);
        }
        catch (Exception e)
        {
           value = 3;
        }
    	answer =  value;
    	return answer;
    }
    
    /**
     * Overrides the permanent menu key flag of ViewConfiguration via reflection,
     * which controls whether the overflow menu button is shown.
     */
    public static void setHasPermanentMenuKey(Context context, boolean hasKey) {
    
            ViewConfiguration config = ViewConfiguration.get(context);
            try {
                // A missing field throws here; the catch below logs it and leaves the
                // configuration unchanged.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                if (menuKeyField != null) {
                    menuKeyField.set(config, hasKey);
                    Log.i("Versioning", "Successfully hacked permanent menu key");
                }
            } catch (Exception e) {
                Log.i("Versioning", "Unable to hack permanent menu key: ", e);
            }
    }

}
