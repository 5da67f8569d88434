package com.elmetia.open;

import com.elmetia.chat.ChatListeners;
import com.elmetia.chat.ChatPanel;

/**
 * 聊天功能相关接口函数的集合
 */
public class KTChat {


	/**
	 * 团队聊天消息变化的回调监听者
	 */
	public interface OnGroupMessageChangedListener {

		/**
		 * @param groupId   团队id
		 * @param eventType 当前事件的类型
		 */
		public void onGroupMessageChanged(String groupId, int eventType);


	}

	/**
	 * 为指定组别添加消息变化事件的回调监听者
	 *
	 * @param listener 相关联的回调监听者
	 * @param groupId  组id
	 */
	public static void addOnGroupMessageChangedListener(OnGroupMessageChangedListener listener, String groupId) {
		// Registers the listener under the given group id.
		ChatListeners.add(listener, groupId);
	}

	/**
	 * 删除回调监听者
	 *
	 * @param groupId 组id
	 */
	public static void removeOnGroupMessageChangedListener(String groupId) {
		// Removal is keyed by group id only, so the listener registered for that group is removed.
		ChatListeners.remove(groupId);
	}

	/**
	 * 显示团队聊天界面
	 *
	 * @param groupId 团队的id
	 */
	public static void showGroupChatView(String groupId) {
		// Opens the group chat window for the game's group id.
		ChatPanel.show(groupId);
	}

}
