/*
 * Hands React Native a single native module, a CollectLibModule built on the context it is given,
 * and no view managers, so JavaScript gets the collector calls and no UI components.
 */
package cn.cydatix.android.logcollect;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listed among the React Native app's packages, it registers CollectLibModule ("LogManager").
 */
public class CollectLibPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new list and a new module are made on every call, so each React context gets its own
    // module.
    List<NativeModule> modules = new ArrayList<NativeModule>();
    modules.add(new CollectLibModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
