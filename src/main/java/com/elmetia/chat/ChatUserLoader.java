/*
 * Starts profile syncing for the given users through ChatHelper and hands back an empty row list
 * at once. The rows are built later, when the handler gets what 3.
 */
package com.elmetia.chat;

import android.os.Handler;

import com.elmetia.core.BaseCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the profiles (nickname, avatar) of a list of chat users for a page that shows them.
 */
public class ChatUserLoader {

	/**
	 * Starts loading; the handler gets what 3 once the users are filled in (the page then builds
	 * its rows), or what 4 with the KTError. Returns the rows to show meanwhile: none.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<BaseCell> loadUsers(List users, Handler handler) {
		// Every element must be a KTChatTarget.
		ChatHelper.syncUserInfo(new ArrayList<KTChatTarget>(users), handler);
		return new ArrayList<BaseCell>();
	}
}
