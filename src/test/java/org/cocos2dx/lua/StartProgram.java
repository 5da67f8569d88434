/*
 * Sets system properties from the running server's URLs before building the activity, then drains
 * the main looper between steps. It opens each module in TABS in turn and prints the panel's view
 * tree after it settles. Output is plain stdout text: one line per visible view, children indented
 * two spaces per level.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelManager;
import com.elmetia.standin.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric, the host: the community server stand-in comes up on
 * loopback, AppActivity launches as a device would, the community window opens through
 * PageUtils.launchStandaloneMode(), and what the screen and each tab show is printed. Run by the
 * README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    /**
     * Module ids passed to PanelManager.openModule, in the order the tabs are printed.
     */
    static final int[] TABS = {1000, 1004, 1001, 1005, 1002, 1003};

    @Test
    public void start() throws Exception {
        CommunityServer server = CommunityServer.start(0);
        // The properties are set before the activity is built, so anything that reads them at
        // startup sees this server's URLs.
        System.setProperty(ApiUrls.BASE_SETTING, server.getBaseUrl());
        System.setProperty("elmetia.trace.server", server.getTraceUrl());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        settle();
        System.out.println("=== screen of " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
        PageUtils.launchStandaloneMode();
        settle();
        for (int tab : TABS) {
            PanelManager.openModule(tab);
            settle();
            System.out.println("=== community window, tab " + tab);
            print(PanelManager.getPanelView(), "");
        }
        server.stop();
    }

    /** Lets the main looper and the stand-in's answers run for a while. */
    static void settle() throws InterruptedException {
        // Twenty rounds of draining the main looper and sleeping 50 ms give about a second for
        // replies to arrive and be handled.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Text is added only for TextViews with non-empty text, in quotes after the class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
