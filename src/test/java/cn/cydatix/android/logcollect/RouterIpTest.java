/*
 * Checks the router IP lookup. On Wi-Fi, getRouterIp reads the address from the lookup page, which
 * the base class points at TestServer. An appopen record sent on Wi-Fi carries that address, and a
 * page that cannot be reached gives empty text.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import org.junit.Test;

public class RouterIpTest extends CollectorTestBase {

    @Test
    public void appOpenSentOnWifiCarriesTheRouterIp() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("127.0.0.1", collector.getRouterIp());
        collector.setCrashReportUserId("wifi-user");
        collector.onStart();
        collector.onStop();
        // Split on "|", field 7 of the appopen record is the network type and field 9 the address
        // that took the placeholder's place.
        String[] fields = record("[appopen|", "|wifi-user]").split("\\|");
        assertEquals("wifi", fields[7]);
        assertEquals("127.0.0.1", fields[9]);
    }

    @Test
    public void aFailedLookupGivesEmptyText() throws Exception {
        LogCollector.ROUTER_IP_URL = "http://127.0.0.1:" + closedPort() + "/ip";
        assertEquals("", collector.getRouterIp());
    }
}
