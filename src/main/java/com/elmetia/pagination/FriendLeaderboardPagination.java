/*
 * Turns a friend leaderboard page response into fields on a FriendListData subclass, then copies
 * them into a KTLeaderboardPaginator for callers. fromJSON must run before toPaginator, since
 * toPaginator reads the cursors, total, scores and items that fromJSON sets. Items are built
 * reflectively from itemClass, one for each element of the array under arrayKey.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;
import com.elmetia.model.FriendListData;
import com.elmetia.model.ItemModel;
import com.elmetia.model.Ranking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged friend leaderboard: adds leaderboard identity, the current user's rank and score, and the
 * item list rebuilt from the JSON array under arrayKey.
 */
public class FriendLeaderboardPagination extends FriendListData {
    public String leaderboardId;
    public String leaderboardName;
    public String leaderboardIcon;
    public int myRank;
    /**
     * myOriginScore is read as a long from my_origin_score, while myScore keeps the server's
     * string as given.
     */
    public long myOriginScore;
    public String myScore;
    public String myScoreTag;
    public String periodicalSummaryId;
    public FriendLeaderboardPagination(String itemsKey, Class itemClass) {
        super(itemsKey,itemClass);
    }

    /**
     * Copies the paging state and scores into a public paginator; every item must be a
     * Ranking or the cast throws ClassCastException.
     */
    public KTLeaderboardPaginator toPaginator(){
        KTLeaderboardPaginator paginator = new KTLeaderboardPaginator();
        paginator.setLeaderboardIcon(leaderboardIcon);
        paginator.setLeaderboardId(leaderboardId);
        paginator.setLeaderboardName(leaderboardName);
        paginator.setNextCursor(nextCursorStr);
        paginator.setPreviousCursor(previousCursorStr);
        paginator.setTotal(total);
        paginator.setMyRank(myRank);
        paginator.setMyScore(myScore);
        paginator.setMyScoreTag(myScoreTag);
        paginator.setMyOriginScore(myOriginScore);
        paginator.setPeriodicalSummaryId(periodicalSummaryId);
        ArrayList<KTUser> targetArray = new ArrayList<KTUser>();
        ArrayList<ItemModel> originArray = items;
        for(ItemModel model : originArray){
            targetArray.add(((Ranking)model).toKTUser());
        }
        paginator.setItemCount(targetArray.size());
        paginator.setUsers(targetArray);
        return paginator;
    }

    @Override
    public void fromJSON(JSONObject json, String url) {
        // The parent parses first. The inherited cursor and total fields are then overwritten from
        // this same JSON, with the org.json defaults of "" and 0 when keys are missing.
        super.fromJSON(json, url);
        // With null JSON nothing below runs, so these fields and items keep their previous values.
        if (json != null) {
            leaderboardId = json.optString("leaderboard_id");
            leaderboardName = json.optString("leaderboard_name");
            leaderboardIcon = json.optString("leaderboard_icon");
            previousCursorStr = json.optString("previous_cursor_str");
            nextCursorStr = json.optString("next_cursor_str");
            total = json.optInt("total");
            myRank = json.optInt("my_rank");
            myScore = json.optString("my_score");
            myScoreTag = json.optString("my_score_tag");
            myOriginScore = json.optLong("my_origin_score");
            periodicalSummaryId = json.optString("periodical_summary_id");

            JSONArray array = json.optJSONArray(arrayKey);
            int count = array == null ? 0 : array.length();

            // A fresh list replaces items, so a page never mixes with earlier results. An element
            // is skipped, not added, when itemClass is null, is not an ItemModel, or cannot be
            // created through its no-argument constructor.
            items = new ArrayList<ItemModel>();
            for (int i = 0; i < count; i++) {
                if (itemClass != null && ItemModel.class.isAssignableFrom(itemClass)) {
                    try {
                        ItemModel item = (ItemModel) itemClass.newInstance();
                        // optJSONObject yields null for an element that is not an object, and that
                        // null goes straight to the item's own fromJSON.
                        item.fromJSON(array.optJSONObject(i), url);
                        items.add(item);
                    } catch (InstantiationException e) {
                        KTLog.d("KTFriendLeaderboardPagination", "", e);
                    } catch (IllegalAccessException e) {
                        KTLog.d("KTFriendLeaderboardPagination", "", e);
                    }
                }
            }
        }

    }
}
