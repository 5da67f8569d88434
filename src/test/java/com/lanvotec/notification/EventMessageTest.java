/*
 * Checks NotificationCenter delivery. A message posted under a name reaches only observers added
 * for that name, and it arrives as the same EventMessage object with its code and data. Nothing
 * arrives after removeObserver.
 */
package com.lanvotec.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class EventMessageTest {

    private final ArrayList<EventMessage> received = new ArrayList<EventMessage>();
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            received.add((EventMessage) arg);
        }
    };

    @Test
    public void postedMessageReachesObserversOfItsNameOnly() {
        NotificationCenter.addObserver(observer, "kt.friend.requests.clear");
        EventMessage msg = new EventMessage("kt.friend.requests.clear");
        msg.code = 1;
        msg.data = "payload";
        NotificationCenter.postNotification(msg);
        // Posting under a different name must not reach an observer registered only for
        // kt.friend.requests.clear.
        NotificationCenter.postNotification("kt.other");

        assertEquals(1, received.size());
        EventMessage got = received.get(0);
        assertSame(msg, got);
        assertEquals(true, got.matches("kt.friend.requests.clear"));
        assertEquals(false, got.matches("kt.other"));
        assertEquals(1, got.code);
        assertEquals("payload", got.data);

        NotificationCenter.removeObserver(observer);
        // After removeObserver, posting the same name again leaves the count at 1.
        NotificationCenter.postNotification("kt.friend.requests.clear");
        assertEquals(1, received.size());
    }
}
