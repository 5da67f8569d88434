/*
 * Collects incoming notices, sorts them by alert level into dialog, pending (tile) and
 * interstitial lists, and stores the interstitial list as JSON in shared preferences. pushNotices
 * is the entry point: it routes each notice, trims the pending and interstitial lists to their
 * newest single entry, saves the interstitial list, then raises status flags 128, 64 or 32 for the
 * kinds it saw. loadInterstitialNotices reads the stored JSON back into the interstitial list. All
 * interstitial handling is skipped while AppConfig.enabled is false. getInstance lazily creates
 * one shared instance, but the constructor is public.
 */
package com.elmetia.notice;

import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PreferenceUtil;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.StatusFlags;
import com.elmetia.model.ItemModel;
import com.elmetia.model.NoticeItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeStack {
	ArrayList<ItemModel> interstitialNotices;
	ArrayList<ItemModel> pendingNotices;
	ArrayList<ItemModel> dialogNotices;
	/**
	 * Gets the msgId of every pushed notice, whatever its level and including repeats; nothing in
	 * this class removes entries.
	 */
	ArrayList<String> noticeIds;
	public boolean hasUnread;
	static NoticeStack instance;
	
	public static NoticeStack getInstance(){
		if(instance == null){
			instance = new NoticeStack();
		}
		return instance;
	}
	
	public NoticeStack(){
		interstitialNotices = new ArrayList<ItemModel>();
		pendingNotices = new ArrayList<ItemModel>();
		dialogNotices = new ArrayList<ItemModel>();
		noticeIds = new ArrayList<String>();
		hasUnread = false;
	}
	
	
	/**
	 * When the list is empty the stored key is removed, so a later load finds nothing. Otherwise
	 * every item must be a NoticeItem; a failed cast or JSON error is logged, and the commit still
	 * runs without writing the key.
	 */
	private void saveInterstitialNotices(){
		if(AppConfig.enabled == false)return;
		SharedPreferences.Editor editor = PreferenceUtil.getEditor(AppContext.getContext());
        
		if(interstitialNotices.isEmpty()){
			editor.remove("kt_strong_notice_info");
		}else{
			try {
				JSONObject obj = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				for(ItemModel item : interstitialNotices){
					NoticeItem noticeItem = (NoticeItem)item;
					JSONObject noticeJSONObject = noticeItem.toJson();
					jsonArray.put(noticeJSONObject);
				}
				obj.put("interstitial_notifications", jsonArray);
				
				String dataInfo = obj.toString();
				editor.putString("kt_strong_notice_info", dataInfo);
				
			} catch (Exception e) {
				KTLog.d("KTNoticeArrayStack", "", e);
			}
		}
		
		PreferenceUtil.commit(editor);
		
	}
	
	/**
	 * A null list is ignored. Levels other than 0, 1 and 3 are still recorded in noticeIds but go
	 * into no list, and level 3 is dropped while AppConfig.enabled is false.
	 */
	public void pushNotices(ArrayList<ItemModel> notices){
		if(notices == null){
			return;
		}
		
		boolean hasInterstitial = false;
		boolean hasDialog = false;
		boolean hasPending = false;
		
		ArrayList<ItemModel> tmpPendingNotices = new ArrayList<ItemModel>();
		ArrayList<ItemModel> tmpInterstitialNotices = new ArrayList<ItemModel>();
		for(ItemModel item : notices){
			NoticeItem noticeItem = (NoticeItem)item;
			noticeIds.add(noticeItem.msgId);
			switch (noticeItem.alertLevel) {
			case 0: // dialog notice
				dialogNotices.add(item);
				hasDialog = true;
				break;
			case 1: // tile notice
				tmpPendingNotices.add(item);
				hasPending = true;
				break;
			case 3: // interstitial notice
				if(AppConfig.enabled){
					tmpInterstitialNotices.add(item);
					hasInterstitial = true;
				}
				break;
			}
		}
		
		if(!tmpPendingNotices.isEmpty()){
			// The batch is prepended, then items are removed from the tail until one is left, so
			// the first item of the newest batch wins. Example: pending [A], batch [B, C] gives
			// [B, C, A], needMin is 2, and removing A then C leaves [B].
			pendingNotices.addAll(0,tmpPendingNotices);
			// keep only the most recent notice
			int size = 1;
			int needMin = pendingNotices.size() - size;
			for(int i = 0; i < needMin; i++){
				pendingNotices.remove(pendingNotices.size() - 1);
			}
		}
		
		if(AppConfig.enabled && !tmpInterstitialNotices.isEmpty()){
			interstitialNotices.addAll(0 ,tmpInterstitialNotices );
			// keep only the most recent notice
			int size = 1;
			int needMin = interstitialNotices.size() - size;
			for(int i = 0; i < needMin; i++){
				interstitialNotices.remove(interstitialNotices.size() - 1);
			}
		}
		
		// Runs on every push, even one with no interstitial notices, so the stored JSON is
		// rewritten each time.
		saveInterstitialNotices();
		
		// Flags are only set here, never cleared.
		if(hasDialog){
			StatusFlags.setFlag(128,true);
		}
		if(hasPending){
			StatusFlags.setFlag(64,true);
		}
		if(hasInterstitial){
			StatusFlags.setFlag(32,true);
		}
	}
	

	/**
	 * Appends to the current list rather than replacing it. If the stored object has no
	 * "interstitial_notifications" array, optJSONArray returns null and length() throws; that is
	 * caught and logged, and any items already added stay in the list.
	 */
	public void loadInterstitialNotices(){
		if(AppConfig.enabled == false)return;
		SharedPreferences preferences = PreferenceUtil.getPreferences(AppContext.getContext());
		
		String key = "kt_strong_notice_info";
		String value = preferences.getString(key, null);
		if(value != null){
			try {
				JSONObject obj = new JSONObject(value);
				JSONArray jsonArray = obj.optJSONArray("interstitial_notifications");
				int length = jsonArray.length();
				for(int idx = 0 ; idx < length ; idx++){
					JSONObject jsonObject = jsonArray.optJSONObject(idx);
					NoticeItem item = new NoticeItem();
					item.fromJSON(jsonObject, null);
					interstitialNotices.add(item);
				}
				
			} catch (Exception e) {
				KTLog.d("KTNoticeArrayStack", "", e);
			}
		}
		
	}
	
	
	/**
	 * Returns the live list, not a copy; changes made through it are not saved until the next
	 * push.
	 */
	public ArrayList<ItemModel> getInterstitialNotices() {
		return interstitialNotices;
	}

	public ArrayList<ItemModel> getPendingNotices() {
		return pendingNotices;
	}

	
}
