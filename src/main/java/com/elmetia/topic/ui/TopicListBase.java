/*
 * Keeps a list of topics in step with app-wide notifications and turns each cell's action into
 * navigation or a topic operation. The constructor registers this page for twelve event names. For
 * a topic that was created or deleted, onNotification reloads the whole list. For other events it
 * finds the affected row by topic id, tells that cell what changed and redraws it. onItemAction
 * dispatches on the action id a cell sends. createContentView assigns listView, and the other
 * methods read it, so they depend on that call having run first.
 */
package com.elmetia.topic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseCell;
import com.elmetia.core.page.ListPage;
import com.elmetia.core.page.OnItemActionListener;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.model.ImageItem;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicReply;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.res.R;
import com.elmetia.tools.StringUtils;
import com.elmetia.widget.menu.ActivityMenu;
import com.elmetia.widget.menu.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class TopicListBase extends ListPage implements OnItemActionListener{
	/**
	 * Null until createContentView finds R.id.topicList in the inflated layout.
	 */
	protected ListView listView;
	public TopicListBase(Context activity, Intent intent,
			HashMap<String, Object> params) {
		super(activity, intent, params);
		NotificationCenter.addObserver(this, "kt.deletedtopic");
		NotificationCenter.addObserver(this, "kt.createdtopic");
		NotificationCenter.addObserver(this, "kt.login.cancel");
		NotificationCenter.addObserver(this, "kt.createdreply");
		NotificationCenter.addObserver(this, "kt.deletedreply");
		NotificationCenter.addObserver(this, "kt.toppedtopics.read");
		NotificationCenter.addObserver(this, "kt.scrollup");
		NotificationCenter.addObserver(this, "kt.scrolldown");
		NotificationCenter.addObserver(this, "kt.favoritedtopic");
		NotificationCenter.addObserver(this, "kt.unfavoritedtopic");
		NotificationCenter.addObserver(this, "kt.likedtopic");
		NotificationCenter.addObserver(this, "kt.unlikedtopic");
	}
	@Override
	protected void onViewCreated(Context context, View container) {
		super.onViewCreated(context, container);
		// Runs after the superclass setup, with listView already assigned by createContentView.
		bindList(listView);
	}
	@Override
	public void onNotification(EventMessage event) {
		// A deletion or a new topic reloads the whole list, unlike the other events, which only
		// redraw the one affected cell.
		if(event.matches("kt.deletedtopic") || event.matches("kt.createdtopic")){
			onRefresh();
		}else if(event.matches("kt.createdreply")){
			// A new reply's page names its topic; that row's reply count goes up by one.
			BaseCell item = PageUtils.getNamedItem(listView, ((TopicReplyPagination)event.data).topicId);
			// A null result means no row with that topic id was found, and the event is then
			// ignored.
			if(item!=null){
				((Topic)item.getItem()).replyCount++;
				item.refresh(listView);
			}
		}else if(event.matches("kt.deletedreply")){
			TopicReply reply = (TopicReply)event.data;
			// getNamedItem takes a string key, so the reply's numeric topicId is converted first.
			BaseCell item = PageUtils.getNamedItem(listView, String.valueOf(reply.topicId));
			if(item!=null){
				// 3: reply count changed
				item.handleEvent(3, 0, reply.replyId);
				item.refresh(listView);
			}
		}else if(event.matches("kt.login.cancel")){
			// A cancelled login drops any pending image or screenshot share action, and only when
			// one is pending.
			if(TopicActions.isShareImageAction() || TopicActions.isShareScreenshotAction()){
				TopicActions.clearShareActions();
			}
		}else if(event.matches("kt.unfavoritedtopic") 
				||event.matches("kt.favoritedtopic")){
			Topic topic = (Topic)event.data;
			BaseCell item = PageUtils.getNamedItem(listView, String.valueOf(topic.topicId));
			if(item!=null){
				// 2: favorite status changed
				item.handleEvent(2, 0, null);
				item.refresh(listView);
			}
		}else if(event.matches("kt.likedtopic") || event.matches("kt.unlikedtopic")){
			Topic topic = (Topic)event.data;
			BaseCell item = PageUtils.getNamedItem(listView, String.valueOf(topic.topicId));
			if(item!=null){
				// 1: like status changed
				item.handleEvent(1, 0, null);
				item.refresh(listView);
			}
		}
	}
	@Override
	public void onItemAction(BaseCell item, int actionId, Object data) {
		switch(actionId){
		case 0:
			// Action 0 opens the generic page for the cell's model object.
			PageUtils.showModelPage(this, data);
			break;
		case 2:
		case 1001:
			// open the image gallery in preview mode
			Message msg = (Message)data;
			// The message carries the URL list in obj and the starting index in arg1. For example,
			// with three URLs and arg1 1, the gallery opens on the second image.
			ArrayList<String> urls  = (ArrayList<String>)msg.obj ;
			ArrayList<ImageItem> items = new ArrayList<ImageItem>();		
			for(int i=0;i<urls.size();i++){
				ImageItem t = new ImageItem();
				// Each URL becomes an ImageItem whose code field holds it, keeping the list order.
				t.code = urls.get(i);
				items.add(t);
			}
			Intent intent = new Intent();
			HashMap<String, Object> params = new HashMap<String, Object>();
			intent.putExtra("image_isPreview", true);
			intent.putExtra("image_postion", msg.arg1);
			params.put("image_urls", items);
			PageUtils.showImageGallery(intent, params,this);
			break;
		case 1:
			// open the topic detail page
			intent = new Intent(); 	
			// The detail page receives the topic under "model", together with this flag.
			intent.putExtra("from_topic_list", true);
			params = new HashMap<String, Object>();
			params.put("model", data);
			TopicDetailPage page = new TopicDetailPage(getActivityContext(), intent, params);
			openControllerFrom(getActivityContext(), page);
			Analytics.trackEvent(AppContext.getContext(),"elmetia_community_topic_detail_click", null);
			break;
		case 4:
			TopicActions.likeTopic(getActivityContext(), (Topic)data, this);
			break;
		case 5:
			TopicActions.unlikeTopic(getActivityContext(), (Topic)data, this);
			break;
		case 6:
			TopicActions.favoriteTopic(getActivityContext(), (Topic)data, this);
			break;
		case 7:
			TopicActions.unfavoriteTopic(getActivityContext(), (Topic)data, this);
			break;
		case 3:
			// reply to the topic unless it is locked
			if(PageUtils.tryLogin(this)){
				Topic topic = (Topic)data;
				if(topic.locked){
					StringUtils.showToast(R.string.topicLockedMessage);
				}else{
					// The page registers for created-reply events before composing, so the new
					// reply can raise that row's reply count in onNotification.
					NotificationCenter.addObserver(this, "kt.createdreply");
					Context context = getActivityContext();
					params = new HashMap<String, Object>();
					params.put("model", data);
					intent = new Intent();
					// Action 1 is passed to ComposePage together with the topic as its model.
					intent.putExtra("action", 1);
					openControllerFrom(context, new ComposePage(context, intent, params));
				}
			}
			break;
		case 10:
			// show the report/delete popup menu anchored to the cell
			View parent = PageUtils.findItemView(listView, item);
			// The popup anchors to the itemAnchor view inside the row that findItemView resolves
			// for this cell.
			final View anchor = parent.findViewById(R.id.itemAnchor);		
			PopupMenuHelper.PopupParams popupParams = new PopupMenuHelper.PopupParams();
			popupParams.anchor = anchor;
			popupParams.gravity = Gravity.TOP | Gravity.RIGHT;
			popupParams.menu = new ActivityMenu(getActivityContext());
			Activity activity = (Activity)getActivityContext();
			activity.getMenuInflater().inflate(R.menu.topicMenu, popupParams.menu);
			final Topic topic = (Topic)data;
			// Other users' topics keep only the report entry, because the delete entry is removed
			// unless the creator is the current user.
			if(!topic.creator.isCurrentUser()){
				popupParams.menu.removeItem(R.id.deleteItem);
			}
			// Dismissing the popup does nothing; picking an item dispatches on the menu id, with
			// this page passed as the listener.
			popupParams.dismissCallback = new MenuPopup.Listener() {
				@Override
				public void onMenuDismissed(MenuPopup popup) {
				}
				@Override
				public void onItemSelected(MenuPopup popup, MenuItem item) {
					int i = item.getItemId();
					if(i == R.id.reportItem){
						TopicActions.reportTopic(getActivityContext(), topic, TopicListBase.this);
					}else if(i == R.id.deleteItem){
						TopicActions.deleteTopic(getActivityContext(), topic, TopicListBase.this);
					}
				}
			};
			showPopupMenu(popupParams);
			break;
		case 11:
			// 4: expand long content
			item.handleEvent(4, 0, PageUtils.findItemView(listView, item));
			break;
		case 110:
			// Action 110 is handled the same way as action 11.
			item.handleEvent(4, 0, PageUtils.findItemView(listView, item));			
			break;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.topicList;
	}
	@Override
	public int[] getAdapterViewIds() {
		// The list is the only adapter view the page declares.
		int[] ids = {R.id.topicList};
		return ids;
	}
	@Override
	protected View createContentView(Context context) {	
		View root = super.createContentView(context);
		// Looks the list up once here, and later code reuses this reference.
		listView = (ListView)root.findViewById(R.id.topicList);
		return root;
	}
	@Override 
	protected int[] getFooterTextIds() {
		// The footer uses the loading text and the empty-list text, in that order.
		int[] ids = {R.string.loadingText, R.string.emptyText};
		return ids;
	}
	@Override
	protected ListView getListView() {
		return listView;
	}	
}
