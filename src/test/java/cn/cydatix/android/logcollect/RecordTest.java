/*
 * Checks the exact text of each record kind as it reaches TestServer. The kinds are click and
 * share events, page access load and end records, business logs, and data holding "&". It also
 * checks crash reports, which are stored and sent on the next send while the earlier
 * uncaught-exception handler still runs. Each record is matched as a literal head followed by a
 * regex tail for the time and user id.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.cydatix.android.logcollect.AndroidPageShare.ShareContentType;
import cn.cydatix.android.logcollect.AndroidPageShare.ShareOp;
import cn.cydatix.android.logcollect.AndroidPageShare.SharePlatform;

import org.junit.Test;

import java.util.regex.Pattern;

public class RecordTest extends CollectorTestBase {

    private void assertRecord(String head, String tailRegex, String record) {
        // Pattern.quote makes the head literal, so its "|" separators are not read as regex
        // alternation; only the tail is a regex.
        assertTrue(record, record.matches(Pattern.quote(head) + tailRegex));
    }

    @Test
    public void clickEventIsRecordedAndSent() throws Exception {
        collector.setCrashReportUserId("u1");
        collector.recordEvent(EventType.APPEVENT, new EventClickProperty("click-1", "buy", "button", "cart"));
        // The crash-report user id also ends each event record, after the time:
        // "...|cart|<time>|u1".
        assertRecord(eventHead("appevent") + "click-1|buy|button|cart|", TIME + "\\|u1", record("click-1"));
    }

    @Test
    public void shareEventIsRecordedAndSent() throws Exception {
        collector.recordEvent(EventType.APPSHARE,
                new EventShareProperty("news", ShareOp.like, ShareContentType.image, SharePlatform.wechat, "share-1"));
        // With no user id set, since the base class resets it to null, the record ends in the text
        // "null".
        assertRecord(eventHead("appshare") + "news|like|image|wechat|share-1|", TIME + "\\|null", record("share-1"));
    }

    @Test
    public void pageAccessRecordsLoadTimeThenEndTime() throws Exception {
        assertTrue(collector.startViewAccessEvent("page-1"));
        // A second start of a view that is already started is refused and returns false.
        assertFalse(collector.startViewAccessEvent("page-1"));
        assertTrue(collector.loadViewAccessEvent("page-1"));
        // In the load record the time follows the view name directly, and a number comes after an
        // empty field; in the end record an empty field comes before the time, and no number
        // follows.
        assertRecord(eventHead("appaccess") + "page-1|", TIME + "\\|\\|\\d+\\|null", record("page-1|2"));
        assertTrue(collector.endViewAccessEvent("page-1"));
        assertRecord(eventHead("appaccess") + "page-1||", TIME + "\\|\\|null", record("page-1||"));
    }

    @Test
    public void pageEndWithoutLoadRecordsTheEnd() throws Exception {
        assertTrue(collector.startViewAccessEvent("page-2"));
        assertTrue(collector.endViewAccessEvent("page-2"));
        assertRecord(eventHead("appaccess") + "page-2||", TIME + "\\|\\|null", record("page-2||"));
    }

    @Test
    public void pageAccessRefusesEmptyNamesAndViewsNeverStarted() {
        // Load and end for a view never started return false, whereas an empty name is an argument
        // error and throws.
        assertFalse(collector.loadViewAccessEvent("never-started"));
        assertFalse(collector.endViewAccessEvent("never-started"));
        try {
            collector.startViewAccessEvent("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void businessEventIsRecordedAndSent() throws Exception {
        collector.recordBusinessEvent("order", "biz-1 paid");
        // Business records have their own layout: after the type come "15", "robolectric",
        // "android", "LogCollect", an empty field, the network type, the device id and another
        // empty field.
        String head = "appbizlog|15|robolectric|android|LogCollect||edge|" + collector.getDeviceID() + "||";
        // Then come a field left unchecked, the package name, the session id, the business type,
        // the time and the message, with no user id at the end.
        assertRecord(head, "[^|]*\\|" + Pattern.quote(app.getPackageName() + "|" + collector.getSessionId())
                + "\\|order\\|" + TIME + "\\|biz-1 paid", record("biz-1 paid"));
    }

    @Test
    public void ampersandsInEventAndBusinessDataArriveWhole() throws Exception {
        // LogCollector's store splits its list on "&" (see DeliveryTest), yet the test expects
        // records holding "&" to arrive whole.
        collector.recordEvent(EventType.APPEVENT, new EventClickProperty("amp-1", "a=1&b=2", "t", "l"));
        assertTrue(record("amp-1").contains("|amp-1|a=1&b=2|t|l|"));
        collector.recordBusinessEvent("amp", "amp-2 x=1&y=2");
        assertTrue(record("amp-2").endsWith("|amp-2 x=1&y=2"));
    }

    @Test
    public void crashIsStoredForTheNextSendAndTheEarlierHandlerStillRuns() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] seen = new Throwable[1];
        // A recording handler goes in first, so the handler that enableCrashReporting installs
        // finds it and must still pass the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen[0] = error);
        try {
            collector.enableCrashReporting().setCrashReportUserId("crash-user");
            Exception crash = new IllegalStateException("crash-1");
            // The installed handler is called directly instead of by throwing, so no thread dies.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
            Thread.sleep(300);
            // The crash is only stored: after 300 ms nothing has been posted, even though
            // real-time sending is on.
            assertFalse(TestServer.received("crash-1"));

            collector.sendDataImmediately();
            String record = record("apperrorlog|", "crash-1");
            // The record carries the user id, the exception class and its message as title and
            // reason, and the time. The stack trace follows, with line breaks and tabs written as
            // the two-character escapes \n and \t, then an empty field and "App Crash".
            assertTrue(record, record.matches("apperrorlog\\|15\\|robolectric\\|android\\|LogCollect\\|\\|edge\\|[^|]+"
                    + "\\|[^|]*\\|[^|]*\\|[^|]+\\|crash-user\\|java.lang.IllegalStateException\\|crash-1\\|" + TIME
                    + "\\|java.lang.IllegalStateException: crash-1\\\\n\\\\tat .*\\|\\|App Crash"));
        } finally {
            // The earlier handler is put back even when an assert fails, so later tests run with
            // the usual default handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
