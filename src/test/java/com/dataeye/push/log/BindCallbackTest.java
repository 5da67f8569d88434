/*
 * Checks that the two push bind callbacks pass their outcome to the caller's
 * DCPushOperateCallback. They must write a registration record to shared preferences only on
 * success. results gathers "ok"/"fail" strings in call order, and stored reads that record back.
 */
package com.dataeye.push.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dataeye.push.DCPushOperateCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindCallbackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();
    private final DCPushOperateCallback callback = new DCPushOperateCallback() {
        public void onSuccess(String accountId) {
            results.add("ok " + accountId);
        }

        public void onFail(int errorCode, String message) {
            results.add("fail " + errorCode + " " + message);
        }
    };

    private String stored(String key) {
        // The preferences file name ends in the app key given to the callbacks, here key1.
        return context.getSharedPreferences("DC_Push_key1", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void jpushBindHandsOnAndKeepsTheRecord() {
        // Code 6002 is a failure: onFail receives the code with a null message, and nothing is
        // stored.
        new JPushBindCallback(callback, "acc", context, "app1", "key1").gotResult(6002, "a", null);
        assertNull(stored("DC_JPush_Registed"));
        new JPushBindCallback(callback, "acc", context, "app1", "key1").gotResult(0, "a", null);
        assertEquals("fail 6002 null", results.get(0));
        assertEquals("ok acc", results.get(1));
        // The record begins with app id and app key joined by @@; only that prefix is checked.
        assertTrue(stored("DC_JPush_Registed").startsWith("app1@@key1@@"));
    }

    @Test
    public void xgBindHandsOnAndKeepsTheRecord() {
        XGBindCallback xg = new XGBindCallback(callback, "acc", "app1", "key1", context);
        xg.onFail(null, 3, "no net");
        assertNull(stored("DC_XinGe_Registed"));
        xg.onSuccess("tok", 0);
        assertEquals("fail 3 no net", results.get(0));
        assertEquals("ok acc", results.get(1));
        // This callback's record also carries the token passed to onSuccess, after the app id and
        // key.
        assertTrue(stored("DC_XinGe_Registed").startsWith("app1@@key1@@tok@@"));
    }
}
