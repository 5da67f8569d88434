/*
 * Drives SimIdentifiers through Robolectric's TelephonyManager shadow. A valid device id and a
 * valid subscriber id each come back as a one-element list. Ids the collector rejects give empty
 * lists.
 */
package com.dataeye.sim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SimIdentifiersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    @Test
    public void deviceAndSubscriberIdsAreCollectedOnce() {
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("460001234567890");
        assertEquals(Arrays.asList("356938035643809"), SimIdentifiers.getDeviceIds(context));
        assertEquals(Arrays.asList("460001234567890"), SimIdentifiers.getSubscriberIds(context));
    }

    @Test
    public void invalidIdsAreLeftOut() {
        shadowOf(tm).setDeviceId("000000000000000");
        shadowOf(tm).setSubscriberId("46000");
        // Rejected ids give empty lists rather than null, so the result can be iterated without a
        // check.
        assertEquals(Collections.emptyList(), SimIdentifiers.getDeviceIds(context));
        assertEquals(Collections.emptyList(), SimIdentifiers.getSubscriberIds(context));
    }
}
