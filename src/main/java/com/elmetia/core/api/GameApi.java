/*
 * Each static method builds one KTNetRequest for a path resolved through ApiUrls, attaches its
 * query parameters, and may set HTTP method code 1 and a success parser (a plain class or a
 * pagination/list object). It then passes the request to NetRequests.send and returns that call's
 * int result unchanged. The methods share no state and can be called in any order; the only
 * difference between them is the path, the parameters, the flag given to NetRequests.create and
 * the parser.
 */
package com.elmetia.core.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.open.KTRewardItem;
import com.elmetia.model.MessageLink;
import com.elmetia.model.FriendListData;
import com.elmetia.model.GameItem;
import com.elmetia.model.ImageStrip;
import com.elmetia.model.ActivityStats;
import com.elmetia.model.NoticeItem;
import com.elmetia.model.GameReward;
import com.elmetia.model.Topic;
import com.elmetia.net.request.NetRequests;
import com.elmetia.pagination.DiscoverFeed;
import com.elmetia.pagination.GameInformPagination;
import com.elmetia.pagination.GameRewardsPagination;

/**
 * Static request builders for the game endpoints. Each returns whatever NetRequests.send
 * returns, which callers such as WindowLifecycle keep as a tag to cancel the request later.
 */
public class GameApi {
    
    /**
     * Posts the shared topic id; a successful response is parsed as GameReward.
     */
    public static int reportShared(String topicId, KTNetRequestListener listener) {
        // The boolean passed to NetRequests.create is false here, as in most methods; only
        // queryMessageState, emptyMessageBox, deleteMessage and requestRewards pass true.
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/share/shared"), false, listener);
        request.addParameter("topic_id", topicId);
        // Method code 1 is set only on some requests; those without this call keep whatever
        // default KTNetRequest uses.
        request.setHttpMethod(1);
        request.setSuccessClass(GameReward.class);

        return NetRequests.send(request);
    }
    
    /**
     * Fetches a page of message-box entries older than or starting from lastId; the pagination
     * object is given the field name "contents" and element type NoticeItem, the same parser
     * getLatestMessages uses.
     */
    public static int getMessageList(int lastId, int pageSize, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/msgbox/list"), false, listener);
        // The ints are turned into decimal strings by concatenation, e.g. lastId 0 and pageSize 20
        // become "0" and "20".
        request.addParameter("last_msg_id", "" + lastId);
        request.addParameter("pagesize", "" + pageSize);
        request.setSuccessObject(new GameInformPagination("contents", NoticeItem.class));

        return NetRequests.send(request);
    }

    public static int queryMessageState(long ts, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("query/state/messages"), true, listener);
        // The long timestamp is passed as-is, unlike getMessageList, which converts its numbers to
        // strings first.
        request.addParameter("time", ts);
        request.setSuccessClass(ActivityStats.class);
        return NetRequests.send(request);
    }

    public static int getRandomUsers(int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/user/randomlist"), false, listener);
        request.addParameter("count", count);
        // The list parser is told to read the "users" field as ImageStrip elements.
        request.setSuccessObject(new FriendListData("users", ImageStrip.class));
        return NetRequests.send(request);
    }

    /**
     * Sends three parameters and sets no success parser, so the listener gets no typed result
     * object from this builder.
     */
    public static int uploadStatistics(int gameId, String appVersion, String data, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/statistics/upload"), false, listener);
        request.addParameter("game_id", gameId);
        request.addParameter("app_version", appVersion);
        request.addParameter("data", data);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    public static int getMainPageContent(KTNetRequestListener listener) {

        // The path carries a versioned suffix, and the whole response is parsed as one
        // DiscoverFeed.
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/mainpage/content_v_1_3_4"), false, listener);
        request.setSuccessClass(DiscoverFeed.class);
        return NetRequests.send(request);
    }

    /**
     * Like uploadStatistics, no success parser is attached; only msg_id is sent.
     */
    public static int getPromotion(String messageId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/message/promotion"), false, listener);
        request.addParameter("msg_id", messageId);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    public static int getStoreGames(KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/store/content"), false, listener);
        // Reuses FriendListData as a generic list parser, here over the "games" field with
        // GameItem elements.
        request.setSuccessObject(new FriendListData("games", GameItem.class));
        return NetRequests.send(request);
    }

    public static int getLatestMessages(String lastId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/msgbox/latest"), false, listener);
        // lastId is already a String, so the concatenation only matters for null, which becomes
        // the text "null".
        request.addParameter("last_msg_id", "" + lastId);
        request.setSuccessObject(new GameInformPagination("contents", NoticeItem.class));
        return NetRequests.send(request);
    }

    /**
     * Takes no parameters; the request alone, with flag true and method code 1, asks the server to
     * clear the whole box.
     */
    public static int emptyMessageBox(KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/msgbox/empty"), true, listener);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    public static int deleteMessage(String messageId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/msgbox/delete"), true, listener);
        request.addParameter("msg_id", messageId);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    public static int getBaseInfo(KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/general/baseinfo"), false, listener);
        // The only request in this class that sets an extra; the flag is read by code outside this
        // class.
        request.putExtra("skip-ktenabled-check", true);
        return NetRequests.send(request);
    }

    public static int uploadStartup(KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/startup/upload"), false, listener);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    /**
     * Rewards for one message are parsed with GameRewardsPagination over KTRewardItem, the same
     * parser readMessages uses.
     */
    public static int requestRewards(String messageId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/rewards/request"), true, listener);
        request.addParameter("msg_id", messageId);
        request.setHttpMethod(1);
        request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
        return NetRequests.send(request);
    }

    public static int readMessages(String messageIds, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/msgbox/read"), false, listener);
        // msg_ids is sent exactly as the caller formatted it; no joining or splitting happens
        // here.
        request.addParameter("msg_ids", messageIds);
        request.setHttpMethod(1);
        request.setSuccessObject(new GameRewardsPagination("contents", KTRewardItem.class));
        return NetRequests.send(request);
    }
    
    public static int clickMessage(String msgId, KTNetRequestListener listener){
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/msgbox/click"), false, listener);
        request.addParameter("msg_id", msgId);
        request.setHttpMethod(1);
        request.setSuccessClass(Topic.class);
        return NetRequests.send(request);
    }

    public static int requestDeeplink(String msgId, String openUdid, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.create(ApiUrls.resolve("game/deeplink/request"), false, listener);
        request.addParameter("msg_id", msgId);
        // As in getLatestMessages, a null openUdid is sent as the text "null" because of the
        // string concatenation.
        request.addParameter("open_udid", "" + openUdid);
        request.setHttpMethod(1);
        request.setSuccessClass(MessageLink.class);
        return NetRequests.send(request);
    }
}
