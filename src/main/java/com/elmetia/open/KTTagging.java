package com.elmetia.open;

import com.elmetia.core.AppContext;
import com.elmetia.tagging.Tagging;

/**
 * 游戏数据采集与分析
 */
public class KTTagging {
	/**
	 * 设置属性值
	 */
	public static boolean setUserProfile(String key, int datatype, int value) {
		// Every method here forwards to Tagging with the game's Activity from AppContext and
		// returns its boolean result.
		return Tagging.setProfile(AppContext.getContext(), key, datatype, value);
	}

	/**
	 * 记录玩家升级
	 */
	public static boolean onLevelUp(int level, long from) {
		return Tagging.levelUp(AppContext.getContext(), level, from);
	}

	/**
	 * 记录玩家关卡开始
	 *
	 * @param stageId 关卡ID
	 */
	public static boolean onStageStart(int stageId) {
		return Tagging.startStage(AppContext.getContext(), stageId);
	}

	/**
	 * 记录玩家关卡通过
	 *
	 * @param stageId 关卡ID
	 */
	public static boolean onStagePass(int stageId, long from) {
		// Pass and failure share completeStage; the third argument is 1 for pass and 0 for failure.
		return Tagging.completeStage(AppContext.getContext(), stageId, 1, from);
	}

	/**
	 * 记录玩家关卡失败
	 *
	 * @param stageId 关卡ID
	 */
	public static boolean onStageFailed(int stageId, long from) {
		// Same call as onStagePass, with 0 marking failure.
		return Tagging.completeStage(AppContext.getContext(), stageId, 0, from);
	}

	/**
	 * 记录游戏内统计数值
	 */
	public static boolean setNumericalValue(String key, long value) {
		return Tagging.setNumber(AppContext.getContext(), key, value);
	}

	/**
	 * 记录玩家单一属性值
	 */
	public static boolean setValue(String key, String value) {
		return Tagging.setLabel(AppContext.getContext(), key, value);
	}

	/**
	 * 记录玩家发起购买行为
	 *
	 * @param orderId 订单号
	 */
	public static boolean onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType, long virtualAmount, String paymentType) {
		// All purchase fields are passed through unchanged; onChargeSuccess later refers to the
		// same orderId.
		return Tagging.chargeRequest(AppContext.getContext(), orderId, currencyType, currencyAmount, iapId, virtualAmount, paymentType);
	}

	/**
	 * 记录购买成功
	 *
	 * @param orderId 订单号
	 */
	public static boolean onChargeSuccess(String orderId) {
		return Tagging.chargeSuccess(AppContext.getContext(), orderId);
	}
}
