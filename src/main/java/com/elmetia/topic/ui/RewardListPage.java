/*
 * Lists the items of a game reward and lets the user claim it. The constructor keeps the
 * GameReward from the "model" param. At view creation the list and hint views are looked up, the
 * hint icon is hidden and each reward item becomes a RewardCell in an ItemAdapter. The
 * back-browser button and a "kt.login" notification both call claimReward. On success, the dialog
 * replaces this page with HintPage.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.reward.RewardHelper;
import com.elmetia.cell.RewardCell;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.DialogViews;
import com.elmetia.model.ItemModel;
import com.elmetia.model.GameReward;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RewardListPage extends BaseViewController{
	
	private GameReward model;
	private ListView listView;
	private ImageView hintIcon;
	
	public RewardListPage(Context context, Intent controller,
			HashMap<String, Object> view) {
		super(context, controller);
		NotificationCenter.addObserver(this, "kt.loginregister.finish");
		NotificationCenter.addObserver(this, "kt.login");
		addIgnoredKey("kt.login");
		
		// params must hold a GameReward under "model"; setupRewardList later reads its rewards.
		model = (GameReward)view.get("model");
	}
	
	/**
	 * Each model must be a KTRewardItem or the cast throws; cells keep the input order.
	 */
	private ArrayList<BaseCell> convertRewards(List<ItemModel>models){
		ArrayList<BaseCell> cells = new ArrayList<BaseCell>();
		for(ItemModel model : models){
			KTRewardItem item = (KTRewardItem)model;
			cells.add(new RewardCell(item));
		}
		return cells;
	}
	
	private void showList(ArrayList<BaseCell> cells) {
		// A new adapter is built on every call and refreshed once it is attached.
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, cells);
		listView.setAdapter(adapter);
		adapter.refresh();
	}
	
	@Override
	protected View createHeaderView(Context context) {
		DialogViews.DialogOptions options = new DialogViews.DialogOptions();
		options.showBackButton = true;
		options.title = context.getString(R.string.kantu_topic_hint_title);
		return DialogViews.buildView(context, this, options);
	}
	
	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		setupRewardList();
		showContent();
	}

	@Override
	public void onButtonClick(View view) {
		Activity activity = (Activity) getContext();
		if (view.getId() == R.id.kantu_back_browser) {
			claimReward();
		}
	}

	@Override
	protected void onNotification(EventMessage notification) {
		super.onNotification(notification);
		// A login notification claims the reward just as the button does.
		if ("kt.login".equals(notification.name)) {
			claimReward();
		} else if ("kt.loginregister.finish".equals(notification.name)) {

		}
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.kantu_back_browser };
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kantu_topic_rewardlist_page;
	}

	@Override
	public void onDestroy(Context context) {
		listView = null;
		super.onDestroy(context);
	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
	
	private void setupRewardList() {
		// findViews must run first, because hideHintIcon and showList use the views it looks up.
		findViews();
		hideHintIcon();
		flushPendingNotifications();

		// The raw List cast lets the rewards field be passed as List<ItemModel>.
		showList(convertRewards((List) model.rewards));
	}
	
	private void claimReward() {
		// Claims by the reward's msgId. Only a successful request swaps in HintPage; a failure
		// leaves this page in place.
		RewardHelper.claimReward(this, model.msgId, false, 
				new KTNetRequestListener(){

					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object resultObj, Object error) {
						if(success){
							HintPage page = new HintPage(getContext(), null, null);
							getDialogBuilder().replaceController(getContext(), page, null, null);
						}
					}
		});
	}
	
	public void findViews(){
		listView = (ListView)getContentView().findViewById(R.id.kantu_feed_list);
		hintIcon = (ImageView)getContentView().findViewById(R.id.kantu_hint_icon);
	}
	
	public void hideHintIcon(){
		hintIcon.setVisibility(View.GONE);
	}
	
	public void flushPendingNotifications(){
		
	}
	
	@Override
    public boolean handleMessage(Message msg) {
    	int what = msg.what;
    	return super.handleMessage(msg);
    }

}
