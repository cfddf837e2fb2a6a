package com.raldalin.app.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * The class contains functions to launch the BCN app if it is not running in the background yet.
 */
public class Utility {
    private static final String BCN_PACKAGE_NAME = "com.garnevik.backcountrynavigator.license";

    /**
     * The function is to determine if the BCN app is running yet.
     */
    public static boolean isBcNavAppRunning(Context context)
    {
        boolean isBcNavRunning = false;
        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            String name = componentInfo.getPackageName();
            isBcNavRunning = BCN_PACKAGE_NAME.equals(name);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return isBcNavRunning;
    }

    /**
     * The function is to launch the BCN app
     */
    public static void launchBcnApp(Context appContext)
    {
        try{
            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(BCN_PACKAGE_NAME);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("Start_GPS", true);
            appContext.startActivity(launchIntent);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
