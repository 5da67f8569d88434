/*
 * Reads the app's package info at startup to provide the version name and code, and asks the
 * update SDK to check for an update. onCreate must run before the other methods. If the package
 * lookup fails, packInfo stays null and both getters throw NullPointerException.
 */
package org.cocos2dx.lua;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.excelliance.kxqp.sdk.GameSdk;
import com.excelliance.kxqp.sdk.IQueryUpdateCallback;

public class LeBianUpdate  {
    private static AppActivity appActivity = null;
    private static PackageInfo packInfo = null;

    public static void onCreate(){
    	appActivity = AppActivity.getInstance();
    	
    	try {
            packInfo = appActivity.getPackageManager().getPackageInfo(appActivity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("getVersionName()", Log.getStackTraceString(e));
        }
    }

    public static String getVerName(){
    	return packInfo.versionName;
    }
    	
    public static int getVerCode(){
    	return packInfo.versionCode;
    }

    /**
     * The callback only logs the result, and only when Tool.isDebug is true.
     */
    public static void update(){
    	IQueryUpdateCallback callback = new IQueryUpdateCallback() { 
            @Override 
            public void onUpdateResult(int result) { 
            	if (Tool.isDebug()) {
        			Log.d("LeBian",  "result=" + result);
        		}
           }}; 
        GameSdk.queryUpdate(appActivity, callback, false); 
    }
}
