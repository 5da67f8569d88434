/*
 * The game's main Activity. On creation it publishes itself as the static instance, starts the
 * helper classes and then the community SDK, and passes each later lifecycle step to the same
 * helpers. startSdk sets up the context and server settings before it asks for base info in the
 * background. The request's callback saves the answer and uploads startup only when the request
 * succeeds. It then applies the statistics config from whichever base info is loaded. Every pause
 * sends usage and error logs, and the back key goes to Channel.exit instead of closing the
 * Activity.
 */
package org.cocos2dx.lua;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.api.GameApi;
import com.elmetia.log.ErrorLogger;
import com.elmetia.log.PackageRegistry;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeatureSwitch;
import com.elmetia.notice.NoticeStack;
import com.elmetia.tagging.Tagging;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.SnsPluginRegistry;
import com.standin.sns.StandInSnsPlugin;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Set in onCreate and never cleared, so callers such as KT's delayed dialog get the most
	 * recently created Activity, or null before the first creation.
	 */
	private static AppActivity instance = null;

	public static AppActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before startSdk, so code reached during startup can already find the Activity
		// through getInstance.
		instance = this;
		Channel.onCreate();
		Dataeye.onCreate();
		JPush.onCreate();
		LeBianUpdate.onCreate();
		startSdk();
	}

	/**
	 * Sets up what the community SDK's calls need: the Activity, the server settings, the cached
	 * base info and then the server's, and game data tagging.
	 */
	private void startSdk() {
		AppContext.init(this, Tool.getMetaDataByKey("elmetia.app.secret"));
		ApiUrls.init(this);
		// Like the server base, the trace server's system property wins over the manifest's.
		ErrorLogger.serverUrl = System.getProperty("elmetia.trace.server", Tool.getMetaDataByKey("elmetia.trace.server"));
		PackageRegistry.register(this);
		FeatureSwitch.load(this);
		final String appKey = Tool.getMetaDataByKey("elmetia.app.key");
		Tagging.setup(this, appKey);
		Tagging.init(this);
		GameApi.getBaseInfo(new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object out, Object error) {
				// On failure nothing is saved or uploaded, and the base info that
				// FeatureSwitch.load put in place stays in effect.
				if (success) {
					FeatureSwitch.parse(String.valueOf(out));
					FeatureSwitch.save(AppActivity.this);
					GameApi.uploadStartup(null);
				}
				// Runs after either outcome, so statistics config from the cached base info still
				// applies when the request fails; a null dataStats skips it.
				if (FeatureSwitch.dataStats != null) {
					Tagging.applyConfig(AppActivity.this, FeatureSwitch.dataStats,
							Tool.getMetaDataByKey("elmetia.channel.id"), appKey);
				}
			}
		});
		SnsPluginRegistry.register(this, new StandInSnsPlugin("standin"));
		LoginManager.restoreLogin(this);
		NoticeStack.getInstance().loadInterstitialNotices();
		// Set last, after plugin registration, login restore and notices; the base-info answer may
		// still be pending when it becomes true.
		AppConfig.ready = true;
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
		// Each resume starts and each pause ends the secondary session, so one session spans one
		// stretch in the foreground.
		Analytics.startSecondarySession(this);
		NotificationCenter.postNotification(new EventMessage("kt.activity.resume"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Channel.onPause();
		Dataeye.onPause();
		JPush.onPause();
		Analytics.endSecondarySession(this);
		NotificationCenter.postNotification(new EventMessage("kt.activity.pause"));
		// Usage tags and error logs are sent on every pause, not only when the Activity is
		// destroyed.
		Tagging.flushUsage(this);
		ErrorLogger.upload(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Channel.onStop();
		JPush.onStop();
	}

	@Override
	protected void onDestroy() {
		// The helpers and the primary analytics session are closed before super.onDestroy, the
		// reverse of onCreate, where super runs first.
		Channel.onDestory();
		Dataeye.onDestroy();
		JPush.onDestroy();
		Analytics.endPrimarySession(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and handed to Channel.exit, so the default finish
		// never runs; other keys reach the engine.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Channel.exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
