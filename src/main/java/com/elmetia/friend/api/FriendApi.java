/*
 * Wraps each friend, location, chat, game and address-book server call in its own static method
 * that builds a request and returns the int from NetRequests.send, which the nearby controller
 * below passes to addRequestTag. Each method resolves its relative path with ApiUrls.resolve,
 * creates a KTNetRequest with NetRequests.create and the caller's listener, and adds its
 * parameters. Most methods then choose how a successful reply is parsed, either as one object
 * through setSuccessClass or as a list through FriendListData or FriendsActionPagination, which
 * name the reply key and the item class. The methods share no state, so they can be called in any
 * order, and results reach the caller only through the listener.
 */
package com.elmetia.friend.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.pagination.FriendsActionPagination;
import com.elmetia.model.AddressBookResult;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.CheckableRow;
import com.elmetia.model.FriendAction;
import com.elmetia.model.FriendListData;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.FriendshipAcceptResult;
import com.elmetia.model.FriendshipInfo;
import com.elmetia.model.FriendshipRequestResult;
import com.elmetia.model.GameItem;
import com.elmetia.model.ResultData;
import com.elmetia.net.request.NetRequests;

public class FriendApi {
	/**
	 * Sends the coordinates and a result limit, and parses the "users" array into CheckableRow
	 * items; NearbyFriendAddController.toUserItems casts every entry to CheckableRow, so the item
	 * class here and that cast must change together.
	 */
	public static int listNearbyUsers(double longitude, double latitude, int count, KTNetRequestListener listener){
		final String API = "game/user/nearby_list";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, false, listener);
		
		request.addParameter("longitude", longitude);
		request.addParameter("latitude", latitude);
		request.addParameter("count", count);
		
		request.setSuccessObject(new FriendListData("users", CheckableRow.class));
		
