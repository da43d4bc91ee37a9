/*
 * Checks the collection switches. With the global switch off, no kind of record reaches
 * TestServer; each per-kind switch silences only its own kind while the others still send. Absence
 * is asserted only after a later marker body has arrived. The crash helper swaps the default
 * uncaught-exception handler around each call so that no test leaks it.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cn.cydatix.android.logcollect.AndroidPageShare.ShareContentType;
import cn.cydatix.android.logcollect.AndroidPageShare.ShareOp;
import cn.cydatix.android.logcollect.AndroidPageShare.SharePlatform;

import org.junit.Test;

public class SwitchesTest extends CollectorTestBase {

    private void click(String id) {
        collector.recordEvent(EventType.APPEVENT, new EventClickProperty(id, "n", "t", "l"));
    }

    private void share(String id) {
        collector.recordEvent(EventType.APPSHARE,
                new EventShareProperty("s", ShareOp.like, ShareContentType.text, SharePlatform.qq, id));
    }

    private void crash(String message) {
        // Clearing the default handler first means the one read back below can only come from
        // enableCrashReporting; if that installs none, the call throws NullPointerException. The
        // finally restores the earlier handler for later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            collector.enableCrashReporting();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error(message));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void collectDataOffStopsEveryRecord() throws Exception {
        collector.setDoCollectData(false);
        collector.onStart();
        click("all-off-click");
        share("all-off-share");
        // startViewAccessEvent reports false when collection is off, so the view case is checked
        // directly as well as by its absence below.
        assertFalse(collector.startViewAccessEvent("all-off-view"));
        collector.recordBusinessEvent("b", "all-off-biz");
        crash("all-off-crash");
        collector.onStop();

        // The marker is recorded after collection is back on. Waiting for it gives the earlier
        // records time to have been sent before their absence is checked, so the loop does not
        // race the sender.
        collector.setDoCollectData(true);
        click("all-off-marker");
        TestServer.await("all-off-marker");
        for (String id : new String[]{"all-off-click", "all-off-share", "all-off-view", "all-off-biz", "all-off-crash"}) {
            assertFalse(id, TestServer.received(id));
        }
    }

    @Test
    public void eachSwitchStopsOnlyItsOwnKind() throws Exception {
        collector.setDoCollectAppEventClick(false);
        collector.setDoCollectAppAccess(false);
        collector.setDoCollectAppBusiness(false);
        collector.setDoCollectAppError(false);
        click("own-click");
        assertFalse(collector.startViewAccessEvent("own-view"));
        collector.recordBusinessEvent("b", "own-biz");
        crash("own-crash");
        share("own-share");
        // Share has a switch of its own, so its record still arrives and serves as the marker for
        // the four silenced kinds.
        TestServer.await("own-share");
        for (String id : new String[]{"own-click", "own-view", "own-biz", "own-crash"}) {
            assertFalse(id, TestServer.received(id));
        }
        assertFalse(collector.isDoCollectAppEventClick() || collector.isDoCollectAppAccess()
                || collector.isDoCollectAppBusiness() || collector.isDoCollectAppError());

        collector.setDoCollectAppEventClick(true);
        // Turning click back on and share off shows that the two switches act independently in
        // both directions.
        collector.setDoCollectAppShare(false);
        share("own-share-2");
        click("own-click-2");
        TestServer.await("own-click-2");
        assertFalse(TestServer.received("own-share-2") || collector.isDoCollectAppShare());

        // With open off no session starts, so the close that follows has nothing to close.
        collector.setDoCollectAppOpen(false);
        collector.onStart();
        try {
            collector.onStop();
            fail();
        } catch (IllegalStateException expected) {
        }
        // With close off, onStop returns before it checks for a started session.
        collector.setDoCollectAppClose(false);
        collector.onStop();
        assertFalse(collector.isDoCollectAppOpen() || collector.isDoCollectAppClose());
    }
}
