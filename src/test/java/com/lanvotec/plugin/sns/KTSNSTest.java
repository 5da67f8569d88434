/*
 * Registers two plugins with SnsPluginRegistry and checks how KTSNS selects them.
 * pluginsWithActionSupported filters by the actions and regions each plugin reports through
 * getProperty, and orders the result by priority, highest first. authorize and postStatus run a
 * named plugin only if it lists the action. Successes and failures go to one callback that appends
 * either a user id or an error code, so results follows the order of the calls.
 */
package com.lanvotec.plugin.sns;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.SnsPluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class KTSNSTest {

    /** A provider's plugin: answers "authorize" with an account named after itself. */
    static class Plugin extends KTPlugin {
        final String name;
        final int priority;
        final String[] actions;
        final String[] regions;

        Plugin(String name, int priority, String[] actions, String[] regions) {
            this.name = name;
            this.priority = priority;
            this.actions = actions;
            this.regions = regions;
        }

        public String getName(Context context) {
            return name;
        }

        public int getPriority(Context context) {
            return priority;
        }

        public Object getProperty(Context context, String key) {
            // Only the keys actions and regions are answered; any other key gives null.
            return key.equals("actions") ? actions : key.equals("regions") ? regions : null;
        }

        public void execute(Context context, String action, HashMap<String, Object> params, KTPluginExecutor.Callback callback) {
            // Every action succeeds with an account whose user id is the name followed by -user,
            // so authorizing high yields high-user.
            callback.onExecutionSuccess(new KTSNSAccount(name, name + "-user"));
        }
    }

    private final ArrayList<Object> results = new ArrayList<Object>();
    private final KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {
        public void onExecutionSuccess(Object result) {
            // Successful results are cast to KTSNSAccount, and the user id from toSNSUser is what
            // the assertions compare.
            results.add(((KTSNSAccount) result).toSNSUser().getUserId());
        }

        public void onExecutionFailure(KTPluginError error) {
            results.add(error.code);
        }
    };

    private static String names(Context context, ArrayList<KTPlugin> plugins) {
        StringBuilder sb = new StringBuilder();
        for (KTPlugin plugin : plugins) {
            // Only this test's plugins: the start registers the stand-in too.
            if (plugin instanceof Plugin) sb.append(plugin.getName(context)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void pluginsAreListedByActionAndRegionAndRunOnlyWhatTheySupport() {
        Context context = RuntimeEnvironment.getApplication();
        SnsPluginRegistry.register(context, new Plugin("low", 1, new String[] { "authorize" }, new String[] { "China", "International" }));
        SnsPluginRegistry.register(context, new Plugin("high", 5, new String[] { "authorize", "postStatus" }, new String[] { "International" }));

        // high has priority 5 and low has 1, and both support authorize in International, so high
        // comes first. China lists only low, and no plugin offers postStatus there.
        assertEquals("high low", names(context, KTSNS.pluginsWithActionSupported(context, "authorize", "International")));
        assertEquals("low", names(context, KTSNS.pluginsWithActionSupported(context, "authorize", "China")));
        assertEquals("", names(context, KTSNS.pluginsWithActionSupported(context, "postStatus", "China")));
        assertEquals(true, KTSNS.isActionSupported(context, "high", "postStatus"));

        KTSNS.authorize(context, "high", callback);
        KTSNS.postStatus(context, "low", "low", "text", null, null, null, callback);
        KTSNS.authorize(context, "absent", callback);
        // postStatus on low fails with 11009 because low lists only authorize. The unregistered
        // name absent fails with 11001, which the registry also keeps under that name.
        assertEquals("[high-user, 11009, 11001]", results.toString());
        assertEquals(11001, SnsPluginRegistry.getPluginErrors().get("absent").get(0).code);
    }
}
