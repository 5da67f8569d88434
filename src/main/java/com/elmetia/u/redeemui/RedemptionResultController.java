/*
 * Shows the rewards returned by a code check and redeems the code. On view creation the
 * KTRewardItem cells are listed. If the user is logged in, redemption starts at once and the
 * button shows its logged-in text; otherwise the button shows the login text and an icon. Pressing
 * the button closes the popup when logged in, or opens a login page on top when not. A "kt.login"
 * notification then starts redemption, and "kt.loginregister.finish" switches the button. Rewards
 * reach RewardManager only when the response names the sent code and passes verifyTimedSignature
 * for the sent time.
 */
package com.elmetia.u.redeemui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.cell.RewardCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.RewardManager;
import com.elmetia.core.page.DialogViews;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSession;
import com.elmetia.model.ItemModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.GameRewardsPagination;
import com.elmetia.u.redeemapi.RedeemApi;
import com.elmetia.res.ids.IdRes;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedemptionResultController extends BaseViewController {
	private ListView listView;
	private TextView redeemButton;
	private ImageView iconView;
	private GameRewardsPagination models;
	private LoginDialogManager.CloseListener closeListener;

    public RedemptionResultController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent);
    	NotificationCenter.addObserver(this, "kt.loginregister.finish");
    	NotificationCenter.addObserver(this, "kt.login");
        this.addIgnoredKey("kt.login");
        // Put in by LoginDialogManager and passed through RedeemCodeController's params. It must
        // be present, or message 0 fails.
        closeListener = (LoginDialogManager.CloseListener) data.get("closedialog");
        models = (GameRewardsPagination) data.get("models");
	}
    
    /**
     * Each model is cast to KTRewardItem, the item type RedeemApi registers for the response.
     */
    private ArrayList<BaseCell> toRewardCells(List<ItemModel> models) {
    	ArrayList<BaseCell> items = new ArrayList<BaseCell>();
    	for (ItemModel model : models) {
        	items.add(new RewardCell((KTRewardItem)model));
        }
        return items;
    }
    
    private void showRewards(ArrayList<BaseCell> items) {
    	ItemAdapter adapter = new ItemAdapter(getActivityContext(), listView, items);
    	listView.setAdapter(adapter);
    	adapter.refresh();
    }
    
    private void setupViews() {
    	findResultViews();
    	// Runs after findResultViews because it sets redeemButton and iconView, and it may already
    	// start the redemption request.
    	updateRedeemButton();
    	this.prepareViews();
    	
    	showRewards(toRewardCells((List<ItemModel>)models.items));
    }
    
	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();

		// Logged-out users get a different title and a back button.
		if (LoginManager.isLoggedIn()) {
			options.title = getActivityContext().getResources().getString(StringIds.eW);
		} else {
			options.title = getActivityContext().getResources().getString(StringIds.cN);
			options.showBackButton = true;
		}

		return DialogViews.buildView(context, this, options);
	}
	
	@Override
    protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		setupViews();
		showContent();
	}
	
	@Override
	public void onButtonClick(View v) {
		Activity activity = (Activity) getActivityContext();
		if (v.getId() == IdRes.fp) {
			if (LoginManager.isLoggedIn()) {
				// Message 0 goes to handleMessage, which calls closeListener.onClose and, through
				// it, LoginDialogManager.dismiss.
				getHandler().sendEmptyMessage(0);
			} else {
				LoginSession session = new LoginSession();
				session.retryCount = 0;
				// The login page goes over this page, which stays to redeem on "kt.login".
				openController(PageUtils.createLoginPage(session));
			}
		} 
	}
	
	@Override
	protected void onNotification(EventMessage message) {
		super.onNotification(message);
		KTLog.v("KTRedemptionResultController", "Redemption.handleNotification:"+message);
		if ("kt.login".equals(message.name)) {
			requestRedemption();
		} else if("kt.loginregister.finish".equals(message.name)){
			// Sets the same logged-in button state as updateRedeemButton but does not redeem; that
			// is left to "kt.login".
			redeemButton.setText(StringIds.L);
			iconView.setVisibility(View.GONE);
			refreshContentView();
		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { IdRes.fp };
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.aT;
	}

	@Override
	public void onDestroy(Context context) {
		this.listView = null;
		super.onDestroy(context);
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
	
	public void findResultViews() {
		this.listView = (ListView) getContentView().findViewById(IdRes.fs);
		this.redeemButton = (TextView) getContentView().findViewById(IdRes.fp);
		this.iconView = (ImageView) getContentView().findViewById(IdRes.ft);
	}
	
	public void updateRedeemButton() {
		if (LoginManager.isLoggedIn()) {
			requestRedemption();
			redeemButton.setText(StringIds.L);
			iconView.setVisibility(View.GONE);
		} else {
			redeemButton.setText(StringIds.cM);
			iconView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			closeListener.onClose();
			break;
		}
		return super.handleMessage(msg);
	}
	
	public void prepareViews() {
	}
	
	public void requestRedemption() {
    	scheduleLoadingDefault();
    	// Code and time are captured so the callback checks the response against exactly what was
    	// sent.
    	final String redeemCode = models.redeemCode;
		final long time = System.currentTimeMillis();
    	addRequestTag(RedeemApi.redeemCode(redeemCode, time, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean bSuccess, Object data, Object userData) {
                cancelLoading();
            	if (bSuccess) {
            		GameRewardsPagination pg = (GameRewardsPagination)data;
            		// Only hand out rewards for the code and request time that were sent
            		if (redeemCode.equals(pg.redeemCode) && pg.verifyTimedSignature(time)) {
            			ArrayList<KTRewardItem> items = new ArrayList<KTRewardItem>();
            			// Copies the response items into a typed list, casting each one, before
            			// passing them to RewardManager.
            			for (int i = 0; i < pg.getItems().size(); i++) {
            				items.add((KTRewardItem)pg.getItems().get(i));
            			}
						RewardManager.getInstance().addRewards(items);
            		}
            	} else {
            		// On failure a transition is started with null arguments and the error
            		// description is shown. A success that fails the check above does nothing
            		// beyond cancelling the loading indicator.
            		startTransition(AppContext.getContext(), null, null);
            		KTError error = (KTError) userData;
            		StringUtils.showToast(error.description);
            	}
            }
        }));
    }
}
