/*
 * Passes activity resume and pause to the push SDK using the activity stored by onCreate, which
 * must run first; the other hooks do nothing.
 */
package org.cocos2dx.lua;

import cn.jpush.android.api.JPushInterface;

public class JPush  {
    private static AppActivity appActivity = null;
	
    public static void onCreate(){
    	appActivity = AppActivity.getInstance();
    }
    
    public static void  onResume() {
    	JPushInterface.onResume(appActivity);
    }

    public static void  onPause() {
    	JPushInterface.onPause(appActivity);
    }
    
    public static void onDestroy(){

    }
    
	public static void onStart() {

	}

	public static void onStop() {

	}
}
