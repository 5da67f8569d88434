/* Stand-in for the DataEye push SDK's result callback (com.dataeye.push, outside code). */
package com.dataeye.push;

public interface DCPushOperateCallback {
    void onSuccess(String accountId);

    void onFail(int errorCode, String message);
}
