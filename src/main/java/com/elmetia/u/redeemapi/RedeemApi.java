/*
 * Builds and sends the two redeem-code requests. checkRedeemCode calls "game/redeem/check" and
 * redeemCode calls "game/redeem/usage". Both send "redeem_code", use HTTP method value 1, and
 * parse a success into a GameRewardsPagination of KTRewardItem read from "contents". Each returns
 * the id from NetRequests.send, which callers hand to addRequestTag. redeemCode also sends "time"
 * and passes true to NetRequests.create where the check passes false.
 */
package com.elmetia.u.redeemapi;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.net.request.NetRequests;
import com.elmetia.open.KTRewardItem;
import com.elmetia.pagination.GameRewardsPagination;

public class RedeemApi {
	
    public static int redeemCode(String code, long timetamp, KTNetRequestListener listener) {
    	KTNetRequest req = NetRequests.create(ApiUrls.resolve("game/redeem/usage"), true, listener);
        req.addParameter("redeem_code", code);
        // The caller keeps this same value and later checks it against the response with
        // verifyTimedSignature.
        req.addParameter("time", timetamp);
        req.setHttpMethod(1);
        req.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
    	return NetRequests.send(req);
    }
    
    public static int checkRedeemCode(String code, KTNetRequestListener listener) {
    	KTNetRequest req = NetRequests.create(ApiUrls.resolve("game/redeem/check"), false, listener);
        req.addParameter("redeem_code", code);
        req.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
        req.setHttpMethod(1);
        return  NetRequests.send(req);
    }
}
