/* Stand-in for Tencent push's operation callback (com.tencent.android.tpush, outside code). */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
