package com.elmetia.chat.group;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.net.request.NetRequests;

import java.util.ArrayList;

public class GroupKeyFetcher {

    /**
     * Requests the key of the given group.
     *
     * @param groupCode group code
     * @param listener  Net Request Listener.
     */
    public static int fetchGroupKey(String groupCode, KTNetRequestListener listener) {
        // Wraps one code in a list so it shares the empty-code handling of fetchGroupKeys.
        ArrayList<String> codes = new ArrayList<String>();
        codes.add(groupCode);
        return fetchGroupKeys(codes, listener);
    }

    /**
     * Requests the keys of the given groups; nothing is sent when no code is
     * usable.
     *
     * @param groupCodes group codes
     * @param listener   Net Request Listener.
     */
    public static int fetchGroupKeys(ArrayList<String> groupCodes, KTNetRequestListener listener) {

        KTNetRequest request = NetRequests.create(ApiUrls
                .resolve("chat/group/key"), false, listener);
        StringBuffer codesStr = new StringBuffer();
        for (String code : groupCodes) {
            if (!TextUtils.isEmpty(code)) {
                codesStr.append(code).append(",");
            }
        }
        int length = codesStr.length();
        if (length > 0) {
            // Codes are joined by commas and the trailing comma is removed, e.g. "a,b," becomes
            // "a,b".
            request.addParameter("group_code", codesStr.delete(length - 1, length).toString());
            request.setHttpMethod(0);
            return NetRequests.send(request);
        } else {
            return 0;
        }
    }

}
