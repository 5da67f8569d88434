/*
 * Keeps one interstitial per game point in a static map filled by background queries. It shows
 * each fetched object at most once, on the main thread, after that object's delay. insertScreen
 * only finds what a finished preload has stored. A later preload replaces the object, and the
 * shown flag goes with it.
 */
package org.cocos2dx.lua;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elmetia.interstial.api.InterstitialApi;
import com.elmetia.model.Interstitial;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.ConfirmDialog;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;

import java.util.HashMap;

/**
 * The game's bridge to the community SDK: interstitials ("insert screens") at the game's points.
 * preloadInsertScreen fetches the point's interstitial; insertScreen shows it once, in a dialog,
 * and reports the show and a tap on its button.
 */
public class KT {
	/** point -> the interstitial last fetched for it. */
	private static final HashMap<String, Interstitial> preloaded = new HashMap<String, Interstitial>();

	public static void preloadInsertScreen(final String point) {
		InterstitialApi.queryInterstitial(point, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
				// A failed query leaves the previous entry for the point in place.
				if (success) {
					Interstitial interstitial = (Interstitial) result;
					// A point without an interstitial answers one without an id.
					if (TextUtils.isEmpty(interstitial.interstitialId)) {
						preloaded.remove(point);
					} else {
						preloaded.put(point, interstitial);
					}
				}
			}
		});
	}

	/**
	 * Shows the point's preloaded interstitial after its show delay, unless it was shown already or
	 * has expired.
	 */
	public static void insertScreen(final String point) {
		final Interstitial interstitial = preloaded.get(point);
		// An endTime of 0 or less means no expiry; with endTime 1000 and the clock at 1500, the
		// show is skipped.
		if (interstitial == null || interstitial.shown
				|| (interstitial.endTime > 0 && System.currentTimeMillis() > interstitial.endTime)) {
			return;
		}
		// Marked before the delayed post, so a second call during the delay returns early instead
		// of queuing another dialog.
		interstitial.shown = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Read when the delay ends, so the dialog attaches to whichever Activity is
				// current then.
				AppActivity activity = AppActivity.getInstance();
				ConfirmDialog dialog = new ConfirmDialog(activity, LayoutIds.alertDialog);
				dialog.setTitle(interstitial.title);
				dialog.setMessage(interstitial.content);
				dialog.setNegativeButton(activity.getString(StringIds.cancel), null);
				dialog.setPositiveButton(TextUtils.isEmpty(interstitial.buttonTitle) ? null : interstitial.buttonTitle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								InterstitialApi.clickInterstitial(interstitial.interstitialId, point, null);
							}
						});
				dialog.show();
				// Reported after dialog.show(), with the same id and point that a button tap
				// reports through clickInterstitial.
				InterstitialApi.showInterstitial(interstitial.interstitialId, point, null);
			}
		}, interstitial.showDelay);
	}
}
