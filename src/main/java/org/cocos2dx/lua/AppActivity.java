package org.cocos2dx.lua;

import android.os.Bundle;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	private static AppActivity instance = null;

	public static AppActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Channel.onCreate();
		Dataeye.onCreate();
		JPush.onCreate();
		LeBianUpdate.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Channel.onStart();
		JPush.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Channel.onResume();
		Dataeye.onResume();
		JPush.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Channel.onPause();
		Dataeye.onPause();
		JPush.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Channel.onStop();
		JPush.onStop();
	}

	@Override
	protected void onDestroy() {
		Channel.onDestory();
		Dataeye.onDestroy();
		JPush.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Channel.exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
