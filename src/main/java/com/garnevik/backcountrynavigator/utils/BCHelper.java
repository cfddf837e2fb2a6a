/*
 * Two static checks: whether the device runs API level 24 (Android N) or newer, and whether the
 * app holds either location permission.
 */
package com.garnevik.backcountrynavigator.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BCHelper {

    public static boolean isAndroid24orHigher(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return true;
        }

        return false;
    }

    public static boolean isLocationPermissionGranted(Context context){
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine or coarse location alone is enough; coarse is checked only when fine is not
        // granted.
        if(permissionCheck == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }

        return false;
    }

}
