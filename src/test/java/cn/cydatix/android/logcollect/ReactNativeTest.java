/*
 * Drives CollectLibModule as JavaScript would and checks the records that reach TestServer. These
 * cover clicks, shares, page access and business events. It also checks how the integer share
 * codes map to the ShareOp, ShareContentType and SharePlatform enums.
 */
package cn.cydatix.android.logcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.cydatix.android.logcollect.AndroidPageShare.ShareContentType;
import cn.cydatix.android.logcollect.AndroidPageShare.ShareOp;
import cn.cydatix.android.logcollect.AndroidPageShare.SharePlatform;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class ReactNativeTest extends CollectorTestBase {

    private CollectLibModule logManager;

    @Before
    public void createModuleAsTheAppsPackageListDoes() {
        List<NativeModule> modules = new CollectLibPackage().createNativeModules(new ReactApplicationContext(app));
        // The package must give exactly one module, named "LogManager", the name that JavaScript
        // calls it by.
        assertEquals(1, modules.size());
        assertEquals("LogManager", modules.get(0).getName());
        logManager = (CollectLibModule) modules.get(0);
    }

    @Test
    public void callsFromJavaScriptReachTheServerAsRecords() throws Exception {
        logManager.recordAppEvent("rn-click", "buy", "button", "cart");
        logManager.recordShareEvent("rn-share", 3, 2, 5, "s1");
        logManager.startViewAccessEvent("rn-view");
        logManager.loadViewAccessEvent("rn-view");
        logManager.endViewAccessEvent("rn-view");
        logManager.recordBusinessEvent("rn-biz", "paid");

        record("[appevent|", "|rn-click|buy|button|cart|");
        // Share codes 3, 2 and 5 come back as comment, video and twitter.
        record("[appshare|", "|rn-share|comment|video|twitter|s1|");
        // The load and end records are told apart by what follows the view name: a time in the
        // load record, an empty field in the end record.
        record("[appaccess|", "|rn-view|2");
        record("[appaccess|", "|rn-view||");
        record("[appbizlog|", "|rn-biz|");
    }

    @Test
    public void shareCodesMapInDeclarationOrderAndUnknownCodesFallBack() throws Exception {
        // Codes run from -1 up to the SharePlatform count, one past its last index, so both ends
        // fall outside every enum and take the fallback.
        for (int code = -1; code <= SharePlatform.values().length; code++) {
            logManager.recordShareEvent("code" + code + "_", code, code, code, "id");
        }
        for (int code = -1; code <= SharePlatform.values().length; code++) {
            // Codes in range map by declaration order; out-of-range codes give otherOpe, other and
            // self, so -1 is expected as "otherOpe|other|self".
            ShareOp op = code >= 0 && code < ShareOp.values().length ? ShareOp.values()[code] : ShareOp.otherOpe;
            ShareContentType type = code >= 0 && code < ShareContentType.values().length
                    ? ShareContentType.values()[code] : ShareContentType.other;
            SharePlatform platform = code >= 0 && code < SharePlatform.values().length
                    ? SharePlatform.values()[code] : SharePlatform.self;
            String record = record("|code" + code + "_|");
            assertTrue(record, record.contains("|code" + code + "_|" + op + "|" + type + "|" + platform + "|id|"));
        }
    }
}
