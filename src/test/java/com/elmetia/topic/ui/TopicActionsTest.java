package com.elmetia.topic.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.res.R;
import com.elmetia.res.ids.IdRes;
import com.elmetia.standin.TopicServerPaths.TopicRec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The game's calls after the start: open a topic, share an image, share the latest screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicActionsTest extends ForumTestSupport {

    /**
     * Parent folders are made first, since the screenshot's path may point into folders that do
     * not exist yet. Under native graphics mode an 8x8 JPEG with real bytes is written.
     */
    static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Posts what the compose page holds once its image grid shows the image (plus the add cell). */
    void postWithImage() throws Exception {
        waitUntil(() -> currentPage() instanceof ComposePage);
        final GridView photos = (GridView) currentPage().getContentView().findViewById(IdRes.imageGrid);
        // Two cells means the one chosen image plus the add cell; the null check covers a page
        // whose grid is not found.
        waitUntil(() -> photos != null && ItemAdapter.from(photos).getCount() == 2);
        // The view with id 1 posts the compose page.
        click(currentPage().getContentView().findViewById(1));
    }

    @Test
    public void openTopicShareImageAndShareScreenshot() throws Exception {
        final TopicRec news = forum.addTopic("2", 2, "patch notes");
        // Only the id is passed, so the content that is checked must come from the detail loaded
        // from the server.
        TopicActions.openTopic(news.id);
        waitUntil(() -> currentPage() instanceof TopicDetailPage);
        final ListView replies = (ListView) currentPage().getContentView().findViewById(IdRes.reply_list);
        waitUntil(() -> TopicDetailTest.card(replies) != null
                && "patch notes".equals(((TextView) TopicDetailTest.card(replies).findViewById(IdRes.content)).getText().toString()));

        // Switched on for the two shares only; finally turns it off again so later tests start
        // with it off.
        AppConfig.debugMode = true;
        try {
            File picture = File.createTempFile("level", ".jpg");
            writeJpeg(picture);
            TopicActions.shareImage(picture.getPath(), "my castle");
            waitUntil(() -> currentPage() instanceof ComposePage);
            assertEquals("my castle", ((EditText) currentPage().getContentView().findViewById(R.id.kantu_topic_compose_input)).getText().toString());
            postWithImage();
            // the stand-in adds a topic, then its images
            waitUntil(() -> forum.topics.size() == 2 && !forum.topics.get(1).images.isEmpty());
            assertEquals("my castle", forum.topics.get(1).content);
            assertEquals(1, forum.topics.get(1).images.size());
            // The shared topic lands in category 2, the first category in the feature switches.
            assertEquals(2, forum.topics.get(1).category);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots");
            // A row with a screenshot's name, type and folder goes into the media store. The DATA
            // column read back gives the file path that row stands for, and the JPEG is written at
            // that path.
            Uri shot = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Cursor row = activity.getContentResolver().query(shot, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            row.moveToFirst();
            final File shotFile = new File(row.getString(0));
            writeJpeg(shotFile);
            row.close();
            // the media store's stream of it (its own needs java.io opened to Robolectric)
            org.robolectric.Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(shot, () -> {
                try {
                    return new java.io.FileInputStream(shotFile);
                } catch (java.io.IOException e) {
                    // The supplier cannot throw a checked exception, so the IOException is
                    // wrapped.
                    throw new IllegalStateException(e);
                }
            });
            // Only the text is passed; the image has to be the screenshot row inserted above.
            TopicActions.shareScreenshot("boss down");
            postWithImage();
            // A third topic with an image means the screenshot share posted as well.
            waitUntil(() -> forum.topics.size() == 3 && !forum.topics.get(2).images.isEmpty());
            assertEquals("boss down", forum.topics.get(2).content);
            assertEquals(1, forum.topics.get(2).images.size());
        } finally {
            AppConfig.debugMode = false;
        }
    }
}
