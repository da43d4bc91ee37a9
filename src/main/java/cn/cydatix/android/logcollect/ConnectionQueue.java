/*
 * Queues log records in the LocalStore and starts background sending of them. Each record method
 * first checks that the context, store and server URL are set. Most then store their record with
 * "&" replaced by LocalStore.ESCAPED_DELIMITER and, under the real-time policy, call tick unless
 * Wi-Fi-only sending is on and the device is not on Wi-Fi. appFinish and sendCrashReport only
 * store their record. tick hands the store to a ConnectionProcessor on a single-thread executor.
 */
package cn.cydatix.android.logcollect;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ConnectionQueue {
    private static String TAG = "ConnectionQueue";

    private Context context;
    private String serverURL;
    private LocalStore store;
    private DeviceId deviceId;
    private String apiKey;

    /**
     * Created lazily by ensureExecutor; because it is single-threaded, submitted processors run
     * one after another.
     */
    private ExecutorService executor;
    /**
     * Future of the most recently submitted processor; tick reads it to tell whether a run is
     * still going.
     */
    private Future<?> connectionProcessorFuture;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    Context getContext() {
        return context;
    }
    void setContext(Context context) {
        this.context = context;
    }

    String getServerURL() {
        return serverURL;
    }
    void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    LocalStore getLocalStore() {
        return store;
    }
    void setLocalStore(LocalStore localStore) {
        this.store = localStore;
    }

    DeviceId getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Throws before anything is stored, so a record method called before the setters have run
     * fails without writing to the store.
     */
    void checkInternalState() {
        if (context == null) {
            throw new IllegalStateException("context has not been set");
        }
        if (store == null) {
            throw new IllegalStateException("local store has not been set");
        }
        if (serverURL == null || !LogCollector.isValidURL(serverURL)) {
            throw new IllegalStateException("server URL is not valid");
        }
    }

    /**
     * 数据入库
     */
    void beginSession(boolean isOpenDefault) {
        checkInternalState();

        final String dataToSend = DeviceInfo.buildAppOpenEvent(context, isOpenDefault);
        // ConnectionProcessor turns ESCAPED_DELIMITER back into "&" before sending, so the escape
        // exists only in storage.
        store.addConnection(dataToSend.replace("&", LocalStore.ESCAPED_DELIMITER));

        // 实时发送策略则尝试发送数据
        if(LogCollector.sharedInstance().isRealTimeSend()) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "实时发送策略，将会话开始事件数据发送至服务器");
            }
            // When the Wi-Fi-only check blocks sending, the record simply waits in the store.
            if (LogCollector.sharedInstance().isWiFiOnlySend() && !DeviceInfo.getNetworkType(context).equals(StringUtil.NETWORK_TYPE_WIFI)) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.i(TAG, "实时策略，设置为只wifi发送数据，当前连接不是Wi-Fi，不发送数据");
                }
            } else {
                // tick会另起线程、发送数据
                tick();
            }
        } else {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "非实时策略，间隔发送数据");
            }
            // Only beginSession pauses here: under the interval policy the calling thread sleeps
            // one second after storing the open event, and an interrupt is printed and ignored.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 数据入库
     */
    void endSession() {
        checkInternalState();

        final String dataToSend = DeviceInfo.buildAppCloseEvent(context);
        store.addConnection(dataToSend.replace("&", LocalStore.ESCAPED_DELIMITER));

        // 实时发送策略则尝试发送数据
        if(LogCollector.sharedInstance().isRealTimeSend()) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "实时发送策略，将会话结束事件数据发送至服务器");
            }
            if (LogCollector.sharedInstance().isWiFiOnlySend() && !DeviceInfo.getNetworkType(context).equals(StringUtil.NETWORK_TYPE_WIFI)) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.i(TAG, "实时策略，设置为只wifi发送数据，当前连接不是Wi-Fi，不发送数据");
                }
            } else {
                // endSession follows the same send-or-wait steps as beginSession, but without the
                // one-second pause on the interval path.
                tick();
            }
        } else {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "非实时策略，间隔发送数据");
            }
        }

    }

    /**
     * 数据入库
     */
    void appFinish() {
        // Stores a close event like endSession but never calls tick, so this record goes out only
        // with a later tick.
        checkInternalState();

        final String dataToSend = DeviceInfo.buildAppCloseEvent(context);
        store.addConnection(dataToSend.replace("&", LocalStore.ESCAPED_DELIMITER));
    }

    /**
     * 自定义事件发送
     */
    void sendBusinessEvent(String title, String content) {
        checkInternalState();

        final String data = DeviceInfo.buildAppBusinessEvent(context, title, content);
        store.addConnection(data.replace("&", LocalStore.ESCAPED_DELIMITER));

        if(LogCollector.sharedInstance().isRealTimeSend()) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "实时发送策略，将业务日志数据发送至服务器");
            }
            if (LogCollector.sharedInstance().isWiFiOnlySend() && !DeviceInfo.getNetworkType(context).equals(StringUtil.NETWORK_TYPE_WIFI)) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.i(TAG, "实时策略，设置为只wifi发送数据，当前连接不是Wi-Fi，不发送数据");
                }
            } else {
                // tick会另起线程、发送数据
                tick();
            }
        } else {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "非实时策略，间隔发送数据");
            }
        }
    }

    void sendCrashReport(String userId, String crashError) {
        checkInternalState();

        final String data = DeviceInfo.buildCrashReport(context, userId, crashError);

        if (LogCollector.sharedInstance().isLoggingEnabled()) {
            Log.i("崩溃调试", "收集到的崩溃信息是：" + data);
        }

        // Crash reports are only stored; they are sent by whichever tick next drains the store.
        store.addConnection(data.replace("&", LocalStore.ESCAPED_DELIMITER));
    }

    void recordEvents(final String events) {
        checkInternalState();

        // The string is stored as passed, without the "&" replacement that the other record
        // methods apply.
        store.addConnection(events);

        // 实时发送策略则尝试发送数据
        if(LogCollector.sharedInstance().isRealTimeSend()) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "实时发送策略，将事件数据发送至服务器");
            }
            if (LogCollector.sharedInstance().isWiFiOnlySend() && !DeviceInfo.getNetworkType(context).equals(StringUtil.NETWORK_TYPE_WIFI)) {
                if (LogCollector.sharedInstance().isLoggingEnabled()) {
                    Log.i(TAG, "实时策略，设置为只wifi发送数据，当前连接不是Wi-Fi，不发送数据");
                }
            } else {
                // tick会另起线程、发送数据
                tick();
            }
        } else {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "非实时策略，间隔发送数据");
            }
        }
    }

    void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Returns early when the store is empty, so no executor or processor is created. It also
     * returns when the previous run's future is not yet done, so no second run is queued. Records
     * stored in the meantime are still picked up if that running processor has not yet found the
     * store empty, since it re-reads the store on each pass.
     */
    void tick() {
        if (store.isEmptyConnections()) {
            return;
        }

        // 判断上一次发送任务是否已结束
        if (connectionProcessorFuture == null || connectionProcessorFuture.isDone()) {
            ensureExecutor();

            // Because a fresh processor is built each time, its retry counter starts at 0 for
            // every run.
            final ConnectionProcessor proc = new ConnectionProcessor(serverURL, store);
            connectionProcessorFuture = executor.submit(proc);
        }
    }
}
