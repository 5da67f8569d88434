/*
 * Claims the rewards attached to a message id. After a network check it shows the controller's
 * loading indicator and requests the rewards through GameApi. The response callback hides the
 * indicator, hands the returned items to RewardManager and optionally shows an alert. It then
 * forwards the outcome to the caller's listener.
 */
package com.elmetia.reward;

import android.content.Context;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.RewardManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.api.GameApi;
import com.elmetia.core.page.PageUtils;
import com.elmetia.controller.BaseViewController;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.ui.DialogUtils;
import com.elmetia.res.ids.StringIds;

import java.util.ArrayList;

public class RewardHelper {

	public static void claimReward(final BaseViewController controller, final String msgId, final boolean showMsg, final KTNetRequestListener listener) {
		// If the network check fails, nothing is requested and the listener is never called.
		if (PageUtils.checkNetwork(controller)) {
			controller.scheduleLoadingDefault();
			GameApi.requestRewards(msgId, new KTNetRequestListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
					if (false == controller.isDestroyed()) {
						controller.cancelLoading();
					}

					if (success) {
						// The do/while(false) block is a breakable scope: a response for another
						// message id breaks out before any reward is stored, and the listener then
						// sees success as false.
						do {
							GameRewardsPagination pagination = (GameRewardsPagination) result;
							if (msgId.equals(pagination.msgId) == false) {
								success = false;
								break;
							}
							else {
								ArrayList<KTRewardItem> list = new ArrayList<KTRewardItem>();
								if (pagination != null) {
									for (int i = 0; i < pagination.getItems().size(); i++) {
										list.add((KTRewardItem) pagination.getItems().get(i));
									}
								}
								RewardManager.getInstance().addRewards(list);

								Context cxt = AppContext.getContext();
								if (showMsg) {
									DialogUtils.showAlert(cxt, null, cxt.getString(StringIds.kt_share_reward), StringIds.kt_dialog_positive, StringIds.kt_dialog_negative,
											null, false);
								}
							}
						}
						while (false);

					}
					else {
						// Only request failures show an error here; a message id mismatch sets
						// success to false after this branch was chosen, so it shows nothing.
						PageUtils.showError(error);
					}

					if (listener != null) {
						listener.onNetRequestComplete(request, success, result, error);
					}
				}

			});

		}

	}

}
