/*
 * Parses a reward message page holding a message id, redeem code, signature and reward items. It
 * checks that signature by hashing the app secret together with a timestamp and the rewards.
 * fromJSON must run first, since both checks read the signature, redeemCode and the items it
 * builds.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.HashUtil;
import com.elmetia.core.AppContext;
import com.elmetia.open.KTRewardItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends FriendListData {
    public String msgId;
    public String signature;
    public String redeemCode;
    public GameRewardsPagination(String itemsKey, Class itemClass) {
        super(itemsKey, itemClass);
    }

    /**
     * Checks the signature against the timestamp, the redeem code and the reward items.
     * @param timestamp reward timestamp
     */
    public boolean verifyTimedSignature(long timestamp){
        // Every item must be a KTRewardItem or the cast throws ClassCastException. Pairs are
        // joined as typeId%3Dvalue with %26 between them, the URL-encoded forms of = and &. Items
        // (gold, 10) then (gem, 3) give gold%3D10%26gem%3D3, so item order changes the hashed
        // text.
        ArrayList<ItemModel> rewards = getItems();
        String pairs = "";
        boolean isFirst = true;
        for(ItemModel item: rewards){
            pairs+=((isFirst?"":"%26"))+((KTRewardItem)item).getTypeId()+"%3D"+((KTRewardItem)item).getValue();
            isFirst = false;
        }
        String text = AppContext.getAppSecret() +timestamp+redeemCode+pairs;
        // The hash is compared ignoring case, so a signature that differs only in letter case
        // still matches.
        return HashUtil.hash(text).equalsIgnoreCase(signature);
    }
    public boolean verifySignature(String timestamp){
        ArrayList<ItemModel> rewards = getItems();
        String pairs = "";
        boolean isFirst = true;
        for(ItemModel item: rewards){
            pairs+=((isFirst?"":"%26"))+((KTRewardItem)item).getTypeId()+"%3D"+((KTRewardItem)item).getValue();
            isFirst = false;
        }
        // Unlike verifyTimedSignature, the hashed text leaves out redeemCode and is the secret,
        // then the timestamp, then the pairs.
        String text = timestamp+pairs;
        text = AppContext.getAppSecret() +text;
        return HashUtil.hash(text).equalsIgnoreCase(signature);
    }

    @Override
    public void fromJSON(JSONObject json, String requestParams) {
        super.fromJSON(json, requestParams);
        msgId = json.optString("msg_id");
        signature = json.optString("signature");
        redeemCode = json.optString("redeem_code");
        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();

        items = new ArrayList<ItemModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && ItemModel.class.isAssignableFrom(itemClass)) {
                try {
                    ItemModel item = (ItemModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), requestParams);
                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTGameRewardsPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTGameRewardsPagination", "", e);
                }
            }
        }
    }
}
