/*
 * Exercises chat end to end. AppActivity is started against a local CommunityServer, user 1 is
 * logged in through LoginManager, and user 2 (later also 3) posts through direct HTTP calls with
 * its own token. The KTChat API and the chat pages report through NotificationCenter events, which
 * a shared Observer collects into a synchronized list. waitFor idles the main looper and removes
 * the first matching event, so tests clear the list before an action when an older event could
 * match. Page tests drive the panel through FriendWorld helpers and follow navigation through
 * page().
 */
package com.elmetia.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import com.elmetia.avatar.crop.PhotoPickerPage;
import com.elmetia.chat.session.BlockListPage;
import com.elmetia.controller.BaseViewController;
import com.elmetia.core.BaseCell;
import com.elmetia.core.page.PageUtils;
import com.elmetia.likes.AccountSettingsPage;
import com.elmetia.likes.AccountSettingsTest;
import com.elmetia.likes.UserProfilePage;
import com.elmetia.model.ImageItem;
import com.elmetia.tools.EmojiHelper;
import org.robolectric.shadows.ShadowActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elmetia.chat.session.ChatController;
import com.elmetia.chat.session.ChatHomePage;
import com.elmetia.chat.session.SelectFriendPage;
import com.elmetia.chat.session.SessionListPage;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.page.PanelManager;
import com.elmetia.friend.FriendWorld;
import com.elmetia.ui.res.Ids;
import com.elmetia.widget.Controller;
import com.elmetia.login.LoginManager;
import com.elmetia.model.CheckableItem;
import com.elmetia.open.KTChat.OnGroupMessageChangedListener;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.ChatServerPaths;
import com.elmetia.standin.FriendServerPaths;
import com.elmetia.standin.CommunityServer;
import com.lanvotec.notification.EventMessage;
import com.lanvotec.notification.NotificationCenter;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Chat through the SDK as the game starts it: the engine and the chat pages against the server stand-in, logged in as Ann (1), with Bob (2) posting through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Only these names are observed, and tearDown removes the same names, so every event a test
     * waits for must be listed here.
     */
    static final String[] EVENTS = {"kt.chat.user.login.success", "kt.chat.sessionlist.get.success",
            "kt.chat.message.receive_success", "kt.chat.message.send.success", "kt.chat.message.send.failed",
            "kt.chat.messages.load.success", "kt.chat.user.block.success", "kt.chat.user.unblock.success",
            "kt.chat.blocklist.get.success", "kt.chat.talk.started", "kt.chat.talk.stopped", "kt.chat.talk.stop.failed",
            "kt.chat.messages.download.success", "kt.chat.message.play.started", "kt.chat.groupinfo.request.success"};
    /**
     * A synchronized list, so events can be added while waitFor scans; waitFor also holds the
     * list's lock while iterating, as Collections.synchronizedList requires.
     */
    final List<EventMessage> events = Collections.synchronizedList(new ArrayList<EventMessage>());
    final Observer obs = new Observer() {
        public void update(Observable o, Object d) {
            events.add((EventMessage) d);
        }
    };
    CommunityServer server;
    Activity activity;
    /**
     * Set by bobWrites from the session list; text() and the KTChat calls need it to have run
     * first.
     */
    KTChatUser bob;
    /**
     * Token for user 2, used for every HTTP call made as that user.
     */
    String tokenB;

    @Before
    public void setUp() throws Exception {
        server = CommunityServer.start(0);
        // Set before the Activity is built, so its start reaches this server.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        server.accounts.users.put("1", new JSONObject().put("user_id", "1").put("nickname", "Ann").put("sns_list", new JSONObject()));
        server.accounts.users.put("2", new JSONObject().put("user_id", "2").put("nickname", "Bob").put("sns_list", new JSONObject()));
        // setup() runs create, start and resume, so startSdk has run when this returns.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (String n : EVENTS) {
            // Observers are added only after the Activity exists; events fired during its start
            // are not collected.
            NotificationCenter.addObserver(obs, n);
        }
        CheckableItem ann = new CheckableItem();
        // The record is copied through toString, so the token is added to the copy and not to the
        // server's stored user.
        ann.fromJSON(new JSONObject(server.accounts.users.get("1").toString()).put("user_token", server.issueToken("1")), null);
        tokenB = server.issueToken("2");
        LoginManager.updateLoginUser(ann, false);
        // Status 1 is expected at once, before the chat login event arrives.
        assertEquals(1, KTChat.loginStatus(activity));
        waitFor("kt.chat.user.login.success");
    }

    /** Bob writes to Ann: her session with him appears. */
    void bobWrites(String text) throws Exception {
        // Cleared so the waits below only match events caused by this message.
        events.clear();
        // receiver_type 1 addresses a user (groupMessage uses 2 for a group), and type 3 is text,
        // as text() also sets.
        assertEquals(0, call("chat/message/send", tokenB, "receiver_id=1&receiver_type=1&type=3&text=" + text).getInt("code"));
        KTChat.requestSessionList(activity);
        waitFor("kt.chat.message.receive_success");
        List<?> list;
        do {
            // a fetch already under way may answer first, without Bob's message
            list = (List<?>) waitFor("kt.chat.sessionlist.get.success").data;
        } while (list.isEmpty());
        // Exactly one session, with the writer, is expected; its user is kept as bob for the rest
        // of the test.
        assertEquals(1, list.size());
        bob = (KTChatUser) list.get(0);
    }

    /** Opens the chat tab on its empty home, with the start-chat button on screen. */
    void openChatHome() throws Exception {
        PanelManager.open();
        FriendWorld.idle();
        PanelManager.openModule(1005);
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The button being shown, not merely present, marks the empty home as laid out.
                return page() instanceof ChatHomePage && PanelManager.getWidget().getView().findViewById(Ids.startChatButton).isShown();
            }
        });
    }

    @Test
    public void chatTab() throws Exception {
        openChatHome();
        // The message is written after the empty home is shown, so the tab must switch to the
        // session list by itself.
        bobWrites("hi");
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page() instanceof SessionListPage && FriendWorld.shows(PanelManager.getWidget().getView(), "Bob") && FriendWorld.shows(PanelManager.getWidget().getView(), "hi");
            }
        });
        // an image as the last message shows as the picture tag
        assertEquals(0, call("chat/message/send", tokenB, "receiver_id=1&receiver_type=1&type=2").getInt("code"));
        // The type 2 message sent above is an image; as the newest message it appears as the
        // picture resource text in brackets.
        final String picture = RuntimeEnvironment.getApplication().getString(R.string.elmetia_picture_stip);
        FriendWorld.waitUntil(() -> FriendWorld.shows(PanelManager.getWidget().getView(), "[" + picture + "]"));

        // with Cid writing too, a long press deletes Bob's session and leaves Cid's
        server.accounts.users.put("3", new JSONObject().put("user_id", "3").put("nickname", "Cid").put("sns_list", new JSONObject()));
        // A third writer is needed so the check below can tell a deleted row from an emptied list.
        assertEquals(0, call("chat/message/send", server.issueToken("3"), "receiver_id=1&receiver_type=1&type=3&text=yo").getInt("code"));
        FriendWorld.waitUntil(() -> FriendWorld.shows(PanelManager.getWidget().getView(), "Cid"));
        View row = FriendWorld.row((AdapterView<?>) page().getContentView().findViewById(Ids.sessionListView), "Bob");
        // The container must be tappable, and performLongClick returns true only when a listener
        // handled the press.
        assertTrue(FriendWorld.tappable(row.findViewById(R.id.ktv_cell_conversation_more_container_id)) && row.findViewById(R.id.ktv_cell_conversation_more_container_id).performLongClick());
        // Menu entry 0 is the delete entry.
        FriendWorld.chooseMenuItem(0);
        FriendWorld.waitUntil(() -> !FriendWorld.shows(PanelManager.getWidget().getView(), "Bob") && FriendWorld.shows(PanelManager.getWidget().getView(), "Cid"));
        // Deleting through the menu also clears the session's last message.
        assertNull(KTChat.lastMessage(activity, bob));
        PanelManager.dismiss();
    }

    @Test
    public void conversationWithAFriend() throws Exception {
        // Adds chat paths whose media, messages and blocks the test reads and writes directly; the
        // friend paths back the friend picker.
        final ChatServerPaths chatServer = ChatServerPaths.addTo(server);
        FriendServerPaths friends = FriendServerPaths.addTo(server, server.accounts);
        // Friendship is set in both directions.
        friends.friendsOf("1").add("2");
        friends.friendsOf("2").add("1");
        openChatHome();
        // start a chat by picking a friend
        FriendWorld.click(PanelManager.getWidget().getView().findViewById(Ids.startChatButton));
        // The picker must list user 2, which the friend paths above provide.
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page() instanceof SelectFriendPage && FriendWorld.shows(page().getContentView(), "Bob");
            }
        });
        // Tapping the friend's row opens the conversation page directly.
        FriendWorld.click(FriendWorld.row((AdapterView<?>) page().getContentView().findViewById(Ids.friendListView), "Bob"));
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page() instanceof ChatController;
            }
        });
        final View chat = page().getContentView();

        // Ann writes, Bob gets it; Bob answers, Ann sees it
        ((EditText) chat.findViewById(IdRes.input_edit)).setText("hello");
        FriendWorld.click(chat.findViewById(IdRes.send_button));
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Delivery is checked on the server, as user 2 sees it, not in the UI.
                return ChatTest.this.call("chat/message/list", tokenB, "since=0").toString().contains("hello");
            }
        });
        // The reply goes over HTTP, so its appearance in the open chat shows the page picks up new
        // messages by itself.
        assertEquals(0, call("chat/message/send", tokenB, "receiver_id=1&receiver_type=1&type=3&text=pong").getInt("code"));
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return FriendWorld.shows(chat, "pong") && FriendWorld.shows(chat, "hello");
            }
        });

        // an emoji from the pad goes as text
        FriendWorld.click(chat.findViewById(IdRes.extra_button));
        View pad = chat.findViewById(IdRes.extra_panel);
        // firstClickable returns the first view with id image that has a click listener, the first
        // emoji on the pad.
        FriendWorld.click(firstClickable(pad, R.id.image));
        FriendWorld.click(chat.findViewById(IdRes.send_button));
        // The first emoji's name in user 2's list shows the emoji was sent as text.
        FriendWorld.waitUntil(() -> ChatTest.this.call("chat/message/list", tokenB, "since=0").toString().contains(EmojiHelper.emojiNames.get(0)));

        // once Bob has blocked Ann, her message is refused and she is told so
        assertEquals(0, call("chat/block/add", tokenB, "user_id=1").getInt("code"));
        ((EditText) chat.findViewById(IdRes.input_edit)).setText("are you there?");
        FriendWorld.click(chat.findViewById(IdRes.send_button));
        // The toast is compared with the resource string, so the check holds in any locale.
        final String rejected = RuntimeEnvironment.getApplication().getString(R.string.msgSendRejected);
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rejected.equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // unblocked, Ann resends it from its row's menu
        assertEquals(0, call("chat/block/remove", tokenB, "user_id=1").getInt("code"));
        final AdapterView<?> list = (AdapterView<?>) chat.findViewById(IdRes.message_list);
        // The refused message keeps its row with a resend button; menu entry 0 resends it.
        FriendWorld.click(FriendWorld.row(list, "are you there?").findViewById(IdRes.resendButton));
        FriendWorld.chooseMenuItem(0);
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ChatTest.this.call("chat/message/list", tokenB, "since=0").toString().contains("are you there?");
            }
        });

        // copy a message, then delete it
        assertTrue(FriendWorld.tappable(FriendWorld.row(list, "pong").findViewById(IdRes.chat_text_bubble)));
        // A long press on a text bubble opens its menu: entry 0 copies, entry 1 deletes; each
        // press needs the bubble tappable first.
        assertTrue(FriendWorld.row(list, "pong").findViewById(IdRes.chat_text_bubble).performLongClick());
        FriendWorld.chooseMenuItem(0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the bubble's text reaches the clipboard.
        assertEquals("pong", clipboard.getText().toString());
        assertTrue(FriendWorld.tappable(FriendWorld.row(list, "pong").findViewById(IdRes.chat_text_bubble)));
        assertTrue(FriendWorld.row(list, "pong").findViewById(IdRes.chat_text_bubble).performLongClick());
        FriendWorld.chooseMenuItem(1);
        // row returns null once no row shows the text.
        assertNull(FriendWorld.row(list, "pong"));

        // Bob's voice clip plays when tapped, and is kept as listened
        chatServer.media.put("v1", new byte[] {1, 2});
        // Locked on the server paths object, so the addition does not interleave with the server's
        // own handling of the message list.
        synchronized (chatServer) {
            // Type 1 marks a voice message whose media_id points at the two bytes stored above.
            chatServer.messages.add(new JSONObject().put("message_id", "901").put("sender_id", "2").put("receiver_id", "1")
                    .put("receiver_type", 1).put("type", 1).put("text", "").put("time", System.currentTimeMillis())
                    .put("media_id", "v1").put("duration", 1500));
        }
        playNewestClip(list, IdRes.chat_voice_layout);
        // Playing records the message id among the listened messages.
        assertTrue(ChatHelper.getListenedMessages().has("901"));
        PanelManager.dismiss();
    }

    /** Taps the newest voice row's clip (the view with that id), scrolled down to as the user would; it plays. */
    void playNewestClip(final AdapterView<?> list, final int id) throws Exception {
        // Every data source reports 1500 ms, so the shadow player can start any clip.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1500, 0);
            }
        });
        final View[] voice = new View[1];
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Selecting the last item on each round scrolls the newest rows into view, since
                // only laid-out children are searched.
                list.setSelection(list.getCount() - 1);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View v = list.getChildAt(i).findViewById(id);
                    // Later children overwrite earlier matches, so the lowest match on screen, the
                    // newest row, is tapped.
                    if (v != null && FriendWorld.tappable(v) && v.hasOnClickListeners()) {
                        voice[0] = v;
                    }
                }
                return voice[0] != null;
            }
        });
        // Cleared so only the play event from this click counts.
        events.clear();
        FriendWorld.click(voice[0]);
        waitFor("kt.chat.message.play.started");
    }

    /** Opens the chat with Bob from the chat tab's session list once he has written. */
    View openChatWithBob() throws Exception {
        PanelManager.open();
        FriendWorld.idle();
        PanelManager.openModule(1005);
        // Written after the tab is open, so the session shows on the list rather than the empty
        // home.
        bobWrites("hi");
        FriendWorld.waitUntil(() -> page() instanceof SessionListPage && FriendWorld.shows(page().getContentView(), "Bob"));
        // The row's conversation container is the target that opens the chat.
        FriendWorld.click(FriendWorld.row((AdapterView<?>) page().getContentView().findViewById(Ids.sessionListView), "Bob")
                .findViewById(R.id.ktv_cell_conversation_more_container_id));
        FriendWorld.waitUntil(() -> page() instanceof ChatController);
        return page().getContentView();
    }

    /** The media of the messages of a type that Bob has been sent. */
    List<byte[]> sentToBob(int type) throws Exception {
        List<byte[]> media = new ArrayList<byte[]>();
        // All messages user 2 can see, filtered to the given type and to sender 1.
        org.json.JSONArray all = call("chat/message/list", tokenB, "since=0").getJSONObject("data").getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("type") == type && all.getJSONObject(i).getString("sender_id").equals("1")) {
                String id = all.getJSONObject(i).getString("media_id");
                // Each medium is fetched as user 2 and decoded from Base64; flag 0 is
                // Base64.DEFAULT.
                media.add(android.util.Base64.decode(call("chat/media/download", tokenB, "media_id=" + id).getJSONObject("data").getString("content"), 0));
            }
        }
        return media;
    }

    /** The image view of a sent image row that shows its picture rather than the placeholder. */
    static ImageView shownImage(AdapterView<?> list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(IdRes.imageView);
            // Only a clickable image view holding a BitmapDrawable without the placeholder tag
            // counts as showing the picture.
            if (v != null && v.hasOnClickListeners() && ((ImageView) v).getDrawable() instanceof BitmapDrawable && v.getTag(IdRes.tag_is_placeholder) == null) {
                return (ImageView) v;
            }
        }
        return null;
    }

    /** Plays the image preview's animation to its end, as drawn frames would, which closes it. */
    static void closePreview() throws Exception {
        FriendWorld.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.preview_image).getAnimation() != null);
        Animation animation = ShadowDialog.getLatestDialog().findViewById(R.id.preview_image).getAnimation();
        Transformation frame = new Transformation();
        // Steps the animation in 100 ms increments from the current animation time until it
        // reports its end, as drawn frames would.
        for (long time = AnimationUtils.currentAnimationTimeMillis(); !animation.hasEnded(); time += 100) {
            animation.getTransformation(time, frame);
        }
        // Idles the main looper so work queued when the animation ended runs before the check.
        FriendWorld.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imagesFromTheGalleryAndTheCamera() throws Exception {
        // One gallery image, so the picker grid below holds one cell.
        AccountSettingsTest.gallery(1);
        final View chat = openChatWithBob();
        final AdapterView<?> list = (AdapterView<?>) chat.findViewById(IdRes.message_list);

        // the gallery's image goes to Bob, and its row shows the picture
        FriendWorld.click(chat.findViewById(IdRes.voice_button));
        // The voice button is clicked before the image button, and again before the camera button
        // below.
        FriendWorld.click(chat.findViewById(IdRes.image_button));
        FriendWorld.waitUntil(() -> page() instanceof PhotoPickerPage);
        final PhotoPickerPage picker = (PhotoPickerPage) page();
        final AdapterView<?> grid = (AdapterView<?>) picker.getContentView().findViewById(R.id.photoGrid);
        FriendWorld.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        BaseCell photo = AccountSettingsTest.cell(grid, 0);
        // Action 1 selects the photo; the control with id 1000000 then hands the selection back to
        // the chat.
        picker.onItemAction(photo, 1, photo.getItem());
        FriendWorld.click(picker.getInnerView().findViewById(1000000));
        FriendWorld.waitUntil(() -> page() instanceof ChatController && sentToBob(2).size() == 1);
        // The item's description holds the image's file path, and the sent bytes must match that
        // file's size.
        assertEquals(new File(((ImageItem) photo.getItem()).description).length(), sentToBob(2).get(0).length);
        FriendWorld.waitUntil(() -> shownImage(list) != null);

        // tapped, the image opens in the preview
        FriendWorld.click(shownImage(list));
        FriendWorld.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Dismissed directly; closePreview is used only for the camera preview, whose closing
        // sends the photo.
        ShadowDialog.getLatestDialog().dismiss();

        // a photo from the camera is previewed, then sent when the preview closes
        FriendWorld.click(chat.findViewById(IdRes.voice_button));
        FriendWorld.click(chat.findViewById(IdRes.camera_button));
        // Robolectric records the camera intent instead of launching it; its EXTRA_OUTPUT uri is
        // where the photo has to be written.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The DATA column of the output uri gives the file path the page reads the shot from.
        android.database.Cursor row = activity.getContentResolver().query(output, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File shot = new File(row.getString(0));
        row.close();
        // The parent directory may not exist, so it is created before a 30x20 PNG is written in
        // place of a camera shot.
        shot.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Delivering RESULT_OK for the same intent makes the page show the shot's preview.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        closePreview();
        FriendWorld.waitUntil(() -> sentToBob(2).size() == 2);
        // The second image sent has the shot's size, so the file written here is the one uploaded.
        assertEquals(shot.length(), sentToBob(2).get(1).length);

        // it is sent once: a later preview's closing sends nothing
        int rows = list.getAdapter().getCount();
        // Opening and closing a preview of the same uri outside the camera flow must add no row.
        PageUtils.showImagePreview(activity.getContentResolver(), output);
        closePreview();
        assertEquals(rows, list.getAdapter().getCount());
        PanelManager.dismiss();
    }

    /** Stands for the microphone: the recorder's file gets that many bytes. */
    static void record(KTChatMessage clip, int bytes) throws IOException {
        // The message's media path is where recording writes, so these bytes become the clip's
        // content.
        FileOutputStream f = new FileOutputStream(clip.media.path);
        f.write(new byte[bytes]);
        f.close();
    }

    @Test
    public void talkButtonRecordsAClip() throws Exception {
        View chat = openChatWithBob();
        FriendWorld.click(chat.findViewById(IdRes.emoji_toggle));
        TextView talk = (TextView) chat.findViewById(IdRes.talk_button);
        assertTrue(FriendWorld.tappable(talk));

        // a tap is too short: the recording is dropped
        events.clear();
        // Touches at (5,5) fall inside the button: down starts a talk and up stops it.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor("kt.chat.talk.started");
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor("kt.chat.talk.stop.failed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // dragged off the button before release: the clip is dropped
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        record((KTChatMessage) waitFor("kt.chat.talk.started").data, 2);
        // The real sleep and the looper advance each pass a second, so this clip is not refused as
        // too short.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A move to y = -200 leaves the button's area; releasing there drops the 2-byte clip.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, -200, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, -200, 0));
        FriendWorld.idle();

        // held for two seconds: the clip goes to Bob
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        record((KTChatMessage) waitFor("kt.chat.talk.started").data, 3);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // The newest voice sent must be 3 bytes, the clip recorded here.
        FriendWorld.waitUntil(() -> sentToBob(1).size() > 0 && sentToBob(1).get(sentToBob(1).size() - 1).length == 3);
        // Exactly one voice message shows the dragged clip was never sent.
        assertEquals(1, sentToBob(1).size());
        // the sent clip's row shows, and plays when tapped
        playNewestClip((AdapterView<?>) chat.findViewById(IdRes.message_list), IdRes.voiceTouchArea);
        PanelManager.dismiss();
    }

    @Test
    public void profileBlockingAndTheBlockList() throws Exception {
        ChatServerPaths chatServer = ChatServerPaths.addTo(server);
        openChatWithBob();
        final Controller chat = page();

        // the chat's menu shows Bob's profile
        FriendWorld.click(FriendWorld.headerItem(chat, 0));
        // Header item 0 opens the chat's menu: entry 0 shows the profile, and entry 1, used below,
        // blocks.
        FriendWorld.chooseMenuItem(0);
        FriendWorld.waitUntil(() -> page() instanceof UserProfilePage && FriendWorld.shows(page().getContentView(), "Bob"));
        // Going back from the profile must land on the same chat controller instance.
        PanelManager.getWidget().goBack(activity);
        FriendWorld.waitUntil(() -> page() == chat);

        // and blocks him once Ann confirms
        FriendWorld.click(FriendWorld.headerItem(chat, 0));
        FriendWorld.chooseMenuItem(1);
        FriendWorld.answerDialog(true);
        // The server's block map is keyed by the blocker, user 1, and holds the blocked user 2.
        FriendWorld.waitUntil(() -> chatServer.blocks.containsKey("1") && chatServer.blocks.get("1").contains("2"));

        // her block list, reached from her account settings, holds him until she unblocks him
        ((BaseViewController) page()).openController(new AccountSettingsPage(activity, null));
        // Idling lets the settings page opened above become current before its block list row is
        // clicked.
        FriendWorld.idle();
        FriendWorld.click(page().getContentView().findViewById(R.id.settings_block_list_row));
        FriendWorld.waitUntil(() -> page() instanceof BlockListPage && FriendWorld.shows(page().getContentView(), "Bob"));
        AdapterView<?> blocked = (AdapterView<?>) page().getContentView().findViewById(R.id.blockList);
        // Unblocking uses the row's ktv_chat_target_chat_btn_id view and must be confirmed.
        FriendWorld.click(FriendWorld.row(blocked, "Bob").findViewById(R.id.ktv_chat_target_chat_btn_id));
        FriendWorld.answerDialog(true);
        FriendWorld.waitUntil(() -> chatServer.blocks.get("1").isEmpty() && !FriendWorld.shows(page().getContentView(), "Bob"));
        PanelManager.dismiss();
    }

    static View firstClickable(View view, int id) {
        // Depth first, parent before children, so the first match in layout order is returned; for
        // a view that is not a group the loop never runs.
        if (view.getId() == id && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = firstClickable(((android.view.ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Controller page() {
        return PanelManager.getWidget().getCurrentController();
    }

    @After
    public void tearDown() {
        // NotificationCenter is static, so observers left behind would keep gathering events into
        // this test's list during later tests.
        for (String n : EVENTS) {
            NotificationCenter.removeObserver(obs, n);
        }
        // The chat panel and login user are static state, so both are reset, queued main-thread
        // work is idled out, and only then is the server stopped.
        ChatPanel.dismiss();
        LoginManager.updateLoginUser(null, false);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        System.clearProperty(ApiUrls.BASE_SETTING);
    }

    @Test
    public void textConversationAndBlocking() throws Exception {
        bobWrites("hi");
        assertEquals("2", bob.getId());
        // One unread message, user 2's hi, until markMessagesAsRead.
        assertEquals(1, KTChat.unreadMessageCount(activity, bob));
        assertEquals("hi", KTChat.lastMessage(activity, bob).text);
        KTChat.markMessagesAsRead(activity, bob);
        assertEquals(0, KTChat.unreadMessageCount(activity, bob));

        KTChatMessage m = text("hello");
        KTChat.sendMessage(activity, m);
        // The event carries the same object, updated in place: status 4 after success, and 5 after
        // the refusal below.
        assertSame(m, waitFor("kt.chat.message.send.success").data);
        assertEquals(4, m.status);
        assertEquals("hello", KTChat.lastMessage(activity, bob).text);
        // the next poll brings Ann's own message back: the conversation still holds two
        KTChat.requestSessionList(activity);
        waitFor("kt.chat.sessionlist.get.success");
        KTChat.requestMessages(activity, bob, false);
        // Two messages, the hi and this one, so the echoed copy from the server is not counted
        // twice.
        assertEquals(2, ((List<?>) waitFor("kt.chat.messages.load.success").data).size());

        // Bob blocks Ann: her message is refused with 805 (the chat page says so: conversationWithAFriend)
        assertEquals(0, call("chat/block/add", tokenB, "user_id=1").getInt("code"));
        KTChatMessage refused = text("are you there?");
        KTChat.sendMessage(activity, refused);
        EventMessage failed = waitFor("kt.chat.message.send.failed");
        assertEquals(805, failed.code);
        assertEquals(5, refused.status);

        // Ann blocks Bob, sees him on her block list, unblocks him.
        KTChat.blockUser(activity, bob);
        // Blocking is reflected on the KTChatUser object itself.
        waitFor("kt.chat.user.block.success");
        assertTrue(bob.isBlocked);
        KTChat.requestBlockedList(activity);
        assertEquals(1, ((List<?>) waitFor("kt.chat.blocklist.get.success").data).size());
        KTChat.unblockUser(activity, bob);
        waitFor("kt.chat.user.unblock.success");
        assertFalse(bob.isBlocked);

        // a long conversation opens at its newest 20 messages; older ones load on request
        for (int i = 0; i < 20; i++) {
            // Twenty new messages on top of the three loaded below in the full history make 23.
            assertEquals(0, call("chat/message/send", tokenB, "receiver_id=1&receiver_type=1&type=3&text=m" + i).getInt("code"));
        }
        events.clear();
        KTChat.requestSessionList(activity);
        waitFor("kt.chat.sessionlist.get.success");
        // Deactivated first, so the next load opens the conversation at its newest 20; passing
        // true then adds the older three.
        KTChat.deactivateSession(activity, bob);
        KTChat.requestMessages(activity, bob, false);
        assertEquals(20, ((List<?>) waitFor("kt.chat.messages.load.success").data).size());
        KTChat.requestMessages(activity, bob, true);
        assertEquals(23, ((List<?>) waitFor("kt.chat.messages.load.success").data).size());

        KTChat.deleteSession(activity, bob, true);
        assertNull(KTChat.lastMessage(activity, bob));
    }

    @Test
    public void voiceAndImages() throws Exception {
        ChatServerPaths chatServer = ChatServerPaths.addTo(server);
        bobWrites("hi");
        // under a second: refused as too short
        KTChat.startTalk(activity, bob, 0, true, 60000);
        waitFor("kt.chat.talk.started");
        // Stopped at once, with no clip time passed, the talk fails.
        KTChat.stopTalk(activity);
        waitFor("kt.chat.talk.stop.failed");

        KTChat.startTalk(activity, bob, 0, true, 60000);
        KTChatMessage voice = (KTChatMessage) waitFor("kt.chat.talk.started").data;
        record(voice, 3);
        // Advancing the looper 2 s makes the clip's rounded time 2; the 3 bytes written above are
        // its content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        KTChat.stopTalk(activity);
        assertSame(voice, waitFor("kt.chat.talk.stopped").data);
        assertEquals(2, voice.media.getRoundTime());
        KTChat.sendMessage(activity, voice);
        waitFor("kt.chat.message.send.success");

        // Bob's copy comes back to him with the file
        JSONObject list = call("chat/message/list", tokenB, "since=0");
        // Index 1 is the voice message, after the hi at index 0 in user 2's list.
        JSONObject got = list.getJSONObject("data").getJSONArray("messages").getJSONObject(1);
        assertEquals(1, got.getInt("type"));
        JSONObject media = call("chat/media/download", tokenB, "media_id=" + got.getString("media_id")).getJSONObject("data");
        assertEquals(3, android.util.Base64.decode(media.getString("content"), 0).length);

        // played back with the MediaPlayer
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voice.media.path),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        // The MediaPlayer shadow needs media info registered for the clip's path, done above,
        // before playback can start.
        KTChat.playMessage(activity, voice);
        assertSame(voice, waitFor("kt.chat.message.play.started").data);

        // an image from Bob is downloaded when wanted
        chatServer.media.put("img", new byte[] {9, 8});
        // The image message goes straight into the server's store; its media is fetched only on
        // downloadMessage.
        synchronized (chatServer) {
            chatServer.messages.add(new JSONObject().put("message_id", "900").put("sender_id", "2").put("receiver_id", "1")
                    .put("receiver_type", 1).put("type", 2).put("text", "").put("time", System.currentTimeMillis()).put("media_id", "img"));
        }
        KTChat.requestSessionList(activity);
        KTChatMessage image = (KTChatMessage) waitFor("kt.chat.message.receive_success").data;
        // A received image stays in the default download status until downloadMessage is called.
        assertEquals(KTChatMedia.STATUS_DOWNLOAD_DEFAULT, image.media.status);
        KTChat.downloadMessage(activity, image);
        waitFor("kt.chat.messages.download.success");
        // The downloaded file holds the server's two bytes.
        assertEquals(2, new File(image.media.path).length());
    }

    @Test
    public void groupChat() throws Exception {
        final String[] heard = new String[1];
        // Adding a listener for a group makes the SDK request that group's info, delivered in the
        // groupinfo event awaited next.
        com.elmetia.open.KTChat.addOnGroupMessageChangedListener(new OnGroupMessageChangedListener() {
            public void onGroupMessageChanged(String groupId, int eventType) {
                heard[0] = groupId + ":" + eventType;
            }
        }, "guild7");
        KTChatGroup group = (KTChatGroup) waitFor("kt.chat.groupinfo.request.success").data;
        assertEquals("guild7", group.displayName());
        call("chat/group/info", tokenB, "group_id=" + group.getId());

        // the game opens the group's chat: Bob's message shows there, the listener is not told
        com.elmetia.open.KTChat.showGroupChatView("guild7");
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        groupMessage(group, "yo");
        FriendWorld.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return FriendWorld.shows(ChatPanel.panelView, "yo");
            }
        });
        assertNull(heard[0]);

        // the back key closes the window only when pressed twice; then the listener hears of the next message
        ShadowDialog.getLatestDialog().onBackPressed();
        FriendWorld.idle();
        assertTrue(ChatPanel.panelView != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        groupMessage(group, "again");
        // Once the window is closed, the listener hears of the group's new message with event type
        // 1.
        assertEquals("guild7:1", heard[0]);
        // Removed so the listener does not carry over into other tests.
        com.elmetia.open.KTChat.removeOnGroupMessageChangedListener("guild7");
    }

    void groupMessage(KTChatGroup group, String text) throws Exception {
        events.clear();
        // receiver_type 2 addresses the group by its id.
        assertEquals(0, call("chat/message/send", tokenB, "receiver_id=" + group.getId() + "&receiver_type=2&type=3&text=" + text).getInt("code"));
        KTChat.requestSessionList(activity);
        // The message's receiver is the same KTChatGroup object the info event delivered, so the
        // group is shared, not recreated.
        assertSame(group, ((KTChatMessage) waitFor("kt.chat.message.receive_success").data).receiver);
    }

    KTChatMessage text(String text) {
        KTChatMessage m = new KTChatMessage();
        // Type 3 is text, the same code the HTTP sends use.
        m.type = 3;
        m.text = text;
        m.receiver = bob;
        return m;
    }

    EventMessage waitFor(String name) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 seconds; each round first idles the main looper so
        // posted callbacks can fire.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (EventMessage e : events) {
                    // The first match is removed, so a second wait for the same name needs a
                    // second event.
                    if (e.matches(name)) {
                        events.remove(e);
                        return e;
                    }
                }
            }
            Thread.sleep(25);
        }
        fail("no " + name + " in " + events);
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    JSONObject call(String path, String token, String form) throws Exception {
        // Posts a form straight to the server, bypassing the SDK, with the token first in the
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(("user_token=" + token + "&" + form).getBytes("UTF-8"));
        out.close();
        // For status 400 and up, getInputStream throws, so the error stream is read and parsed as
        // JSON the same way.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n;
        byte[] buf = new byte[4096];
        // With a non-empty buffer, read returns at least one byte or -1, so the loop stops only at
        // the end of the stream.
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return new JSONObject(b.toString("UTF-8"));
    }
}
