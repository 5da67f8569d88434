/*
 * Passes the result of an XG push registration on to an optional DCPushOperateCallback. On success
 * it stores a registration record in PushPrefs and logs it. A failure is forwarded with the
 * library's error code and message, then logged, and nothing is stored.
 */
package com.dataeye.push.log;

import android.content.Context;

import com.dataeye.push.DCPushOperateCallback;
import com.tencent.android.tpush.XGIOperateCallback;

class XGBindCallback implements XGIOperateCallback {

    private final DCPushOperateCallback callback;
	private final String accountId;
	private final String appId;
	private final String appKey;
    private final Context context;

    XGBindCallback(DCPushOperateCallback bindCallback, String accountId, String appId, String appKey, Context context) {
        super();
        this.callback = bindCallback;
		this.accountId = accountId;
		this.appId = appId;
		this.appKey = appKey;
        this.context = context;
	}

	@Override
	public void onFail(Object data, int errCode, String msg) {
        if (callback != null) {
            callback.onFail(errCode, msg);
        }
        PushLogger.logDclog("Nimbus SDK binding XGPUSH Plugin fail. errCode=" + errCode + ", msg="
                + msg);
	}

	@Override
	public void onSuccess(Object data, int flag) {
        if (callback != null) {
            callback.onSuccess(accountId);
        }

        // Registration record: appId@@appKey@@token@@timestamp
        StringBuffer sb = new StringBuffer();
        sb.append(appId).append("@@");
        sb.append(appKey).append("@@");
        sb.append(data).append("@@");
        sb.append(System.currentTimeMillis() + "");
        // Same record layout as the JPush callback, but under DC_XinGe_Registed, so the two
        // records are kept apart.
        PushPrefs.init(context, appKey);
        PushPrefs.putString("DC_XinGe_Registed", sb.toString());
        PushLogger.logDclog("Nimbus SDK binding XGPUSH Plugin success. accountId=" + accountId + ", token=" + data);

	}
}
