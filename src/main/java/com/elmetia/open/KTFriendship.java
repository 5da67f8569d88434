package com.elmetia.open;

import java.util.ArrayList;

/**
 * The callbacks of the game-facing friend calls (FriendActions.getFriends / addFriends).
 */
public class KTFriendship {

	/**
	 * Result of FriendActions.getFriends.
	 */
	public interface OnGetFriendsListener {

		/**
		 * @param success whether the list was fetched
		 * @param friends the friends (null on failure)
		 * @param count   the number of friends
		 * @param error   the failure, or null
		 */
		public void onGetFriendsResult(boolean success, ArrayList<KTUser> friends, int count, KTError error);
	}

	/**
	 * Result of FriendActions.addFriends.
	 */
	public interface OnAddFriendsListener {

		/**
		 * @param success      whether at least one request was sent
		 * @param successCount the number of requests the server accepted
		 * @param error        the failure, or null
		 */
		public void onAddFriendResult(boolean success, int successCount, KTError error);
	}
}
