/*
 * Serves as the base class of the collector tests and gives them shared helpers. setNetwork fakes
 * the active network, and closedPort gives an address where nothing is listening. eventHead builds
 * the expected start of an event record, and record waits for a posted body and strips its
 * brackets. Every test starts from a fresh init on TestServer and ends with the collector's
 * switches and the server's queued replies put back.
 */
package cn.cydatix.android.logcollect;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Inits LogCollector as an app does, against TestServer, and puts every static flag back after
 * each test; the router IP lookup page is TestServer too. The timer interval is long so that no earlier test's timer sends during a later one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CollectorTestBase {

    /**
     * Regex for the "yyyy-MM-dd HH:mm:ss"-shaped time that records carry, used inside larger
     * record patterns.
     */
    static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    Application app;
    LogCollector collector;

    @Before
    public void initCollector() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // sharedInstance gives one collector for the whole run, so this init is repeated before
        // every test with the same URL, which InitTest shows is accepted.
        collector = LogCollector.sharedInstance().init(app, TestServer.url(), 3600);
        // No test may reach the outside lookup page.
        LogCollector.ROUTER_IP_URL = TestServer.url();
    }

    @After
    public void restoreDefaults() {
        collector.setDoCollectData(true);
        collector.setDoCollectAppOpen(true);
        collector.setDoCollectAppClose(true);
        collector.setDoCollectAppEventClick(true);
        collector.setDoCollectAppAccess(true);
        collector.setDoCollectAppShare(true);
        collector.setDoCollectAppError(true);
        collector.setDoCollectAppBusiness(true);
        // These are the defaults the tests assume: real-time sending on, Wi-Fi-only sending off, a
        // local size limit of 10, and no user id.
        collector.setRealTimeSend(true);
        collector.setWifiOnlySend(false);
        collector.setLocalDataMaxSize(10);
        collector.setLoggingEnabled(false);
        collector.setCrashReportUserId(null);
        // Queued replies are cleared so that a reply one test did not use up cannot answer a post
        // in the next test.
        TestServer.replies.clear();
    }

    void setNetwork(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // type is a ConnectivityManager.TYPE_* value and subtype a TelephonyManager network type,
        // which the collector maps to a name such as "lte".
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    static int closedPort() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes at once, so nothing
        // is listening there and a connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** "type|seid|android|appName|udid|", the head of every event record. */
    String eventHead(String type) {
        // eventHead("appevent") gives "appevent|" followed by the session id,
        // "|android|LogCollect|", the device id and a final "|".
        return type + "|" + collector.getSessionId() + "|android|LogCollect|" + collector.getDeviceID() + "|";
    }

    /** The record between "[" and "]" of the body that contains every one of texts. */
    static String record(String... texts) throws InterruptedException {
        String body = TestServer.await(texts);
        // Each record is posted alone inside brackets, so dropping the first and last character
        // leaves the record: "[cp|sent]" gives "cp|sent".
        return body.substring(1, body.length() - 1);
    }
}
