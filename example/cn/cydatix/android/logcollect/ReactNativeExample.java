// Example: the React Native app's part, run under Robolectric (the Android host here) against the collection
// server stand-in: mvn -q test -Dtest=ReactNativeExample -Dcollector.url=http://127.0.0.1:8080/
package cn.cydatix.android.logcollect;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReactNativeExample.ExampleApplication.class)
public class ReactNativeExample {

    /** The app's Application: init with the collection server's address, and crash reporting on. */
    public static class ExampleApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            String serverURL = System.getProperty("collector.url");
            // The router IP lookup page is served by the same stand-in.
            LogCollector.ROUTER_IP_URL = serverURL;
            LogCollector.sharedInstance().init(this, serverURL, 30).enableCrashReporting();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollectLibModule logManager = null;
        // As the app's package list does: the package creates the native modules.
        for (NativeModule module : new CollectLibPackage().createNativeModules(new ReactApplicationContext(app))) {
            if ("LogManager".equals(module.getName())) {
                logManager = (CollectLibModule) module;
            }
        }

        LogCollector collector = LogCollector.sharedInstance();
        collector.onStart();
        // Each call as JavaScript makes it through NativeModules.LogManager.
        logManager.recordAppEvent("1001", "addToCart", "button", "productPage");
        logManager.recordShareEvent("Spring sale", 1, 3, 2, "share-42");
        logManager.startViewAccessEvent("ProductPage");
        logManager.loadViewAccessEvent("ProductPage");
        logManager.endViewAccessEvent("ProductPage");
        logManager.recordBusinessEvent("order", "orderId=9001 paid");
        collector.onStop();

        // One more session while Wi-Fi is the active network: its appopen record carries the router IP.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        collector.onStart();
        collector.onStop();

        // Wait until every record has left the local store.
        for (int i = 0; i < 60 && !app.getSharedPreferences("LOGCOLLECTOR_STORE", Context.MODE_PRIVATE)
                .getString("CONNECTIONS", "").isEmpty(); i++) {
            Thread.sleep(500);
            collector.sendDataImmediately();
        }
    }
}
