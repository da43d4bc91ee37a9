/*
 * Checks what DeviceInfo and the collector read from Robolectric's system services. These are the
 * network type and subtype names, carrier, channel metadata, OS version, brand, app version and
 * name, MAC address, and the Wi-Fi location placeholder. It also checks how a crash report picks
 * its title and reason from a stack trace.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Shadows;

public class DeviceInfoTest extends CollectorTestBase {

    @Test
    public void deviceAndAppInfoComeFromTheSystem() throws Exception {
        // The package info is changed in place, so the collector's later reads see version "2.3"
        // and the "channel" metadata value.
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.3";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("channel", "store-a");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi.getConnectionInfo()).setMacAddress("0A:1B:2C:3D:4E:5F");

        // Until setNetwork is called, the active network is Robolectric's mobile one with an EDGE
        // subtype, and the carrier comes back empty.
        assertEquals("edge", collector.getNetworkType());
        assertEquals("", collector.getCarrier());
        assertEquals("store-a", collector.getChannel());
        assertEquals("15", collector.getOSVersion());
        assertEquals("robolectric", collector.getPhoneBrand());
        assertEquals("2.3", collector.getAppVersion());
        assertEquals("LogCollect", collector.getAppName());
        assertEquals("0A:1B:2C:3D:4E:5F", collector.getMacAddress());
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", collector.getNetworkType());
        // On Wi-Fi the location is the placeholder rather than an address; RouterIpTest shows the
        // address that the sent record ends up with.
        assertEquals(StringUtil.WIFI_IP_SETTING, collector.getUserLocInfo());
    }

    @Test
    public void aLiteralLabelIsTheAppName() {
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // With labelRes 0 there is no string resource to look up, so getAppName returns the
        // literal nonLocalizedLabel.
        info.applicationInfo.labelRes = 0;
        info.applicationInfo.nonLocalizedLabel = "Literal Label";
        assertEquals("Literal Label", collector.getAppName());
    }

    @Test
    public void macLookupPutsWifiBackOffWhenTheAddressFileCannotBeRead() {
        // This machine has no wlan0, so the lookup falls through to the address file and fails.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Shadows.shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
        collector.getMacAddress();
        // The test expects the lookup to leave Wi-Fi switched off, as it found it, even though no
        // address could be read.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void mobileSubtypesMapToTheirNames() {
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_UNKNOWN,
                TelephonyManager.NETWORK_TYPE_HSPA};
        // HSPA has no name of its own and maps to the empty text, while NETWORK_TYPE_UNKNOWN maps
        // to "unknown".
        String[] names = {"gprs", "edge", "cdma", "lte", "td_scdma", "unknown", ""};
        for (int i = 0; i < subtypes.length; i++) {
            setNetwork(ConnectivityManager.TYPE_MOBILE, subtypes[i]);
            assertEquals(names[i], DeviceInfo.getNetworkType(app));
        }
    }

    @Test
    public void crashTitleAndReasonComeFromTheLastCausedBy() {
        String report = DeviceInfo.buildCrashReport(app, "u",
                "java.lang.RuntimeException: outer\n\tat a.B.c(B.java:1)\nCaused by: java.lang.IllegalStateException: mid\n"
                        + "Caused by: java.io.IOException: disk full: sda\n\tat d.E.f(E.java:2)");
        // The title and reason come from the last "Caused by" line, split at the first ": ". So
        // "java.io.IOException: disk full: sda" gives title java.io.IOException and reason "disk
        // full", and the text after the second colon is dropped.
        assertTrue(report, report.contains("|u|java.io.IOException|disk full|"));
        String noMessage = DeviceInfo.buildCrashReport(app, "u", "java.lang.NullPointerException\n\tat a.B.c(B.java:1)");
        // With no "Caused by" line and no message, the first line is the title and the reason
        // field stays empty.
        assertTrue(noMessage, noMessage.contains("|u|java.lang.NullPointerException||"));
    }
}
