/*
 * Gathers device, network and app facts from Android system services and joins them into
 * pipe-separated log records. Each small getter reads one value and falls back to an empty string
 * or another default when a service is missing or throws, so the record builders can append
 * results without checks. The four build methods call these getters again on every build and read
 * times and the user id from the LogCollector singleton, so a record reflects whatever
 * LogCollector holds at that moment. getSessionId ties a session to the device id and the app open
 * time. getRouterIp and the MAC helpers do blocking network or file work and are not used by the
 * builders.
 */
package cn.cydatix.android.logcollect;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备信息
 *
 */
class DeviceInfo {

    /**
     * Fixed value; Event's constructor writes the same literal, so both record styles agree on the
     * OS field.
     */
    public static String getOS() {
        return "android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDevice() {
        return Build.MODEL;
    }

    /**
     * Width then height of the default display in pixels, e.g. "1080x1920"; any failure, including
     * a missing window service, leaves "" and is logged only when LogCollector logging is on.
     */
    public static String getResolution(Context context) {
        String resolution = "";
        try {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();

            display.getMetrics(metrics);

            resolution = metrics.widthPixels + "x" + metrics.heightPixels;

        } catch (Throwable ex) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i("LogCollector", "设备屏幕分辨率获取失败");
            }
        }

        return resolution;
    }

    /**
     * Empty when there is no telephony service or the operator name is null or empty; the null
     * case is turned into "" so callers never append the text "null".
     */
    public static String getCarrier(Context context) {
        String carrier = "";
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            carrier = manager.getNetworkOperatorName();
        }

        if (carrier == null || carrier.length() == 0) {
            carrier = "";
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i("LogCollector", "运营商获取失败");
            }
        }

        return carrier;
    }

    /**
     * Prefers the telephony device id, and any exception from that lookup is swallowed; a null or
     * empty id falls back to the OpenUDID value, so the same device can report ids from two
     * different sources.
     */
    public static String getDeviceUDID(Context context) {
        String udid = "";

        try {
            final TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            udid = tm.getDeviceId();
        } catch (Exception e) {
        }
        if (udid == null || udid.length() == 0) {
            udid = getOpenUDID();
        }
        return udid;
    }

    private static String getOpenUDID() {
        return OpenUDIDAdapter.getOpenUDID();
    }

    /**
     * Sends a GET to LogCollector.ROUTER_IP_URL and returns the text between the first "[" and the
     * next "]" in the body; a non-200 status or any exception gives "", and the connection is
     * disconnected in every case.
     */
    static String getRouterIp() {
        String ip = "";
        HttpURLConnection connection = null;
        try {
            String address = LogCollector.ROUTER_IP_URL;
            URL url = new URL(address);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setRequestMethod("GET");
            // Connect and read timeouts are 60 seconds each. This blocks the calling thread, so the
            // method must not run on the main thread.
            connection.setConnectTimeout(1000 * 60);
            connection.setReadTimeout(1000 * 60);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, "utf-8"));
                StringBuilder response = new StringBuilder();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line + "\n");
                }
                in.close();
                Log.i("调试", "收到的信息是：" + response);

                // For a body "a[b]c" plus the appended newline, start is 1, end is 3 and
                // substring(2, 3) gives "b"; if neither bracket is present, substring throws and
                // the catch leaves "".
                int start = response.indexOf("[");
                int end = response.indexOf("]", start + 1);

                ip = response.substring(start + 1, end);

                return ip;
            } else {
                Log.e("提示", "网络连接异常，无法获取IP地址！");
            }
        } catch (Exception e) {
            Log.e("提示", "获取IP地址时出现异常，异常信息是：" + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ip;
    }

    /**
     * Only a connected active network yields a value: on mobile it is the first non-loopback IPv4
     * address across all interfaces in enumeration order, on Wi-Fi it is the fixed
     * StringUtil.WIFI_IP_SETTING text rather than a looked-up address, and any other type, no IPv4
     * match or a SocketException gives "".
     */
    public static String getIPAddress(Context context) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {// 当前使用2G/3G/4G网络
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf
                                .getInetAddresses(); enumIpAddr
                                .hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()
                                    && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) { // 当前使用无线网络
                return StringUtil.WIFI_IP_SETTING;
            }
        }
        return "";
    }

    private static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }

    /**
     * When Wi-Fi reports the placeholder held in marshmallowMacAddress, the address is looked up
     * on the wlan0 interface and then in the sysfs file; if the file read throws, the placeholder
     * itself is returned.
     */
    public static String getAddressMAC(Context context) {
        String marshmallowMacAddress = "02:00:00:00:00:00";
        WifiManager wifiMan = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        if (wifiInf != null
                && marshmallowMacAddress.equals(wifiInf.getMacAddress())) {
            String result = "";
            try {
                result = getAddressMacByInterface();
                // null means no wlan0 interface or an error inside the lookup; an empty string,
                // from wlan0 without a hardware address, counts as a result and is returned as is.
                if (result != null) {
                    return result;
                } else {
                    result = getAddressMacByFile(wifiMan);
                    return result;
                }
            } catch (IOException e) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.e("MobileAccess", "Error when getting Address MAC");
                }
            } catch (Exception e) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.e("MobileAccess", "Error when getting Address MAC");
                }
            }
            return marshmallowMacAddress;
        } else if (wifiInf != null && wifiInf.getMacAddress() != null) {
            return wifiInf.getMacAddress();
        } else {
            return "";
        }
    }


    /**
     * Scans for the interface named wlan0, case ignored, and formats its hardware address as
     * upper-case hex pairs joined by ":", e.g. bytes 0A 1B give "0A:1B"; %02X prints a negative
     * byte as its unsigned value, so -1 gives "FF".
     */
    private static String getAddressMacByInterface() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    macAddress.append(String.format("%02X:", b));
                }

                // Drops the trailing ":" left by the loop; an empty byte array skips this and
                // returns "".
                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception e) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.e("MobileAccess", "Error when getting Address MAC");
            }
        }
        // Reached when no interface is named wlan0 or the enumeration threw, which getAddressMAC
        // takes as the signal to read the file instead.
        return null;
    }

    /**
     * Wi-Fi is switched on so the address file is readable, then reset, also when the read fails.
     * It is left on only if the earlier state was exactly WIFI_STATE_ENABLED, so an ENABLING state
     * ends up off.
     */
    private static String getAddressMacByFile(WifiManager wifiMan)
            throws Exception {
        String ret;
        String fileAddressMac = "/sys/class/net/wlan0/address";
        int wifiState = wifiMan.getWifiState();

        wifiMan.setWifiEnabled(true);
        try {
            File fl = new File(fileAddressMac);
            FileInputStream fin = new FileInputStream(fl);
            // The file content is returned unparsed, including any line break it ends with.
            ret = crunchifyGetStringFromStream(fin);
            fin.close();
        } finally {
            boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifiState;
            wifiMan.setWifiEnabled(enabled);
        }
        return ret;
    }

    /**
     * Reads the whole stream as UTF-8 in 2048-char chunks and closes it even when a read throws; a
     * null stream returns the literal "No Contents" instead of throwing.
     */
    private static String crunchifyGetStringFromStream(InputStream crunchifyStream) throws IOException {
        if (crunchifyStream != null) {
            Writer crunchifyWriter = new StringWriter();

            char[] crunchifyBuffer = new char[2048];
            try {
                Reader crunchifyReader = new BufferedReader(
                        new InputStreamReader(crunchifyStream, "UTF-8"));
                int counter;
                while ((counter = crunchifyReader.read(crunchifyBuffer)) != -1) {
                    crunchifyWriter.write(crunchifyBuffer, 0, counter);
                }
            } finally {
                crunchifyStream.close();
            }
            return crunchifyWriter.toString();
        } else {
            return "No Contents";
        }

    }

    /**
     * Reads the LogCollector.CHANNEL entry from the application's manifest meta-data; with no
     * meta-data block metaData is null, the resulting exception is caught and "" returned, while a
     * block without that key gives null from Bundle.getString.
     */
    public static String getChannel(Context context) {
        String msg = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            msg = appInfo.metaData.getString(LogCollector.CHANNEL);
        } catch (Exception e) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i("LogCollector", "App发布渠道获取失败");
            }
        }
        return msg;
    }

    /**
     * Maps the active network to a StringUtil label: Wi-Fi, or on mobile one of six listed
     * subtypes; other mobile subtypes such as UMTS, other network types and no active network all
     * give "".
     */
    public static String getNetworkType(Context context) {
        String type = "";
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMan.getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    type = StringUtil.NETWORK_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            type = StringUtil.NETWORK_TYPE_GPRS;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            type = StringUtil.NETWORK_TYPE_EDGE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            type = StringUtil.NETWORK_TYPE_CDMA;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            type = StringUtil.NETWORK_TYPE_LTE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            type = StringUtil.NETWORK_TYPE_TD_SCDMA;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            type = StringUtil.NETWORK_TYPE_UNKNOWN;
                            break;
                    }
                    break;
            }
        }
        return type;
    }

    /**
     * Language and country of the default locale joined by "_", e.g. "zh_CN"; a locale without a
     * country leaves a trailing "_", e.g. "en_".
     */
    public static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * LogCollector.DEFAULT_APP_VERSION ("1.0") survives only when the package lookup fails. A
     * missing versionName is returned as null.
     */
    public static String getAppVersion(Context context) {
        String result = LogCollector.DEFAULT_APP_VERSION;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(),
                    0);
            result = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i("LogCollector", "APP版本信息获取失败");
            }
        }
        return result;
    }

    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // loadLabel also covers a literal label, whose labelRes is 0.
            appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Finds this process among the running app processes by pid and returns its process name,
     * which differs from the package name for a process declared with its own name; "" when no
     * entry matches.
     */
    public static String getPackageName(Context context) {
        String packageName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = manager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid) {
                packageName = info.processName;
                break;
            }
        }
        return packageName;
    }


    /**
     * MD5 of the device UDID followed by the app open time, so every record built within the same
     * open period shares one id and a new open time starts a new one; the UDID is looked up again
     * on each call.
     */
    public static String getSessionId(Context context) {
        String deviceId = getDeviceUDID(context);
        String openTime = LogCollector.sharedInstance().getAppOpenTime();
        String toMD5 = deviceId + openTime;
        return StringUtil.md5(toMD5);
    }

    /**
     * Gives 16 pipe-separated fields when no value contains "|": type word, session id, OS, app
     * name, UDID, model, OS version, network type, carrier, IP, channel, app version, "default" or
     * "background", open time, an empty field and the user id. Values are appended unescaped, so a
     * "|" inside one shifts every later field.
     */
    public static String buildAppOpenEvent(Context context, boolean isOpenDefault) {
        StringBuilder sbuilder = new StringBuilder("appopen");
        sbuilder.append("|").append(getSessionId(context));
        sbuilder.append("|").append(DeviceInfo.getOS());
        sbuilder.append("|").append(DeviceInfo.getAppName(context));
        sbuilder.append("|").append(DeviceInfo.getDeviceUDID(context));
        sbuilder.append("|").append(DeviceInfo.getDevice());
        sbuilder.append("|").append(DeviceInfo.getOSVersion());
        sbuilder.append("|").append(DeviceInfo.getNetworkType(context));
        sbuilder.append("|").append(DeviceInfo.getCarrier(context));
        sbuilder.append("|").append(DeviceInfo.getIPAddress(context));
        sbuilder.append("|").append(DeviceInfo.getChannel(context));
        sbuilder.append("|").append(DeviceInfo.getAppVersion(context));
        if (isOpenDefault) {
            sbuilder.append("|").append("default");
        } else {
            sbuilder.append("|").append("background");
        }
        sbuilder.append("|").append(LogCollector.sharedInstance().getAppOpenTime());
        // The doubled separator leaves an empty field 15 so the user id lands in field 16, the
        // same slot as in the close record.
        sbuilder.append("|").append("|").append(LogCollector.sharedInstance().getCrashReportUserId());
        return sbuilder.toString();
    }

    /**
     * Same 16-field layout as the open record, but the mode field and field 14 are empty and the
     * close time sits in field 15, one slot later than the open time.
     */
    public static String buildAppCloseEvent(Context context) {
        StringBuilder sbuilder = new StringBuilder("appclose");
        sbuilder.append("|").append(getSessionId(context));
        sbuilder.append("|").append(DeviceInfo.getOS());
        sbuilder.append("|").append(DeviceInfo.getAppName(context));
        sbuilder.append("|").append(DeviceInfo.getDeviceUDID(context));
        sbuilder.append("|").append(DeviceInfo.getDevice());
        sbuilder.append("|").append(DeviceInfo.getOSVersion());
        sbuilder.append("|").append(DeviceInfo.getNetworkType(context));
        sbuilder.append("|").append(DeviceInfo.getCarrier(context));
        sbuilder.append("|").append(DeviceInfo.getIPAddress(context));
        sbuilder.append("|").append(DeviceInfo.getChannel(context));
        sbuilder.append("|").append(DeviceInfo.getAppVersion(context));
        sbuilder.append("|").append("").append("|").append("");
        sbuilder.append("|").append(LogCollector.sharedInstance().getAppCloseTime());
        sbuilder.append("|").append(LogCollector.sharedInstance().getCrashReportUserId());
        return sbuilder.toString();
    }

    /**
     * Uses a different order from the open and close records, starting with OS version, and adds
     * the process name from getPackageName; title and content go in unescaped with the current
     * time between them, giving 15 fields.
     */
    public static String buildAppBusinessEvent(Context context, String title, String content) {
        StringBuilder sbuilder = new StringBuilder("appbizlog");
        sbuilder.append("|").append(DeviceInfo.getOSVersion());
        sbuilder.append("|").append(DeviceInfo.getDevice());
        sbuilder.append("|").append(DeviceInfo.getOS());
        sbuilder.append("|").append(DeviceInfo.getAppName(context));
        sbuilder.append("|").append(DeviceInfo.getCarrier(context));
        sbuilder.append("|").append(DeviceInfo.getNetworkType(context));
        sbuilder.append("|").append(DeviceInfo.getDeviceUDID(context));
        sbuilder.append("|").append(DeviceInfo.getChannel(context));
        sbuilder.append("|").append(DeviceInfo.getAppVersion(context));
        sbuilder.append("|").append(DeviceInfo.getPackageName(context));
        sbuilder.append("|").append(DeviceInfo.getSessionId(context));
        sbuilder.append("|").append(title);
        sbuilder.append("|").append(LogCollector.sharedInstance().getCurrentTime());
        sbuilder.append("|").append(content);
        return sbuilder.toString();
    }

    /**
     * Builds 18 fields; the error text appears both split into title and reason and in full, and
     * the full trace keeps its line breaks, so one record can span several lines.
     */
    public static String buildCrashReport(Context context, String userId, String error) {
        StringBuilder sbuilder = new StringBuilder("apperrorlog");
        sbuilder.append("|").append(DeviceInfo.getOSVersion());
        sbuilder.append("|").append(DeviceInfo.getDevice());
        sbuilder.append("|").append(DeviceInfo.getOS());
        sbuilder.append("|").append(DeviceInfo.getAppName(context));
        sbuilder.append("|").append(DeviceInfo.getCarrier(context));
        sbuilder.append("|").append(DeviceInfo.getNetworkType(context));
        sbuilder.append("|").append(DeviceInfo.getDeviceUDID(context));
        sbuilder.append("|").append(DeviceInfo.getChannel(context));
        sbuilder.append("|").append(DeviceInfo.getAppVersion(context));
        sbuilder.append("|").append(DeviceInfo.getPackageName(context));
        sbuilder.append("|").append(userId);
        String[] titleAndReason = getCrashTitleAndReason(error);
        sbuilder.append("|").append(titleAndReason[0]);
        sbuilder.append("|").append(titleAndReason[1]);
        sbuilder.append("|").append(LogCollector.sharedInstance().getCurrentTime());
        sbuilder.append("|").append(error);
        sbuilder.append("|").append("");
        sbuilder.append("|").append("App Crash");
        return sbuilder.toString();
    }

    /**
     * Takes the first line after the last "Caused by:", or the first line of the whole text when
     * there is none, and splits it on ":". For "E: a\nCaused by: java.io.IOException: disk full\n"
     * the title is "java.io.IOException" and the reason "disk full"; only text up to the next ":"
     * becomes the reason, so "X: a: b" yields "a".
     */
    private static String[] getCrashTitleAndReason(String error) {
        String[] splited = error.split("Caused by:");
        String titleReason = splited[splited.length - 1].split("\n")[0];
        String[] parts = titleReason.split(":");
        String title = parts[0].trim();
        // an exception without a message has no ":" in its first line
        String reason = parts.length > 1 ? parts[1].trim() : "";
        return new String[]{title, reason};
    }

    /**
     * Takes alternating keys and values and puts only pairs whose value is non-empty, so ("a",
     * "1", "b", "") adds just a; an empty or odd-length argument list adds nothing, and a
     * JSONException from put is dropped, keeping the pairs already added.
     */
    public static void fillJSONIfValuesNotEmpty(JSONObject json, String... objects) {
        try {
            if (objects.length > 0 && objects.length % 2 == 0) {
                for (int i = 0; i < objects.length; i += 2) {
                    String key = objects[i];
                    String value = objects[i + 1];
                    if (value != null && 0 < value.length()) {
                        json.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {

        }
    }
}
