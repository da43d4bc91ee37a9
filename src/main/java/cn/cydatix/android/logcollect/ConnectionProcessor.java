/*
 * Sends stored log records to the server as HTTP POST bodies, running on ConnectionQueue's
 * executor thread. Each pass of run restores the record's "&" delimiters and lets buildToSendData
 * fill in the router IP for Wi-Fi app-open records. It then wraps the result in a one-element JSON
 * array and posts it through urlConnectionForEventData. A retry counter kept across passes slows
 * the loop with sleeps when many records in a row are rejected.
 */
package cn.cydatix.android.logcollect;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;

/**
 * Drains the LocalStore one record per POST, always taking element 0. A record is removed after
 * an HTTP 200, or after a 4xx reply that rejects it; anything else unsent stays for a later run.
 */
class ConnectionProcessor implements Runnable {
    /**
     * Incremented once per loop pass and once more per 4xx rejection, and reset to 0 on a 200.
     * Each run starts at 0 because ConnectionQueue.tick builds a new processor for every run.
     */
    private int retryTimes = 0; // 当前重试次数
    private int MAX_RETRY_TIMES = 10; // 超过后每次休眠30秒
    private int HIGH_MAX_RETRY_TIMES = 20; // 超过后休眠3分钟并将重试次数置零

    private final String serverURL;
    private final LocalStore store;

    private final static int CONNECT_TIMEOUT_IN_MILLISECONDS = 30 * 1000;

    private static String TAG = "ConnectionProcessor";

    ConnectionProcessor(final String serverURL, final LocalStore store) {
        this.serverURL = serverURL;
        this.store = store;
    }

    private URLConnection urlConnectionForEventData(final JSONArray eventData) throws IOException {
        if (LogCollector.sharedInstance().isLoggingEnabled()) {
            Log.d(TAG, "要发送的数据是： " + eventData);
        }

        final URL url = new URL(serverURL);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);
        conn.setReadTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);

        // Removing every double quote turns the array text ["abc"] into [abc], so the server
        // receives the bare record inside brackets. Content-Length is taken from these same bytes,
        // which use the platform default charset.
        final byte[] dataBytes = eventData.toString().replaceAll("\"","").getBytes();

        conn.setDoInput(true);// 允许输入流
        conn.setDoOutput(true);// 允许输出流
        conn.setRequestMethod("POST");// 使用POST方法
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Charset", "UTF-8");// 设置编码
        conn.setRequestProperty("Content-Length", String.valueOf(dataBytes.length));

        // Opening the output stream already starts the connection, so the later connect() in run
        // has no further effect.
        OutputStream os = conn.getOutputStream();
        os.write(dataBytes);
        os.close();

        return conn;
    }

    /**
     * Only app-open records change. When the device is on Wi-Fi now and field 7 (counting from 0)
     * of the record's "|"-separated fields also equals NETWORK_TYPE_WIFI, the WIFI_IP_SETTING
     * placeholder is replaced by the router IP; every other record comes back unchanged.
     */
    private String buildToSendData(String eventData) {

        String toSendData = null;

        if (eventData.startsWith("appopen")) {
            if (LogCollector.sharedInstance().getNetworkType().equals(StringUtil.NETWORK_TYPE_WIFI)) {
                String networkType = eventData.split("\\|")[7];
                if (networkType.equals(StringUtil.NETWORK_TYPE_WIFI)) {
                    String routerIP = DeviceInfo.getRouterIp();
                    toSendData = eventData.replace(StringUtil.WIFI_IP_SETTING, routerIP);
                    Log.i(TAG, "router ip是：" + routerIP);
                } else {
                    toSendData = eventData;
                }
            } else {
                toSendData = eventData;
            }
        } else {
            toSendData = eventData;
        }

        return toSendData;
    }

    public void run() {
        while (true) {
            // The store is re-read on every pass, so records added while this run is working are
            // sent in the same run.
            final String[] storedEvents = store.connections();
            if (storedEvents == null || storedEvents.length == 0) break;

            final String eventData = storedEvents[0];
            Log.i(TAG, "eventData是：" + eventData);
            // ConnectionQueue stores "&" as ESCAPED_DELIMITER; this turns it back before sending.
            final String toSendData = buildToSendData(eventData).replace(LocalStore.ESCAPED_DELIMITER, "&");

            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(toSendData);


            // Compares the value before the increment. With only rejections, six 4xx drops leave
            // the count at 12, so the next pass sleeps 30 seconds. After ten drops it is 20; the
            // increment makes it 21, so that pass sleeps 30 seconds plus 3 minutes and then resets
            // to 0.
            if (retryTimes++ > MAX_RETRY_TIMES) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.i(TAG, "重试次数超过 MAX_RETRY_TIMES,休眠30秒");
                }

                try {
                    Thread.sleep(30 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(retryTimes>HIGH_MAX_RETRY_TIMES)
                {
                    if (LogCollector.sharedInstance().isLoggingEnabled()) {
                        Log.i(TAG, "重试次数超过 HIGH_MAX_RETRY_TIMES,休眠3分钟");
                    }

                    try {
                        Thread.sleep(3 * 60 * 1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    retryTimes = 0;
                }


            }

            URLConnection conn = null;

            try {
                conn = urlConnectionForEventData(jsonArray);
                boolean success = false; // was the submission successful?
                conn.connect();

                final int responseCode;
                if (conn instanceof HttpURLConnection) {
                    final HttpURLConnection httpConn = (HttpURLConnection) conn;
                    responseCode = httpConn.getResponseCode();
                    success = responseCode == HttpURLConnection.HTTP_OK;
                    if (!success && LogCollector.sharedInstance().isLoggingEnabled()) {
                        Log.w("LogCollector", "HTTP error response code was " + responseCode + " from submitting event data: " + eventData);
                    }
                } else {
                    // if not an HTTP connection, assume failure
                    responseCode = 0; // dummy
                }

                if (success) {
                    if (LogCollector.sharedInstance().isLoggingEnabled()) {
                        Logger.i("调试","成功发送数据到服务器：" + toSendData);
                    }
                    // Removal is by value, using the same string read at the top of this pass.
                    store.removeConnection(storedEvents[0]);
                    retryTimes = 0;//重试次数置零
                } else {
                    // A 4xx reply means the server rejects the record: it is dropped and the run
                    // goes on with the next one, subject to the backoff above. Any other failure
                    // ends the run and leaves the record for the next tick.
                    if (responseCode >= 400 && responseCode < 500) {
                        if (LogCollector.sharedInstance().isLoggingEnabled()) {
                            Log.d("LogCollector", "fail " + responseCode + " ->" + eventData);
                        }
                        store.removeConnection(storedEvents[0]);
                        retryTimes++;
                        continue; // 客户端错误，丢弃该条，继续下一条
                    }
                    // A failure that is not 4xx, such as a 5xx reply, keeps the record and ends
                    // the run; the next tick starts over from that record.
                    return; // give up & try later
                }

            }
            catch (Exception e) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.w("LogCollector", "Got exception while trying to submit data: " + eventData, e);
                }
                retryTimes++;
                return; // give up & try later
            } finally {
                // Runs on every exit from the try, including the continue and both returns, so
                // each connection is released.
                if (conn != null && conn instanceof HttpURLConnection) {
                    ((HttpURLConnection)conn).disconnect();
                }
            }

        } // next event data item
    }

}
