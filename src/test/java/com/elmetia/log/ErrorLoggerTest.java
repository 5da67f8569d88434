/*
 * Checks that a trace logged once a registration file has marked the app's package as loggable
 * reaches the trace server when the activity pauses. The test starts a CommunityServer and points
 * the "elmetia.trace.server" system property at it. It then writes the file under external
 * storage, starts AppActivity, logs one trace, pauses, and polls the server's "android" traces.
 * The finally block clears the property and stops the server, so later tests start without them.
 */
package com.elmetia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.elmetia.standin.CommunityServer;
import com.lanvotec.util.KTLog;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Error traces: a package marked loggable in /elmetia/d turns them on; the start's pause uploads them. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

    @Test
    public void tracesOfARegisteredPackageReachTheTraceServer() throws Exception {
        // Port 0 lets the system choose a free port, and getTraceUrl reports the chosen one.
        CommunityServer server = CommunityServer.start(0);
        System.setProperty("elmetia.trace.server", server.getTraceUrl());
        try {
            Context app = RuntimeEnvironment.getApplication();
            // External storage is marked mounted before anything is written under it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File dir = new File(Environment.getExternalStorageDirectory(), "elmetia");
            dir.mkdirs();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The payload is the int 1, the app's package name, the boolean true, then "Tale".
            // writeUTF puts a two-byte length before each string's modified UTF-8 bytes.
            out.writeInt(1);
            out.writeUTF(app.getPackageName());
            out.writeBoolean(true);
            out.writeUTF("Tale");
            byte[] data = bytes.toByteArray();
            // Every serialized byte b is stored as its complement ~b. For example, the int's last
            // byte 0x01 is written as 0xFE.
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ~data[i];
            }
            FileOutputStream file = new FileOutputStream(new File(dir, "d"));
            file.write(data);
            file.close();

            // setup takes the activity through create, start and resume. The file must already
            // exist, since the next line expects logging to be on.
            ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
            assertTrue(KTLog.isLogOn());
            ErrorLogger.trace(this, "Bitmap", "cache2File", "exception", "url=x");
            controller.pause();

            // Allows up to 200 waits of 20 ms, about four seconds, for the upload that the pause
            // starts.
            for (int i = 0; i < 200 && server.traces.get("android") == null; i++) {
                Thread.sleep(20);
            }
            // Only the last trace under "android" is checked, so earlier traces in the list do not
            // affect the assertions.
            List<JSONObject> traces = server.traces.get("android");
            JSONObject trace = traces.get(traces.size() - 1);
            assertEquals("Bitmap", trace.getString("module"));
            assertEquals("cache2File", trace.getString("task"));
            assertEquals("exception", trace.getString("step"));
            assertEquals("url=x", trace.getString("verbose"));
            // The index record the server keeps for "android" must also hold a "log" entry in its
            // mappings.
            assertTrue(server.traceIndices.get("android").getJSONObject("mappings").has("log"));
        } finally {
            System.clearProperty("elmetia.trace.server");
            server.stop();
        }
    }
}
