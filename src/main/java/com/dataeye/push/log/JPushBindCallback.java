/*
 * Passes the result of a JPush alias or tag call on to an optional DCPushOperateCallback. On
 * success it also saves a registration record to PushPrefs and logs it through PushLogger. All
 * five fields are fixed at construction, and gotResult, which the JPush library calls, is the only
 * entry point.
 */
package com.dataeye.push.log;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dataeye.push.DCPushOperateCallback;

import java.util.Set;

class JPushBindCallback implements TagAliasCallback {

    private final DCPushOperateCallback callback;
    private final String accountId;
    private final Context context;
    private final String appId;
    private final String appKey;

    JPushBindCallback(DCPushOperateCallback bindCallback, String accountId, Context context,
                             String appId, String appKey) {
        super();
        this.callback = bindCallback;
        this.accountId = accountId;
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public void gotResult(int code, String alias, Set tags) {
        // Only code 0 counts as success. Any other code goes to onFail with a null message, and
        // nothing is stored or logged.
        if (code == 0) {
            if(callback!=null){
                callback.onSuccess(accountId);
            }

            // Registration record: appId@@appKey@@registrationId@@timestamp
            String pushToken = JPushInterface.getRegistrationID(context);
            // The record is built after onSuccess has already been reported, so a listener runs
            // before the record exists. For example, appId A, appKey K and registration id R give
            // A@@K@@R@@ followed by the current epoch milliseconds.
            StringBuffer sb = new StringBuffer();
            sb.append(appId).append("@@");
            sb.append(appKey).append("@@");
            sb.append(pushToken).append("@@");
            sb.append(System.currentTimeMillis() + "");
            // PushPrefs.init is given this appKey on every success, before the record is written
            // under the DC_JPush_Registed key.
            PushPrefs.init(context, appKey);
            PushPrefs.putString("DC_JPush_Registed", sb.toString());
            PushLogger.logDclog("Nimbus SDK binding JPUSH Plugin success. accountId=" + accountId + ", registrationID=" + pushToken);
        } else {
            if(callback!=null){
                callback.onFail(code, null);
            }
        }

    }

}
