/*
 * Initialises Tool with the Application before any Activity starts.
 */
package org.cocos2dx.lua;

import android.app.Application;

public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Tool.onCreate(this);
	}
}
