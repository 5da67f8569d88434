/*
 * Static helpers, one per account endpoint, each build a KTNetRequest through NetRequests.create
 * on a path resolved by ApiUrls. Each fills in form parameters, names the model the success
 * response is parsed into, and hands the request to NetRequests.send, returning its int result.
 * Results reach callers only through the supplied KTNetRequestListener, and the methods keep no
 * state, so they can be called in any order. A password is never sent as given; each one passes
 * through HashUtil.hash first. Paged lists use a FriendListData success object that names the JSON
 * array key and the element class, in place of a single success class.
 */
package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.HashUtil;
import com.elmetia.net.request.NetRequests;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.ForgetPasswordResult;
import com.elmetia.model.FriendListData;
import com.elmetia.model.PlatformLoginQueryResult;
import com.elmetia.model.PrivacyPolicyModel;
import com.elmetia.model.ResultData;
import com.elmetia.model.Topic;

import java.util.ArrayList;

public class AccountApi {
	/**
	 * Passes true as the second create argument, as do modifyNickname, modifyProfile and
	 * resetPassword; every other call in this class passes false.
	 */
	public static int bindPhone(String regionCode, String phoneNumber, String password, String verifyCode, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/bind_phone"), true, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		// TextUtils.isEmpty is true for null as well as empty text, so a missing password drops
		// the field from the request instead of being hashed.
		if (!TextUtils.isEmpty(password)) {
			request.addParameter("password", HashUtil.hash(password));
		}
		request.addParameter("verifycode", verifyCode);
		// Method code 1 is set on every call here except getFavoriteTopics, getLikers,
		// getPrivacyPolicy and getProfile, which keep the request's default.
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	public static int forgetPassword(String email, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/forgetpwd"), false, listener);
		request.addParameter("email", email);
		request.setHttpMethod(1);
		request.setSuccessClass(ForgetPasswordResult.class);
		return NetRequests.send(request);
	}

	/**
	 * Pages by cursor and sends pagesize under the key count; the result is read from the topics
	 * array, with each element parsed as a Topic.
	 */
	public static int getFavoriteTopics(String user_id, int cursor, int pagesize, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/topicfavorite/list"), false, listener);
		request.addParameter("user_id", user_id);
		request.addParameter("cursor", cursor);
		request.addParameter("count", pagesize);
		request.setSuccessObject(new FriendListData("topics", Topic.class));
		return NetRequests.send(request);
	}

	/**
	 * Sends topic_id under the key user_id and sort under time, paging by pageindex and pagesize;
	 * the users array parses into CheckableItem elements.
	 */
	public static int getLikers(String topic_id, String sort, int offset, int pagesize, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/liker/list"), false, listener);
		request.addParameter("user_id", topic_id);
		request.addParameter("time", sort);
		request.addParameter("pageindex", offset);
		request.addParameter("pagesize", pagesize);
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		return NetRequests.send(request);
	}

	public static int getPrivacyPolicy(KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/privacypolicy"), false, listener);
		request.setSuccessClass(PrivacyPolicyModel.class);
		return NetRequests.send(request);
	}

	public static int getProfile(String user_id, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/profile"), false, listener);
		request.addParameter("user_id", user_id);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	public static int getProfilesByIds(ArrayList<String> idList, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/profile/by_ids"), false, listener);
		// Joins the ids into one comma-separated parameter: for ["7", "9", "12"] the size is 3, so
		// a comma follows indexes 0 and 1 but not 2, giving 7,9,12 with no trailing comma.
		StringBuffer ids = new StringBuffer();
		int size;
		// A null list skips the loop, so the ids parameter is still added but carries no ids, the
		// same as for an empty list.
		if (idList != null) {
			size = idList.size();
			int index = 0;
			for (String v : idList) {
				ids.append(v);
				if (index < size - 1) {
					ids.append(',');
				}
				index++;
			}
		}
		request.addParameter("ids", ids.toString());
		request.setHttpMethod(1);
		request.setSuccessObject(new FriendListData("users", CheckableItem.class));
		return NetRequests.send(request);
	}

	/**
	 * loginOrRegisterBySns sends these same two fields and differs only in its endpoint path.
	 */
	public static int loginBySns(String sns, String sns_user_id, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_by_sns"), false, listener);
		request.addParameter("snstype", sns);
		request.addParameter("sns_user_id", sns_user_id);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	public static int loginOrRegisterBySns(String sns, String sns_user_id, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_register_by_sns"), false, listener);
		request.addParameter("snstype", sns);
		request.addParameter("sns_user_id", sns_user_id);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * The platform code goes out under the key login_user_id, unlike the platform-game calls
	 * below, which use platform_login_code.
	 */
	public static int loginByGame(String platform_login_code, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_by_game"), false, listener);
		request.addParameter("login_user_id", platform_login_code);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * The username goes out as given while the password is hashed; registerByNickname sends the
	 * same two keys.
	 */
	public static int loginByNickname(String username, String password, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_by_nickname"), false, listener);
		request.addParameter("password", HashUtil.hash(password));
		request.addParameter("username", username);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	public static int loginByPhone(String regionCode, String phoneNumber, String password, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_by_phone"), false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", HashUtil.hash(password));
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * Sends the selection token and index together with the platform code; queryPlatformGameLogin
	 * is the call that returns a PlatformLoginQueryResult for such a code.
	 */
	public static int loginByPlatformGameAccess(String platform_login_code, String select_token, int select_index, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_by_platform_game_access"), false, listener);
		request.addParameter("platform_login_code", platform_login_code);
		request.addParameter("select_token", select_token);
		request.addParameter("select_index", select_index);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * Reads only user.nickname, so user must be non-null; this is the only path here under game/
	 * rather than user/ or service/.
	 */
	public static int modifyNickname(CheckableItem user, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/user/modify_profile"), true, listener);
		request.addParameter("nickname", user.nickname);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * Takes city, email and gender from user, and sends user.nickname under platform_nickname;
	 * user must be non-null.
	 */
	public static int modifyProfile(CheckableItem user, String password, byte[] data, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/modifyprofile"), true, listener);
		request.addParameter("city", user.city);
		request.addParameter("email", user.email);
		request.addParameter("gender", user.gender);
		request.addParameter("platform_nickname", user.nickname);
		// The password is optional here, as in bindPhone, and is left out when null or empty.
		if (!TextUtils.isEmpty(password)) {
			request.addParameter("password", HashUtil.hash(password));
		}
		// The image bytes travel as a file part named headdata, not as a form parameter.
		request.addFile("headdata", data);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	public static int queryPlatformGameLogin(String platform_login_code, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/login_by_platform_game_query"), false, listener);
		request.addParameter("platform_login_code", platform_login_code);
		request.setHttpMethod(1);
		request.setSuccessClass(PlatformLoginQueryResult.class);
		return NetRequests.send(request);
	}

	public static int registerByNickname(String nickname, String password, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/register_by_nickname"), false, listener);
		request.addParameter("password", HashUtil.hash(password));
		request.addParameter("username", nickname);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	public static int registerByPhone(String regionCode, String phoneNumber, String password, String verifyCode, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/register_by_phone"), false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", HashUtil.hash(password));
		request.addParameter("verifycode", verifyCode);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * The SNS type is the last String argument here, while loginBySns takes it first; both send it
	 * under snstype.
	 */
	public static int registerBySns(String nickname, String sns_user_id, String sns_name, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/register_by_sns"), false, listener);
		request.addParameter("nickname", nickname);
		request.addParameter("sns_user_id", sns_user_id);
		request.addParameter("snstype", sns_name);
		request.setHttpMethod(1);
		request.setSuccessClass(CheckableItem.class);
		return NetRequests.send(request);
	}

	/**
	 * action is passed through unchanged, and the reply is parsed only as a ResultData.
	 */
	public static int requestSmsVerifyCode(String regionCode, String phoneNumber, int action, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("service/sms/verifycode"), false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("action", action);
		request.setHttpMethod(1);
		request.setSuccessClass(ResultData.class);
		return NetRequests.send(request);
	}

	/**
	 * Both the current and the new password are hashed separately before sending.
	 */
	public static int resetPassword(String oldPassword, String newPassword, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/resetpwd"), true, listener);
		request.addParameter("password", HashUtil.hash(oldPassword));
		request.addParameter("newpassword", HashUtil.hash(newPassword));
		request.setHttpMethod(1);
		request.setSuccessClass(ResultData.class);
		return NetRequests.send(request);
	}

	/**
	 * Proves ownership with the SMS code instead of the old password, and passes false to create,
	 * unlike resetPassword.
	 */
	public static int resetPasswordBySmsCode(String regionCode, String phoneNumber, String newPassword, String verifyCode, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.create(ApiUrls.resolve("user/account/resetpwd_by_sms_verifycode"), false, listener);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("newpassword", HashUtil.hash(newPassword));
		request.addParameter("verifycode", verifyCode);
		request.setHttpMethod(1);
		request.setSuccessClass(ResultData.class);
		return NetRequests.send(request);
	}
}
