/*
 * Supplies the device identifier. The constructor takes a value saved in LocalStore under
 * PREFERENCE_KEY_ID_ID, if one exists. Otherwise getId asks OpenUDIDAdapter on its first call and
 * keeps the answer in this object.
 */
package cn.cydatix.android.logcollect;

import android.content.Context;
import android.util.Log;

class DeviceId {
    private final static String TAG = "DeviceId";

    private final static String PREFERENCE_KEY_ID_ID = "cn.cydatix.android.api.DeviceId.id";

    private String id;

    public DeviceId(LocalStore store) {
        retrieveId(store);
    }

    private void retrieveId(LocalStore store) {
        String storedId = store.getPreferenceDeviceId(PREFERENCE_KEY_ID_ID);
        if (storedId != null) {
            id = storedId;
        }
    }

    /**
     * 初始化OpenUDID；raiseExceptions为true时，OpenUDID不可用将抛出异常
     */
    public void init(Context context, boolean raiseExceptions) {
        if (OpenUDIDAdapter.isOpenUDIDAvailable()) {
            if (LogCollector.sharedInstance().isLoggingEnabled()) {
                Log.i(TAG, "Using OpenUDID");
            }
            if (!OpenUDIDAdapter.isInitialized()) {
                OpenUDIDAdapter.sync(context);
            }
        }
        else {
            // With raiseExceptions false, a missing library is ignored here.
            if (raiseExceptions) {
                throw new IllegalStateException("OpenUDID is not available, please make sure that you have it in your classpath");
            }
        }
    }

    public String getId() {
        // A stored or set id is never replaced by this lookup; only a null id triggers it, and if
        // the lookup returns null the next call asks again.
        if(id == null) {
            id = OpenUDIDAdapter.getOpenUDID();
        }
        return id;
    }
    /**
     * Overrides any stored or looked-up id in memory; nothing shown writes it back to the store.
     */
    protected void setId(String id) {
        if (LogCollector.sharedInstance().isLoggingEnabled()) {
            Log.w(TAG, "Device ID is " + id);
        }

        this.id = id;
    }

}
