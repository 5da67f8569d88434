/*
 * Builds and sends the community HTTP requests for users, keyword search, topics and replies. Each
 * method resolves a path with ApiUrls.resolve and creates a KTNetRequest through
 * NetRequests.create with the caller's listener. It then adds parameters as strings or numbers,
 * optionally registers a success object or class that describes how the response is parsed, and
 * returns the int from NetRequests.send. Calls that change server state pass true as the second
 * create argument and set HTTP method 1, while reads pass false and either set method 0 or keep
 * the request's default. Results reach the caller only through the listener.
 */
package com.elmetia.community.api;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.model.CheckableItem;
import com.elmetia.model.FriendListData;
import com.elmetia.model.SearchHint;
import com.elmetia.model.TipList;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicThread;
import com.elmetia.model.FeedItem;
import com.elmetia.model.TopicReply;
import com.elmetia.model.Vote;
import com.elmetia.net.request.NetRequests;

import java.util.ArrayList;

public class TopicApi
{
	/**
	 * Lists users page by page, parsing the response's "users" array into CheckableItem entries
	 * inside a FriendListData. sortby and sorttype are sent as given, and time is sent as a
	 * decimal string.
	 */
	public static int getUserList(int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/user/list"), false, listener);
		httpRequest.addParameter("pageindex", String.valueOf(pageindex));
		httpRequest.addParameter("pagesize", String.valueOf(pagesize));
		httpRequest.addParameter("sortby", String.valueOf(sortby));
		httpRequest.addParameter("sorttype", String.valueOf(sorttype));
		httpRequest.addParameter("time", time + "");
		httpRequest.setSuccessObject(new FriendListData("users", CheckableItem.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Same user list with sortby and sorttype both 0.
	 */
	public static int getUserList(int pageindex, int pagesize, long time, KTNetRequestListener listener)
	{
		return getUserList(pageindex, pagesize, 0, 0, time, listener);
	}

	/**
	 * count is passed through as a string without checks; hot keywords are read with method 0 from
	 * the "hots" array as SearchHint entries.
	 */
	public static int getHotKeywords(String count, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/keyword/hots"), false, listener);
		httpRequest.setHttpMethod(0);
		httpRequest.addParameter("count", count);
		httpRequest.setSuccessObject(new FriendListData("hots", SearchHint.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Returns suggestions for a partial keyword; the whole response is parsed as one TipList
	 * rather than a FriendListData container.
	 */
	public static int getKeywordTips(String keyword, String count, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/keyword/tips"), false, listener);
		httpRequest.addParameter("keyword", keyword);
		httpRequest.setHttpMethod(0);
		httpRequest.addParameter("count", count);
		httpRequest.setSuccessClass(TipList.class);
		return NetRequests.send(httpRequest);
	}

	/**
	 * Searches topics within a category; matches come from the "topics" array as FeedItem entries,
	 * the same entry type getTopicList uses.
	 */
	public static int searchTopics(int categoryId, String keyword, int pageindex, int pagesize, long time, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/search"), false, listener);
		httpRequest.addParameter("category", categoryId + "");
		httpRequest.addParameter("pageindex", String.valueOf(pageindex));
		httpRequest.addParameter("pagesize", String.valueOf(pagesize));
		httpRequest.addParameter("time", time + "");
		httpRequest.addParameter("keyword", keyword);
		httpRequest.setSuccessObject(new FriendListData("topics", FeedItem.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Requests a category's topic page with sortby and sorttype fixed at 0 and exclude_topped set
	 * to 1, so topped topics are left out here; getToppedTopicList requests them from its own
	 * path.
	 */
	public static int getTopicList(int categoryId, int pageindex, int pagesize, long time, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/list"), false, listener);
		httpRequest.addParameter("category", categoryId + "");
		httpRequest.addParameter("pagesize", pagesize + "");
		httpRequest.addParameter("sorttype", "0");
		httpRequest.addParameter("sortby", "0");
		httpRequest.addParameter("pageindex", pageindex + "");
		httpRequest.addParameter("time", time + "");
		httpRequest.addParameter("exclude_topped", "1");
		httpRequest.setSuccessObject(new FriendListData("topics", FeedItem.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Parses entries as Topic rather than FeedItem, unlike getTopicList.
	 */
	public static int getToppedTopicList(int categoryId, int pageindex, int pagesize, KTNetRequestListener listener)
	{
		// Unlike getTopicList, it sends no time, sort or exclude parameters.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/list/topped"), false, listener);
		httpRequest.addParameter("category", categoryId + "");
		httpRequest.addParameter("pagesize", pagesize + "");
		httpRequest.addParameter("pageindex", pageindex + "");
		httpRequest.setSuccessObject(new FriendListData("topics", Topic.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Fetches one topic by id with method 0 and parses the whole response as a Topic.
	 */
	public static int getTopicDetail(long topicId, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/detail"), false, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(0);
		httpRequest.setSuccessClass(Topic.class);
		return NetRequests.send(httpRequest);
	}

	/**
	 * Replies are parsed into a TopicReplyPagination from the "replies" array, the same container
	 * createReply registers, so a newly posted reply comes back in the shape of a reply page.
	 */
	public static int getReplyList(long topicId, int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("topic/reply/list"), false, listener);
		httpRequest.addParameter("topic_id", topicId + "");
		httpRequest.addParameter("pageindex", String.valueOf(pageindex));
		httpRequest.addParameter("pagesize", String.valueOf(pagesize));
		httpRequest.addParameter("time", time + "");
		httpRequest.addParameter("sortby", String.valueOf(sortby));
		httpRequest.addParameter("sorttype", String.valueOf(sorttype));
		httpRequest.setSuccessObject(new TopicReplyPagination("replies", TopicReply.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Shared by reportTopic, which passes content type 1, and reportReply, which passes 3. The
	 * reason string is sent as rtype, and no success object is registered.
	 */
	private static int reportContent(long contentid, int contenttype, String reason, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("message/report/create"), true, listener);
		httpRequest.addParameter("type", contenttype);
		httpRequest.addParameter("type_id", contentid);
		httpRequest.addParameter("rtype", reason);
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}

	public static int deleteReply(long topicId, long replyId, KTNetRequestListener listener)
	{
		// Both the topic id and the reply id are sent, so the caller must know which topic the
		// reply belongs to.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("topic/reply/delete"), true, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.addParameter("reply_id", String.valueOf(replyId));
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}

	public static int deleteTopic(long topicId, KTNetRequestListener listener)
	{
		// Expects a "topics" array of TopicThread entries back, as likeTopic and unlikeTopic do.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/delete"), true, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		httpRequest.setSuccessObject(new FriendListData("topics", TopicThread.class));
		return NetRequests.send(httpRequest);
	}

	public static int favoriteTopic(long topicId, KTNetRequestListener listener)
	{
		// favoriteTopic and unfavoriteTopic send the same topic_id parameter, to paths that differ
		// only by "/delete".
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/favorite"), true, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}

	public static int reportTopic(long topicId, String reason, KTNetRequestListener listener)
	{
		return reportContent(topicId, 1, reason, listener);
	}

	public static int getPopularUsers(KTNetRequestListener listener)
	{
		// Takes no paging parameters and parses "users" as CheckableItem entries, like
		// getUserList.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/user/popularlist"), false, listener);
		httpRequest.setSuccessObject(new FriendListData("users", CheckableItem.class));
		return NetRequests.send(httpRequest);
	}

	public static int getTopicFollowList(String userId, int pageindex, int pagesize, int sortby, int sorttype, long time, KTNetRequestListener listener)
	{
		// userId is a String here and is sent unchanged under user_id; the result is the "topics"
		// array as TopicThread entries.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("user/topicfollow/list"), false, listener);
		httpRequest.addParameter("user_id", userId);
		httpRequest.addParameter("time", time + "");
		httpRequest.addParameter("pageindex", String.valueOf(pageindex));
		httpRequest.addParameter("pagesize", String.valueOf(pagesize));
		httpRequest.addParameter("sortby", String.valueOf(sortby));
		httpRequest.addParameter("sorttype", String.valueOf(sorttype));
		httpRequest.setSuccessObject(new FriendListData("topics", TopicThread.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Defaults sortby and sorttype to 0.
	 */
	public static int getTopicFollowList(String userId, int pageindex, int pagesize, long time, KTNetRequestListener listener)
	{
		return getTopicFollowList(userId, pageindex, pagesize, 0, 0, time, listener);
	}

	public static int getTopicSummaries(String topicIds, KTNetRequestListener listener)
	{
		// topicIds is one string sent unchanged under topic_ids; each entry of "summaries" becomes
		// a Topic.TopicState.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/summaries"), false, listener);
		httpRequest.addParameter("topic_ids", topicIds);
		httpRequest.setHttpMethod(0);
		httpRequest.setSuccessObject(new FriendListData("summaries", Topic.TopicState.class));
		return NetRequests.send(httpRequest);
	}

	/**
	 * Sends category and content plus one file part per encoded image, named by index: three
	 * images become images0, images1 and images2. With data null only the text fields are sent,
	 * which is how PostTask posts a text-only topic.
	 */
	public static int createTopic(String content, int categoryId, ArrayList<byte[]> data, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/create"), true, listener);
		httpRequest.addParameter("category", categoryId);
		httpRequest.addParameter("content", content);
		if(data != null)
		{
			int length = data.size();
			for(int i = 0; i < length; i++)
			{
				httpRequest.addFile("images" + i, data.get(i));
			}
		}
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}

	public static int createReply(String content, ArrayList<byte[]> data, long topicId, KTNetRequestListener listener)
	{
		// Builds the same multipart body as createTopic, with topic_id in place of category. On
		// success the response is parsed into a TopicReplyPagination, which PostTask casts and
		// broadcasts.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("topic/reply/create"), true, listener);
		httpRequest.addParameter("content", content);
		httpRequest.addParameter("topic_id", topicId);
		if(data != null)
		{
			int length = data.size();
			for(int i = 0; i < length; i++)
			{
				httpRequest.addFile("images" + i, data.get(i));
			}
		}
		httpRequest.setHttpMethod(1);
		httpRequest.setSuccessObject(new TopicReplyPagination("replies", TopicReply.class));
		return NetRequests.send(httpRequest);
	}

	public static int reportReply(long replyId, String reason, KTNetRequestListener listener)
	{
		return reportContent(replyId, 3, reason, listener);
	}

	public static int likeTopic(String topicId, KTNetRequestListener listener)
	{
		// likeTopic and unlikeTopic take the id as a String, unlike the long used by
		// favoriteTopic; both expect "topics" as TopicThread entries back.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/like"), true, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		httpRequest.setSuccessObject(new FriendListData("topics", TopicThread.class));
		return NetRequests.send(httpRequest);
	}

	public static int unlikeTopic(String topicId, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/like/delete"), true, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		httpRequest.setSuccessObject(new FriendListData("topics", TopicThread.class));
		return NetRequests.send(httpRequest);
	}

	public static int voteTopic(String topicId, String voteId, KTNetRequestListener listener)
	{
		// voteId is sent under ids as a single string, and the response is parsed whole as a Vote.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("topic/vote"), true, listener);
		httpRequest.addParameter("topic_id", topicId);
		httpRequest.addParameter("ids", voteId);
		httpRequest.setHttpMethod(1);
		httpRequest.setSuccessClass(Vote.class);
		return NetRequests.send(httpRequest);
	}

	public static int unlikeReply(long replyId, long topicId, KTNetRequestListener listener)
	{
		// Reply likes and unlikes send both reply_id and topic_id and register no success object.
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("topic/reply/like/delete"), true, listener);
		httpRequest.addParameter("reply_id", String.valueOf(replyId));
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}

	public static int likeReply(long replyId, long topicId, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("topic/reply/like"), true, listener);
		httpRequest.addParameter("reply_id", String.valueOf(replyId));
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}

	public static int unfavoriteTopic(long topicId, KTNetRequestListener listener)
	{
		KTNetRequest httpRequest = NetRequests.create(ApiUrls.resolve("game/topic/favorite/delete"), true, listener);
		httpRequest.addParameter("topic_id", String.valueOf(topicId));
		httpRequest.setHttpMethod(1);
		return NetRequests.send(httpRequest);
	}
}