		return NetRequests.send(request);
	}
	
	public static int uploadLocation(double longitude, double latitude, String province, String city, String district, String address, KTNetRequestListener listener){
		final String API = "game/location/upload";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, false, listener);
		
		request.addParameter("longitude", longitude);
		request.addParameter("latitude", latitude);
		request.setHttpMethod(1);
		
		request.setSuccessClass(ResultData.class);
		
		return NetRequests.send(request);
	}
	
	/**
	 * Cursor and count page through the "requests" list, and time goes along as a long; each entry
	 * is parsed as a FriendRequestItem.
	 */
	public static int listFriendshipRequests(int cursor, int count, long time, KTNetRequestListener listener){
		final String API = "friendlist/friendship_requests/list";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);
		
		request.setSuccessObject(new FriendListData("requests", FriendRequestItem.class));
		
		return NetRequests.send(request);
	}
	
	/**
	 * Reads "actions" through FriendsActionPagination rather than FriendListData, the same result
	 * type that denyAllFriendships and denyFriendship use, so one handler can take a page of
	 * actions or the reply to a deny.
	 */
	public static int listFriendActions(int cursor, int count, KTNetRequestListener listener){
		final String API = "friendlist/action/list";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("cursor", cursor);
		request.addParameter("count", ""+count);
		
		request.setSuccessObject(new FriendsActionPagination("actions", FriendAction.class));
		
		return NetRequests.send(request);
	}
	
	/**
	 * Takes only a count; the "users" entries are parsed as CheckableItem, not the CheckableRow
	 * used by listNearbyUsers.
	 */
	public static int listLivelyUsers(int count, KTNetRequestListener listener){
		final String API = "game/user/lively_list";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, false, listener);
		
		request.addParameter("count", count);
		
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		
		return NetRequests.send(request);
	}
	
	/**
	 * Shares the "time" parameter with listFriendshipRequests but parses the reply as a single
	 * FriendRequestItem instead of a list.
	 */
	public static int checkFriendshipRequests(long time, KTNetRequestListener listener){
		final String API = "friendlist/friendship_requests/check";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("time", time);
		
		request.setSuccessClass(FriendRequestItem.class);
		
		return NetRequests.send(request);
	}
	
	/**
	 * Calls the same list_by endpoint as listFriendsBy with only joingame set to 0, which is what
	 * listFriendsBy sends when its target id is null or empty.
	 */
	public static int listFriends(KTNetRequestListener listener){
		final String API = "friendlist/friends/list_by";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("joingame", 0);
		
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		
		return NetRequests.send(request);
	}
	
	/**
	 * targetUserId goes out as one string; NearbyFriendAddController passes the ids of all
	 * selected users joined with commas, for example "a,b", so this one field can carry several
	 * users.
	 */
	public static int requestFriendship(String targetUserId, KTNetRequestListener listener){
		final String API = "friendlist/friendships/request";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("target_user_id", targetUserId);
		request.setHttpMethod(1);
		
		request.setSuccessClass(FriendshipRequestResult.class);
		
		return NetRequests.send(request);
	}
	
	/**
	 * Besides the two user ids, a "sign-required" flag set to true is attached with putExtra
	 * rather than addParameter, so it is not among the request parameters added here.
	 */
	public static int showFriendship(String sourceUserId, String targetUserId, KTNetRequestListener listener){
		final String API = "friendlist/friendships/show";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("source_user_id", sourceUserId);
		request.addParameter("target_user_id", targetUserId);
		
		request.putExtra("sign-required", true);
		
		request.setSuccessClass(FriendshipInfo.class);
		
		return NetRequests.send(request);
	}
	
	/**
	 * All three arguments are strings added unchanged, so the caller must format count itself.
	 */
	public static int searchSpecifiedUsers(String count, String userType, String specify, KTNetRequestListener listener){
		final String API = "friendlist/user/specify";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("count", count);
		request.addParameter("user_type", userType);
		request.addParameter("specify", specify);
		
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		
		return NetRequests.send(request);
	}
	
	/**
	 * Cursor, count and time arrive as strings, unlike the int and long paging values of
	 * listFriendshipRequests, and are added exactly as given.
	 */
	public static int searchUsers(String keyword, String cursor, String count, String time, KTNetRequestListener listener){
		final String API = "friendlist/user/search";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("keyword", keyword);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);
		
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		
		return NetRequests.send(request);
	}

	/**
	 * Sends no parameters; the reply is read as a page of FriendAction entries under "actions".
	 */
	public static int denyAllFriendships(KTNetRequestListener listener){
		final String API = "friendlist/friendships/denyall";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		request.setHttpMethod(1);
		
		request.setSuccessObject(new FriendsActionPagination("actions", FriendAction.class));
		
		return NetRequests.send(request);
	}
	
	public static int listFriendsBy(String targetUserId, KTNetRequestListener listener){
		final String API = "friendlist/friends/list_by";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		// TextUtils.isEmpty is true for both null and empty text, so either one leaves out
		// target_user_id and makes this request the same as listFriends.
		if(!TextUtils.isEmpty(targetUserId)){
			request.addParameter("target_user_id", targetUserId);
		}
		request.addParameter("joingame", 0);
		
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		
		return NetRequests.send(request);
	}
	
	/**
	 * ids is one string passed as given; besides it and snsType, the request fixes joingame to 0
	 * and friend_type to 1.
	 */
	public static int listSnsFriends(String snsType, String ids, KTNetRequestListener listener){
		final String API = "friendlist/sns_friends/list_by";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);

		request.addParameter("joingame", 0);
		request.addParameter("friend_type", 1);
		request.addParameter("ids", ids);
		request.addParameter("snstype", snsType);
		request.setHttpMethod(1);
		
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		
		return NetRequests.send(request);
	}
	
	public static int listActiveChatUsers(KTNetRequestListener listener){
		final String API = "chat/user/active";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, false, listener);
		request.setHttpMethod(1);
		
		request.setSuccessClass(ResultData.class);
		
		return NetRequests.send(request);
	}
	
	/**
	 * Only the user id varies: the request asks for page 0 with up to 30 games, and the sort and
	 * time values are all 0. The ""+userId concatenation turns a null id into the text "null"
	 * instead of throwing.
	 */
	public static int listUserGames(String userId, KTNetRequestListener listener){
		final String API = "user/game/list";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, false, listener);
		
		request.addParameter("user_id", ""+userId);
		request.addParameter("pageindex", 0);
		request.addParameter("pagesize", 30);
		request.addParameter("sortby", 0);
		request.addParameter("sorttype", 0);
		request.addParameter("time", 0);
		
		request.setSuccessObject(new FriendListData("games", GameItem.class));
		
		return NetRequests.send(request);
	}
	
	public static int removeFriendship(String targetUserId, KTNetRequestListener listener){
		final String API = "friendlist/friendships/remove";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("target_user_id", targetUserId);
		request.setHttpMethod(1);
		
		return NetRequests.send(request);
	}
	
	/**
	 * Accept and deny both take the request_id of a pending request; accept parses a
	 * FriendshipAcceptResult, while deny below parses a FriendsActionPagination of "actions".
	 */
	public static int acceptFriendship(String requestId, KTNetRequestListener listener){
		final String API = "friendlist/friendships/accept";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("request_id", requestId);
		request.setHttpMethod(1);
		
		request.setSuccessClass(FriendshipAcceptResult.class);
		
		return NetRequests.send(request);
	}
	
	public static int denyFriendship(String requestId, KTNetRequestListener listener){
		final String API = "friendlist/friendships/deny";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, true, listener);
		
		request.addParameter("request_id", requestId);
		request.setHttpMethod(1);
		
		request.setSuccessObject(new FriendsActionPagination("actions", FriendAction.class));
		
		return NetRequests.send(request);
	}
	/**
	 * The whole address book travels as one string parameter, and the reply's "users" list is
	 * parsed into AddressBookResult items.
	 */
	public static int uploadAddressBook(String addressBook, KTNetRequestListener listener){
		final String API = "account/addressbook/upload";
		String url = ApiUrls.resolve(API);
		KTNetRequest request = NetRequests.create(url, false, listener);
		
		request.addParameter("addressbook", addressBook);
		request.setHttpMethod(1);
		
		request.setSuccessObject(new FriendListData("users", AddressBookResult.class));
		
		return NetRequests.send(request);
	}
}
