/*
 * Robolectric tests, with native graphics, for the forum's compose page, driven through the
 * helpers and fields inherited from ForumTestSupport (activity, screen, forum, server, click,
 * settle, waitUntil). They check that composing while logged out goes through login and returns to
 * the list. One test posts a topic with a tag, an emoji and two gallery images, turning the screen
 * while the gallery is in front, then replies to it. Others check that a pending image share picks
 * the topic's category and that an empty post never reaches the server. The gallery pick is
 * answered by reading the chooser intent the page started and sending its result back to the
 * activity.
 */
package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elmetia.login.LoginManager;
import com.elmetia.account.login.SnsLoginPage;
import com.elmetia.friend.FriendWorld;
import com.elmetia.community.PostTask;
import com.elmetia.core.ItemAdapter;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.TopicServerPaths.TopicRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


/** Composing a topic (text, tag, emoji, an image from the gallery) and a reply; an empty post is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest extends ForumTestSupport {

    /** The first grid under root with items (the emoji pager keeps an empty page on each side). */
    static GridView grid(View root) {
        // Depth-first search that returns the first GridView with at least one item, or null when
        // none is found.
        if (root instanceof GridView && ((GridView) root).getCount() > 0) {
            return (GridView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void composeGateLogsInAndReturnsToTheList() throws Exception {
        LoginManager.logout();
        // Registers "cid" with a null listener and waits for the login, then logs out so the
        // compose button meets the login gate.
        LoginManager.registerWithPhone("cid", "pw1234", null);
        waitUntil(() -> LoginManager.isLoggedIn());
        LoginManager.logout();
        TopicListController2 list = openTopicTab();
        click(list.getContentView().findViewById(IdRes.composeButton));
        // Composing while logged out opens the SNS login page; its account login form is filled
        // directly.
        waitUntil(() -> currentPage() instanceof SnsLoginPage);
        click(currentPage().getContentView().findViewById(R.id.account_login_button));
        View form = currentPage().getContentView();
        ((EditText) form.findViewById(R.id.accountLoginUsernameInput)).setText("cid");
        ((EditText) form.findViewById(R.id.accountLoginPasswordInput)).setText("pw1234");
        click(form.findViewById(R.id.accountLoginButton));
        // logged in, the login pages leave and the page the gate guarded is back
        waitUntil(() -> LoginManager.isLoggedIn() && currentPage() == list);
        assertTrue(list.getContentView().isShown());
    }

    @Test
    public void composeTopicWithTagEmojiAndGalleryImageThenReply() throws Exception {
        // A photo in the gallery (the media store keeps the file).
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "map.jpg");
        values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = activity.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        android.database.Cursor file = activity.getContentResolver().query(picked,
                new String[] { android.provider.MediaStore.Images.Media.DATA }, null, null, null);
        file.moveToFirst();
        java.io.File path = new java.io.File(file.getString(0));
        file.close();
        // The parent folders may not exist yet, so they are created before the file is opened.
        path.getParentFile().mkdirs();
        java.io.OutputStream out = new java.io.FileOutputStream(path);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        TopicListController2 list = openTopicTab();
        click(list.getContentView().findViewById(IdRes.composeButton));
        waitUntil(() -> currentPage() instanceof ComposePage);
        final View compose = currentPage().getContentView();
        ViewGroup tags = (ViewGroup) compose.findViewById(R.id.kantu_taglist);
        // Selects the second tag; the topic the server stores must then have category 3.
        click(tags.getChildAt(1));
        EditText input = (EditText) compose.findViewById(R.id.kantu_topic_compose_input);
        input.setText("Map guide");
        // The cursor goes to the end so the emoji is inserted after the text, making it longer
        // than "Map guide".
        input.setSelection(input.length());

        click(compose.findViewById(R.id.kantu_select_emotions));
        settle();
        GridView emojis = grid(compose.findViewById(R.id.emoji_pager));
        click(FriendWorld.shownRow(emojis, 0).findViewById(R.id.image));
        assertTrue(input.getText().length() > "Map guide".length());

        click(compose.findViewById(R.id.kantu_select_image));
        settle();
        final GridView photos = (GridView) compose.findViewById(IdRes.imageGrid);
        // two photos, each added from the grid's "add" cell, after them
        for (int i = 1; i <= 2; i++) {
            // Each round taps the grid's add cell, found after the photos already added: i = 1
            // uses cell 0, and i = 2 uses cell 1 after one photo.
            click(FriendWorld.shownRow(photos, i - 1).findViewById(IdRes.photo));
            settle();
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The chooser's first initial intent is the camera intent, whose output uri is a media
            // store entry created before the pick.
            Uri camera = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                    .getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            if (i == 2) {
                // the game's screen is turned while the gallery is in front
                screen.recreate();
            }
            shadowOf(screen.get()).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picked));
            // i photos plus the add cell: 2 cells after the first pick, 3 after the second.
            final int count = i + 1;
            waitUntil(() -> ItemAdapter.from(photos).getCount() == count);
            // picked in the gallery, the camera's photo entry is not left empty in it
            android.database.Cursor left = activity.getContentResolver().query(camera, null, null, null, null);
            assertEquals(0, left.getCount());
            left.close();
        }
        // the text field and its counter keep their room beside the two photos
        assertTrue(FriendWorld.tappable(input) && FriendWorld.tappable(compose.findViewById(R.id.kantu_input_count)));

        // The view with id 1 sends the post; the wait below passes only once the server holds the
        // topic with both images and the list is back.
        click(compose.findViewById(1));
        // the server files the topic first and its uploaded images just after
        waitUntil(() -> forum.topics.size() == 1 && forum.topics.get(0).images.size() == 2 && currentPage() == list);
        TopicRec topic = forum.topics.get(0);
        assertEquals(3, topic.category);
        assertTrue(topic.content.startsWith("Map guide"));
        assertEquals(2, topic.images.size());
        final ListView rows = (ListView) list.getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(rows) == 1);

        com.elmetia.core.BaseCell cell = (com.elmetia.core.BaseCell) ItemAdapter.from(rows).getItem(0);
        // Action 3 on the row's cell opens a ComposePage for a reply, which the wait that follows
        // requires.
        list.onItemAction(cell, 3, cell.getItem());
        waitUntil(() -> currentPage() instanceof ComposePage);
        final View reply = currentPage().getContentView();
        ((EditText) reply.findViewById(R.id.kantu_topic_compose_input)).setText("thanks");
        click(reply.findViewById(1));
        waitUntil(() -> topic.replies.size() == 1 && currentPage() == list);
        assertEquals("thanks", topic.replies.get(0).content);
        // once the row has the topic's new state from the server, it counts the reply once
        final com.elmetia.model.Topic shown = (com.elmetia.model.Topic) cell.getItem();
        // Waits until the row's topic has the server's new state, then checks the reply count is
        // 1, not 2.
        waitUntil(() -> shown.replies != null && shown.replies.size() == 1);
        assertEquals(1, shown.replyCount);
    }

    @Test
    public void categoryPickedForAPendingImageShareIsTheTopicsCategory() throws Exception {
        // the game opens the window with an image share pending: the topic tab offers the categories
        TopicListController2 list = openTopicTab(new Intent().putExtra("action", "ui-action-share-image"));
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        FriendWorld.chooseMenuItem(1);
        waitUntil(() -> currentPage() instanceof ComposePage);
        final View compose = currentPage().getContentView();
        // The second tag comes preselected, and the posted topic is filed with category 3.
        assertTrue(((ViewGroup) compose.findViewById(R.id.kantu_taglist)).getChildAt(1).isSelected());
        ((EditText) compose.findViewById(R.id.kantu_topic_compose_input)).setText("My castle");
        click(compose.findViewById(1));
        waitUntil(() -> forum.topics.size() == 1 && currentPage() == list);
        assertEquals(3, forum.topics.get(0).category);
        final ListView rows = (ListView) list.getContentView().findViewById(IdRes.topicList);
        waitUntil(() -> TopicListTest.rows(rows) == 1);
    }

    @Test
    public void emptyTopicIsRefusedWithItsMessage() throws Exception {
        // Starts a PostTask with empty content; it must show the post_content_empty toast and make
        // no create call to the server.
        PostTask task = new PostTask();
        task.postType = 0;
        task.content = "";
        task.start(TopicActions.getHelper());
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.post_content_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.callsTo("game/topic/create").isEmpty());
    }
}
