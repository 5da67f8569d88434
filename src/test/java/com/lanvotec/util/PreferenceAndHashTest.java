/*
 * Covers the lanvotec utilities: HashUtil's hex digest, PreferenceUtil's default and named
 * preference files, the KeyUtil and CryptoUtil round trip, ParamValidator's rules loaded from
 * JSON, and JsonUtils.findObject's fallback to the root object. The tests are independent and
 * share only the Robolectric application context.
 */
package com.lanvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAndHashTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hashIsHexMd5() {
        // The expected value is the MD5 digest of abc as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.hash("abc"));
    }

    @Test
    public void preferencesKeepValuesPerFile() {
        PreferenceUtil.putString(context, "kt_login_user", "u1");
        // The four-argument putString writes to the named file other_file. The three-argument form
        // writes to the default file that getPreferences returns.
        PreferenceUtil.putString(context, "other_file", "k", "v");
        PreferenceUtil.putBoolean(context, "kt_sound", false);

        assertEquals("u1", PreferenceUtil.getPreferences(context).getString("kt_login_user", null));
        assertEquals("u1", PreferenceUtil.getString(context, null, "kt_login_user", null));
        assertEquals("v", PreferenceUtil.getString(context, "other_file", "k", null));
        // A null file name reads the default file, where k was never written, so the default null
        // comes back.
        assertNull(PreferenceUtil.getString(context, null, "k", null));
        assertFalse(PreferenceUtil.getPreferences(context).getBoolean("kt_sound", true));

        PreferenceUtil.commit(PreferenceUtil.getEditor(context).putLong("t", 7));
        assertEquals(7, PreferenceUtil.getPreferences(context).getLong("t", 0));

        PreferenceUtil.remove(context, "kt_login_user");
        assertNull(PreferenceUtil.getPreferences(context).getString("kt_login_user", null));
    }

    @Test
    public void savedAccountsDecryptOnlyWithTheirKey() throws Exception {
        String key = KeyUtil.getKey("lanvotec-anroid-sdk");
        // getKey gives the same key for the same seed on each call, so text encrypted earlier can
        // be decrypted later.
        assertEquals(key, KeyUtil.getKey("lanvotec-anroid-sdk"));
        String sealed = CryptoUtil.encrypt("{\"accounts\":[]}", key);
        assertNotEquals("{\"accounts\":[]}", sealed);
        assertEquals("{\"accounts\":[]}", CryptoUtil.decrypt(sealed, key));
        try {
            // With a key from another seed, decrypt either throws or yields different text, and
            // both outcomes pass.
            assertNotEquals("{\"accounts\":[]}", CryptoUtil.decrypt(sealed, KeyUtil.getKey("other")));
        } catch (Exception expected) {
            // a wrong key mostly fails the padding check
        }
    }

    @Test
    public void validatorAppliesRulesToTheirFieldsOnly() throws Exception {
        ParamValidator v = ParamValidator.create(null);
        // Before any rules are loaded, every field passes, even stage -5.
        assertTrue(v.check("stage", -5));
        v.loadRules(new JSONArray("[{\"name\":\"stage\",\"type\":\"int\",\"min\":1,\"max\":100},"
                + "{\"name\":\"username\",\"type\":\"string\",\"min\":1,\"max\":4},"
                + "{\"name\":\"currencyAmount\",\"type\":\"number\",\"min\":0}]"));
        assertTrue(v.check("stage", 3));
        assertFalse(v.check("stage", 0));
        // The int rule rejects 2.5 even though it lies within 1 to 100, while the number rule
        // accepts 2.5 for currencyAmount. A null value fails the string rule.
        assertFalse(v.check("stage", 2.5));
        assertTrue(v.check("username", "abcd"));
        assertFalse(v.check("username", "abcde"));
        assertFalse(v.check("username", null));
        assertTrue(v.check("currencyAmount", 2.5));
        assertFalse(v.check("currencyAmount", -1.0));
        // level has no rule, so any value passes.
        assertTrue(v.check("level", 0));
    }

    @Test
    public void findObjectFallsBackToTheRoot() throws Exception {
        JSONObject root = new JSONObject("{\"rank\":1,\"leaderboard\":{\"rank\":2}}");
        assertEquals(2, JsonUtils.findObject("leaderboard", root).getInt("rank"));
        // A null key, or one that names no member such as the URL, returns the root itself with
        // rank 1.
        assertEquals(1, JsonUtils.findObject(null, root).getInt("rank"));
        assertEquals(1, JsonUtils.findObject("http://host/path", root).getInt("rank"));
    }
}
