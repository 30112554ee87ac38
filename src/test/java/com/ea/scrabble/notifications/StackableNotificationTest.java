/*
 * Tests of StackableNotification as a value: every field survives a round trip through a Parcel,
 * equality and hash depend on id and reason only, and ordering sorts by fire time first. The
 * setters return the same instance, which lets a notification be built in one chain.
 */
package com.ea.scrabble.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackableNotificationTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        StackableNotification original = new StackableNotification(3, 1000L).setReason("turn").setIconId(42)
                .setSound(Uri.parse("file:///ding.ogg")).setTitle("T").setMessage("M")
                .setStackedTitle("ST").setStackedMessage("SM").setBadgeNumber(4);
        // isOpened is a public field with no setter in the chain, so it is set directly to check
        // that it too survives the parcel.
        original.isOpened = true;

        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the first byte written.
        parcel.setDataPosition(0);
        StackableNotification copy = StackableNotification.CREATOR.createFromParcel(parcel);

        // toString equality is a broad check, and the fields asserted separately below are checked
        // one by one as well.
        assertEquals(original.toString(), copy.toString());
        assertEquals(Uri.parse("file:///ding.ogg"), copy.getSound());
        assertEquals("ST", copy.getStackedTitle());
        assertEquals("SM", copy.getStackedMessage());
        assertEquals(42, copy.getIconId());
        assertTrue(copy.isOpened);

        // Writing a notification with no sound over the same parcel and reading it back yields a
        // null sound, so an absent Uri round-trips as null.
        parcel.setDataPosition(0);
        new StackableNotification(1, 2L).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(StackableNotification.CREATOR.createFromParcel(parcel).getSound());
    }

    @Test
    public void equalityIsIdAndReason() {
        StackableNotification a = new StackableNotification(5, 1L).setTitle("a");
        StackableNotification b = new StackableNotification(5, 2L).setTitle("b");
        // The same id with different fire times and titles is still equal, and both hash to the
        // fixed value 16492.
        assertEquals(a, b);
        assertEquals(16492, a.hashCode());
        assertEquals(a.hashCode(), b.hashCode());

        // A differing reason breaks equality, as does a differing id.
        b.setReason("other");
        assertNotEquals(a, b);
        assertNotEquals(a, new StackableNotification(6, 1L));
    }

    @Test
    public void orderIsFireTimeThenDefaultIdThenId() {
        StackableNotification early = new StackableNotification(7, 100L);
        StackableNotification late = new StackableNotification(1, 200L);
        // The earlier fire time sorts first whatever the ids, since 7 still comes before 1.
        assertEquals(-1, early.compareTo(late));
        assertEquals(1, late.compareTo(early));

        StackableNotification defaultId = new StackableNotification(StackableNotification.DEFAULT_ID, 100L);
        StackableNotification negative = new StackableNotification(-5, 100L);
        // At the same fire time of 100, DEFAULT_ID sorts before -5 and -5 before 7, while an equal
        // time and id compare as 0.
        assertEquals(-1, defaultId.compareTo(negative));
        assertEquals(1, negative.compareTo(defaultId));
        assertEquals(-1, negative.compareTo(early));
        assertEquals(0, early.compareTo(new StackableNotification(7, 100L)));
        // Comparing with null returns -1, so a notification sorts before null.
        assertEquals(-1, early.compareTo(null));
    }
}
