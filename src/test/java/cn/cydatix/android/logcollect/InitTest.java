/*
 * Checks LogCollector.init. The collector it yields is initialized and takes its device id from
 * OpenUDID. A trailing "/" counts as the same server, while a malformed URL or a different server
 * is refused. A repeat init shuts down the earlier timer, and log lines are written only once
 * logging is on.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.openudid.OpenUDID_manager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

public class InitTest extends CollectorTestBase {

    @Test
    public void initGivesAnInitializedCollectorWithTheOpenUdidDeviceId() {
        assertTrue(collector.isInitialized());
        assertNotNull(collector.getDeviceID());
        // The id is compared with OpenUDID_manager directly, so the test expects the collector to
        // take its device id from OpenUDID.
        assertEquals(OpenUDID_manager.getOpenUDID(), collector.getDeviceID());
    }

    @Test
    public void initDropsTrailingSlashAndRefusesBadOrOtherUrls() throws Exception {
        // The same URL with a trailing "/" is the same server, so a repeat init is accepted.
        collector.init(app, TestServer.url() + "/", 3600);
        try {
            // A malformed URL fails with IllegalArgumentException, while a well-formed URL of
            // another server fails with IllegalStateException, because the shared collector
            // already holds TestServer's address.
            collector.init(app, "not a url", 3600);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            collector.init(app, "http://127.0.0.1:1/other", 3600);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aRepeatInitStopsTheEarlierTimer() throws Exception {
        // timerService is private, so it is read by reflection; the executor held before the
        // repeat init must be shut down after it.
        Field timerService = LogCollector.class.getDeclaredField("timerService");
        timerService.setAccessible(true);
        ExecutorService earlier = (ExecutorService) timerService.get(collector);
        collector.init(app, TestServer.url(), 3600);
        assertTrue(earlier.isShutdown());
    }

    @Test
    public void loggingSwitchDecidesWhetherTheLibraryWritesLogLines() throws Exception {
        // Logging is off here, since the base class resets it after every test, so this init must
        // leave no line under TAG; after enabling, the same init must write at least one.
        collector.init(app, TestServer.url() + "/", 3600);
        assertTrue(ShadowLog.getLogsForTag(LogCollector.TAG).isEmpty());
        collector.setLoggingEnabled(true);
        collector.init(app, TestServer.url() + "/", 3600);
        assertFalse(ShadowLog.getLogsForTag(LogCollector.TAG).isEmpty());
    }
}
