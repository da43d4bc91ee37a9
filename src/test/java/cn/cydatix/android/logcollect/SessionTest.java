/*
 * Drives the collector's lifecycle calls and checks the bodies that reach TestServer. onStart then
 * onStop yields an open and a close record for the crash-report user id, and a second start yields
 * an open marked background. onStop before any onStart throws, and onFinish keeps its close record
 * until sendDataImmediately.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SessionTest extends CollectorTestBase {

    @Test
    public void startAndStopRecordOpenAndCloseOfTheSession() throws Exception {
        collector.setCrashReportUserId("session-user");
        collector.onStart();
        collector.onStop();
        // Every pipe is escaped because "|" means alternation in a regex. The empty fields stay
        // literal, and [^|]* accepts any value that holds no pipe.
        String head = eventHead("appopen").replace("|", "\\|") + "robolectric\\|15\\|edge\\|\\|[^|]*\\|\\|[^|]*\\|";
        String open = record("[appopen|", "|session-user]");
        assertTrue(open, open.matches(head + "(default|background)\\|" + TIME + "\\|\\|session-user"));
        String close = record("[appclose|", "|session-user]");
        assertTrue(close, close.matches(head.replace("appopen", "appclose") + "\\|\\|" + TIME + "\\|session-user"));

        // A later return to the foreground opens a session from the background.
        collector.onStart();
        collector.onStop();
        // The expected body carries the value getAppOpenTime returns after this second start, so
        // the open record must carry that same time.
        TestServer.await("[appopen|", "|background|" + collector.getAppOpenTime() + "||session-user]");
    }

    @Test
    public void onStopWithoutOnStartThrows() {
        try {
            collector.onStop();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void onFinishStoresTheCloseRecordWithoutSendingIt() throws Exception {
        collector.setCrashReportUserId("finish-user");
        collector.onFinish();
        // The half-second pause gives any send that onFinish started time to reach the server
        // before its absence is checked.
        Thread.sleep(500);
        assertFalse(TestServer.received("finish-user"));
        collector.sendDataImmediately();
        TestServer.await("[appclose|", "|finish-user]");
    }
}
