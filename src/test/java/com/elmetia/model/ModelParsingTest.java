/*
 * Parses fixed JSON payloads through CheckableItem, Topic, TopicReply and FriendListData and
 * checks the fields the pages read. The USER payload is reused as the creator of a topic and a
 * reply and as an item in a list page. So each test also checks that a nested user parses the same
 * way.
 */
package com.elmetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server payload shapes the pages rest on, parsed through the real models.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * Has a padded nickname, gender 5, password and is_friend as 1, a friend count nested under
     * "friends", one empty sns entry, and a last-like date in seconds.
     */
    private static final String USER = "{\"user_id\":\"u1\",\"nickname\":\" Ann \",\"head_url\":\"http://h/a.png\","
            + "\"gender\":5,\"password\":1,\"is_friend\":1,\"friends\":{\"count\":7},\"sns_list\":{\"qq\":\"q1\",\"fb\":\"\"},"
            + "\"last_like_date\":1500000000}";

    @Test
    public void userParsesAndSurvivesPersisting() throws Exception {
        CheckableItem user = CheckableItem.parse(new JSONObject(USER));
        assertEquals("u1", user.getKey());
        // The nickname " Ann " comes back trimmed to "Ann".
        assertEquals("Ann", user.nickname);
        // A gender of 5 in the payload parses to 0.
        assertEquals(0, user.gender);
        assertEquals(7, user.friendCount);
        // Only the non-empty sns value counts: qq "q1" counts and fb "" does not, giving 1.
        assertEquals(1, user.snsCount);
        assertTrue(user.isFriend && user.hasPassword());
        // What LoginManager stores (toJson) parses back to the same user, friend count included.
        CheckableItem restored = CheckableItem.parse(new JSONObject(user.toJson().toString()));
        assertEquals(7, restored.friendCount);
        assertEquals("q1", restored.getSns("qq"));
        // The last-like date is kept in seconds, as the server sends it.
        assertEquals(1500000000L, restored.lastLikeDate);
    }

    @Test
    public void topicCarriesImagesVoteAndCreator() throws Exception {
        Topic topic = Topic.parse(new JSONObject("{\"topic_id\":42,\"creator\":" + USER + ",\"content\":\"hi\","
                + "\"create_time\":1500000000,\"images\":[{\"url\":\"http://i/1.jpg\"},{\"url\":\"http://i/2.jpg\"}],"
                + "\"style\":1,\"style_opts\":{\"duration\":30},\"vote_data\":{\"total\":3,\"type\":1,\"voted\":1,"
                + "\"options\":[{\"desc\":\"A\",\"icon_url\":\"http://i/a\"},{\"desc\":\"B\"}],"
                + "\"counters\":[{\"count\":2,\"select\":1},{\"count\":1}]}}"));
        // The numeric topic_id 42 becomes the string key "42".
        assertEquals("42", topic.getKey());
        assertEquals("u1", topic.creator.userId);
        // create_time is in seconds and is multiplied by 1000: 1500000000 gives 1500000000000.
        assertEquals(1500000000000L, topic.createTimeMillis);
        assertEquals(2, topic.images.size());
        // Each image object is reduced to its url string, in payload order.
        assertEquals("http://i/2.jpg", topic.images.get(1));
        assertEquals(30, topic.styleOpts.duration);
        assertEquals(3, topic.vote.total);
        assertTrue(topic.vote.voted);
        assertEquals("B", topic.vote.options.get(1).desc);
        // An option's index is its position in the options array, so "B" gets 1.
        assertEquals(1, topic.vote.options.get(1).index);
        // "select":1 makes the first counter selected; the second has no select field.
        assertTrue(topic.vote.counters.get(0).selected);

        // A topic without images has an empty list, not [""].
        assertEquals(0, Topic.parse(new JSONObject("{\"topic_id\":1}")).images.size());
    }

    @Test
    public void replyParsesAuthorImagesAndMillis() throws Exception {
        TopicReply reply = TopicReply.parse(new JSONObject("{\"reply_id\":9,\"topic_id\":42,\"content\":\"ok\","
                + "\"create_time\":1500000000,\"is_liked\":1,\"creator\":" + USER + ",\"images\":[{\"url\":\"http://i/r\"}]}"));
        assertEquals("9", reply.getKey());
        // reply_id becomes the string key "9", while topicId stays the number 42.
        assertEquals(42, reply.topicId);
        assertEquals(1500000000000L, reply.createTime);
        assertEquals(1, reply.liked);
        assertEquals("Ann", reply.creator.nickname);
        assertEquals("http://i/r", reply.images.get(0));
    }

    @Test
    public void pageCarriesCursorsAndTypedItems() throws Exception {
        // The page is given the name of the JSON array that holds its items and the class each
        // item parses into.
        FriendListData page = new FriendListData("users", CheckableItem.class);
        page.fromJSON(new JSONObject("{\"total\":25,\"time\":99,\"previous_cursor\":0,\"next_cursor\":20,"
                + "\"next_cursor_str\":\"20\",\"users\":[" + USER + ",{\"user_id\":\"u2\"}]}"), null);
        assertEquals(25, page.getTotal());
        assertEquals(99, page.getTime());
        assertEquals(20, page.nextCursor);
        // Both cursor forms are kept. The second user, which has only user_id, still counts as an
        // item.
        assertEquals("20", page.nextCursorStr);
        assertEquals(2, page.getItemCount());
        assertEquals("u2", ((CheckableItem) page.getItems().get(1)).userId);
    }
}
