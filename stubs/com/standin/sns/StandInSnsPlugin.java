/*
 * Stand-in for an outside SNS provider's plugin (the provider's SDK and app, outside code) under
 * the community SDK's own plugin framework (com.lanvotec.plugin). Nothing leaves the process:
 * "authorize" signs in user (made per instance; a run may set another, or null to have the
 * sign-in cancelled), "requestUserInfo" returns it, "requestFriends" returns friends as a run
 * fills them, "postStatus" keeps what it is handed in posts. Supports both region sets.
 */
package com.standin.sns;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class StandInSnsPlugin extends KTPlugin {
    private final String name;
    public KTSNSUser user;
    public boolean authorized;
    public final ArrayList<KTSNSUser> friends = new ArrayList<KTSNSUser>();
    public final ArrayList<HashMap<String, Object>> posts = new ArrayList<HashMap<String, Object>>();

    public StandInSnsPlugin(String name) {
        this.name = name;
        this.user = new KTSNSUser(name, UUID.randomUUID().toString(), name + " user", 0, null, null, null);
    }

    @Override
    public String getName(Context context) {
        return name;
    }

    @Override
    public int getPriority(Context context) {
        return 0;
    }

    @Override
    public Object getProperty(Context context, String key) {
        if (key.equals("actions")) {
            return new String[] { "authorize", "requestUserInfo", "requestFriends", "postStatus", "clearAuthorization" };
        } else if (key.equals("regions")) {
            return new String[] { "China", "International" };
        } else if (key.equals("targets")) {
            return new String[] { name };
        } else if (key.startsWith("name")) {
            return name;
        } else if (key.startsWith("icon.")) {
            return new ColorDrawable(0xff3b5998);
        }
        return null;
    }

    @Override
    public synchronized void execute(Context context, String action, HashMap<String, Object> params, KTPluginExecutor.Callback callback) {
        Object result = null;
        KTPluginError error = null;
        if (action.equals("authorize")) {
            authorized = user != null;
            if (authorized) {
                result = new KTSNSAccount(name, user.getUserId());
            } else {
                error = new KTPluginError(11005, "Cancelled", "The user cancelled the sign-in", "Sign in again");
            }
        } else if (action.equals("clearAuthorization")) {
            authorized = false;
        } else if (action.equals("postStatus")) {
            posts.add(params);
        } else if (!authorized) {
            error = new KTPluginError(11008, "Not authorized", "Not signed in to " + name, "Sign in first");
        } else if (action.equals("requestUserInfo")) {
            result = user;
        } else {
            result = new ArrayList<KTSNSUser>(friends);
        }
        if (callback != null) {
            if (error == null) {
                callback.onExecutionSuccess(result);
            } else {
                callback.onExecutionFailure(error);
            }
        }
    }
}
