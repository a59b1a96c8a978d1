/*
 * Holds the fixed list of runtime permissions the game needs, and checks and requests over that
 * list. Below API 23, where these permissions are granted at install, the grant check reports
 * true, the blocked check false, and no request is made. PermissionActivity uses them in turn:
 * check, request the missing ones, and after a denial test for blocked ones to choose between
 * asking again and the settings page.
 */
package com.elvano.sun1;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class PermissionUtils {
    /**
     * Entries are checked in this order and requested in it too, so it is also the order of the
     * grant results; adding one makes every check require it.
     */
    private static String[] REQUIRED_PERMISSIONS = {
    	Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.RECORD_AUDIO,
    };
    
    // 检查所需权限是否都已授予
    public static boolean checkPermission(Activity activity, int requestCode)
    {
    	
    	// requestCode is not used here; the first permission not granted ends the loop with false.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           
            for(String permission : PermissionUtils.REQUIRED_PERMISSIONS){
                if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            } 

        }
        return true;
    }
    // 申请尚未授予的权限
    public static void requirePermission(Activity activity, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           
            ArrayList<String> missingPermissions = new ArrayList<String>();
           
            for(String permission : PermissionUtils.REQUIRED_PERMISSIONS){
                if(activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                    missingPermissions.add(permission);
                }
            }
        	Log.d("PermissionUtils", "requirePermission " + missingPermissions.size());
            // Only missing permissions are requested, so with none missing no dialog appears and
            // no result callback arrives. The join and split turn the list into an array; for
            // example, a list holding only RECORD_AUDIO becomes a one-element array.
            if(missingPermissions.size() > 0) {
                String[] arr = TextUtils.join(",", missingPermissions).split(",");	
                activity.requestPermissions(arr, requestCode);
            }
		}   
    }
    // 检查是否有权限不再显示申请说明（被永久拒绝）
    public static boolean checkIsPermissionBlocked(Activity activity)
    {
        boolean isBlocked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String permission : PermissionUtils.REQUIRED_PERMISSIONS){             
                // shouldShowRequestPermissionRationale is false after "don't ask again", and also
                // for a permission that is granted or was never requested: only a permission not yet
                // granted counts. A single such entry makes the whole result true.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    isBlocked = true;              
                }
            }
        }  
        return isBlocked;
    }
}
