/*
 * Checks Event's JSON round trip and its equality. An event keeps only the data field that matches
 * its type, and a JSON object without "seid" reads back as null. Equality compares the type and
 * that field, but not the OS or the app name.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class EventTest extends CollectorTestBase {

    @Test
    public void jsonRoundTripKeepsOnlyTheDataFieldOfItsType() throws Exception {
        // The data arguments are click, access and share data, in that order; for an APPACCESS
        // event only the access data survives the round trip.
        Event access = new Event(EventType.APPACCESS, "click data", "view|start|", "share data");
        Event copy = Event.fromJSON(access.toJSON());
        assertEquals("view|start|", copy.appAccessData);
        assertEquals("", copy.appEventData);
        assertEquals("", copy.appShareData);
        assertEquals(eventHead("appaccess") + "view|start|", copy.toFormatedData());

        JSONObject noSessionId = access.toJSON();
        noSessionId.remove("seid");
        assertNull(Event.fromJSON(noSessionId));
    }

    @Test
    public void equalityIgnoresOsNameAndOtherDataButNeverHoldsForUnknownTypes() throws Exception {
        Event click = new Event(EventType.APPEVENT, "a|b|", "", "");
        Event other = Event.fromJSON(click.toJSON());
        // os, an and the share field are all changed, yet the events stay equal; only a change to
        // the click data, the field of the APPEVENT type, breaks equality.
        other.os = "ios";
        other.an = "other app";
        other.appShareData = "ignored";
        assertTrue(click.equals(other));
        other.appEventData = "a|c|";
        assertFalse(click.equals(other));

        Event unknown = new Event("unknown", "", "", "");
        // An event of an unknown type is not even equal to itself.
        assertFalse(unknown.equals(unknown));
    }
}
