/*
 * Runs AsyncBitmapLoader against a local HTTP server and counts every request in hits. The server
 * answers any path ending in .png with an 8x6 red PNG and anything else with 404. One test follows
 * a URL through the network, then the memory cache, then the disk cache of a fresh loader; the
 * other follows a failed download. External storage is marked mounted before loading, and each URL
 * gets a nanoTime suffix so a file cached by an earlier run cannot answer the first load.
 */
package com.lanvotec.util.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.lanvotec.imagecache.ImageCache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncBitmapLoaderTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private String base;

    /** Records the events of one load. */
    private static class Events extends BitmapLoadCallback {
        /**
         * Holds the callback names in arrival order. done is set only by onLoaded, so a failed
         * load must still end with onLoaded for load to return.
         */
        final ArrayList<String> names = new ArrayList<String>();
        Bitmap bitmap;
        boolean done;

        @Override
        public void onLoadStarted(String url) {
            names.add("started");
        }

        @Override
        public void onLoaded(String url, Bitmap bitmap) {
            names.add("loaded");
            this.bitmap = bitmap;
            done = true;
        }

        @Override
        public void onLoadFailed(String url) {
            names.add("failed");
        }
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                hits.incrementAndGet();
                boolean found = ex.getRequestURI().getPath().endsWith(".png");
                // A length of -1 sends the 404 with no body, while the 200 response declares the
                // exact PNG size.
                ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                }
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Events load(AsyncBitmapLoader loader, String url) throws InterruptedException {
        Events events = new Events();
        loader.loadBitmap(url, events);
        // Polls up to 500 times at 10 ms, about 5 seconds. Each pass runs the work queued on the
        // main looper, so callbacks posted there can fire.
        for (int i = 0; i < 500 && !events.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("load ended", events.done);
        return events;
    }

    private AsyncBitmapLoader newLoader() {
        AsyncBitmapLoader loader = new AsyncBitmapLoader();
        // Each loader gets its own BitmapMemoryCache, so a new loader starts with an empty memory
        // cache while the disk files stay shared.
        loader.setMemoryCache(new BitmapMemoryCache(1024));
        return loader;
    }

    @Test
    public void loadsFromNetworkThenDiskThenMemory() throws Exception {
        String url = base + "avatar-" + System.nanoTime() + ".png";
        AsyncBitmapLoader loader = newLoader();

        Events fromNet = load(loader, url);
        assertEquals("[started, loaded]", fromNet.names.toString());
        assertEquals(8, fromNet.bitmap.getWidth());
        assertEquals(Color.RED, fromNet.bitmap.getPixel(3, 3));
        assertEquals(1, hits.get());
        assertTrue(new File(ImageCache.getCachedFilePath(url)).isFile());

        Events fromMemory = new Events();
        loader.loadBitmap(url, fromMemory);
        // On the same loader, the second load is answered from memory before loadBitmap returns:
        // only loaded fires, with no started event and no new request.
        assertEquals("[loaded]", fromMemory.names.toString());
        assertNotNull(loader.getCachedBitmap(url));

        AsyncBitmapLoader fresh = newLoader();
        assertNull(fresh.getCachedBitmap(url));
        Events fromDisk = load(fresh, url);
        assertEquals(Color.RED, fromDisk.bitmap.getPixel(3, 3));
        // The fresh loader read the file on disk, so hits is still 1.
        assertEquals(1, hits.get());
    }

    @Test
    public void failedDownloadReportsFailureThenNullBitmap() throws Exception {
        String url = base + "missing-" + System.nanoTime();
        Events events = load(newLoader(), url);
        // On a 404 the loader reports failed and then loaded with a null bitmap, and no file is
        // left in the cache.
        assertEquals("[started, failed, loaded]", events.names.toString());
        assertNull(events.bitmap);
        assertFalse(new File(ImageCache.getCachedFilePath(url)).isFile());
    }
}
