/*
 * Checks how stored records reach the server and when sending happens. ConnectionProcessor posts
 * each LocalStore entry on its own. It removes the entry after a 200 or a 4xx reply, and keeps it
 * after a 5xx reply or a refused connection. The collector's real-time, timer, immediate and
 * Wi-Fi-only modes decide when a send takes place. The last test covers LocalStore's "&" splitting
 * and its size limit.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;

public class DeliveryTest extends CollectorTestBase {

    private LocalStore store;

    @Before
    public void emptyStore() {
        // Every entry left in the store is removed, so that the counts and arrays below see only
        // this test's records.
        store = new LocalStore(app);
        for (String connection : store.connections()) {
            store.removeConnection(connection);
        }
    }

    private static int posts(String body) {
        // Counts exact matches under the list's lock, so a second post of the same body would
        // count 2.
        synchronized (TestServer.bodies) {
            return (int) TestServer.bodies.stream().filter(body::equals).count();
        }
    }

    @Test
    public void aRecordIsPostedAloneWithoutQuotesAndRemovedAfter200() throws Exception {
        store.addConnection("cp|sent");
        // run is called directly on this thread, so all posting is over when it returns and the
        // asserts need no waiting.
        new ConnectionProcessor(TestServer.url(), store).run();
        assertEquals(1, posts("[cp|sent]"));
        assertEquals(0, store.connections().length);
    }

    @Test
    public void a4xxReplyDropsTheRejectedRecordAndTheRunGoesOn() throws Exception {
        // Only one reply is queued, so the 404 answers the first post, "cp|rejected"; the test
        // expects that record gone and the run to carry on with "cp|next".
        TestServer.replies.add(404);
        store.addConnection("cp|rejected");
        store.addConnection("cp|next");
        new ConnectionProcessor(TestServer.url(), store).run();
        assertEquals(1, posts("[cp|rejected]"));
        assertEquals(1, posts("[cp|next]"));
        assertEquals(0, store.connections().length);
    }

    @Test
    public void a5xxReplyOrARefusedConnectionKeepsTheRecordForALaterRun() throws Exception {
        TestServer.replies.add(500);
        store.addConnection("cp|kept");
        new ConnectionProcessor(TestServer.url(), store).run();
        assertEquals(1, posts("[cp|kept]"));
        // The second run targets a port with nothing listening, so the record kept after the 500
        // is kept once more.
        new ConnectionProcessor("http://127.0.0.1:" + closedPort() + "/", store).run();
        assertArrayEquals(new String[]{"cp|kept"}, store.connections());
    }

    @Test
    public void withoutRealTimeSendOnlyTheTimerOrSendDataImmediatelySends() throws Exception {
        collector.setRealTimeSend(false);
        collector.recordEvent(EventType.APPEVENT, new EventClickProperty("later-1", "n", "t", "l"));
        // Half a second with no post shows that nothing was sent at record time.
        Thread.sleep(500);
        assertFalse(TestServer.received("later-1"));
        collector.sendDataImmediately();
        TestServer.await("later-1");

        collector.recordEvent(EventType.APPEVENT, new EventClickProperty("timer-1", "n", "t", "l"));
        // An interval of 1 lets the timer send "timer-1"; the finally block puts 3600 back, so
        // that this timer does not keep posting into later tests.
        collector.setTimeInterval(1);
        try {
            TestServer.await("timer-1");
        } finally {
            collector.setTimeInterval(3600);
        }
    }

    @Test
    public void wifiOnlySendHoldsRecordsOnAMobileNetwork() throws Exception {
        collector.setWifiOnlySend(true);
        collector.recordEvent(EventType.APPEVENT, new EventClickProperty("held-1", "n", "t", "l"));
        // Robolectric's starting network is mobile, so "held-1" waits; once Wi-Fi is active, the
        // next record gets both records sent.
        Thread.sleep(500);
        assertFalse(TestServer.received("held-1"));
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        collector.recordEvent(EventType.APPEVENT, new EventClickProperty("held-2", "n", "t", "l"));
        TestServer.await("held-1");
        TestServer.await("held-2");
    }

    @Test
    public void localStoreSplitsOnAmpersandBoundsWhatItHandsOutAndRemovesTheFirstEqual() {
        // "x&y" stored as one entry comes back as two, because the list is split on "&"; removing
        // "x" drops only the first "x", which leaves ["y", "x"].
        store.addConnection("x&y");
        store.addConnection("x");
        store.removeConnection("x");
        assertArrayEquals(new String[]{"y", "x"}, store.connections());

        // Over the limit (here 0 KB, measured on the encoded list) only the later half is handed out.
        String big = new String(new char[400]).replace('\0', 'b');
        // Each big entry is 401 characters, so the store holds five entries: "y", "x" and the
        // three big ones. With the limit at 0, only the last three are handed out.
        store.addConnection(big + "1&" + big + "2&" + big + "3");
        collector.setLocalDataMaxSize(0);
        assertArrayEquals(new String[]{big + "1", big + "2", big + "3"}, store.connections());
    }
}
