/*
 * Exposes the log collector to React Native JavaScript. Each @ReactMethod either builds an event
 * property or forwards its arguments to the LogCollector singleton, so JS calls feed the same
 * shared collector the native side uses. The only real logic here turns the share event's integer
 * codes into AndroidPageShare enums.
 */
package cn.cydatix.android.logcollect;

import android.content.Context;

import cn.cydatix.android.logcollect.AndroidPageShare.ShareContentType;
import cn.cydatix.android.logcollect.AndroidPageShare.ShareOp;
import cn.cydatix.android.logcollect.AndroidPageShare.SharePlatform;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CollectLibModule extends ReactContextBaseJavaModule {

  private Context mContext;

  public CollectLibModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mContext = reactContext;
  }

  @Override
  public String getName() {
    // React Native exposes the module to JavaScript under this name, so JS code reaches these
    // methods as LogManager, not as CollectLibModule.
    return "LogManager";
  }

  @ReactMethod
  public void recordAppEvent(String eventId, String eventName, String eventType, String eventLabel) {
    EventClickProperty clickProperty = new EventClickProperty(eventId, eventName, eventType, eventLabel);
    LogCollector.sharedInstance().recordEvent(EventType.APPEVENT, clickProperty);
  }

  @ReactMethod
  public void recordShareEvent(String shareTitle, int shareOperate, int shareContentType, int sharePlatform, String shareId) {
    // 分享操作
    ShareOp op;

    // Codes 0 to 4 map in the enum's declared order; any other value, such as -1 or 7, falls to
    // otherOpe, the same result as 4.
    switch (shareOperate) {
      case 0:
        op = ShareOp.like;
        break;

      case 1:
        op = ShareOp.sendToFriend;
        break;

      case 2:
        op = ShareOp.sendToPublic;
        break;

      case 3:
        op = ShareOp.comment;
        break;

      case 4:
        op = ShareOp.otherOpe;
        break;

      default:
        op = ShareOp.otherOpe;
        break;
    }

    // 分享内容类型
    ShareContentType type;

    // Content type follows the same scheme: 0 image, 1 text, 2 video, 3 link, and 4 or any unknown
    // code gives other.
    switch (shareContentType) {
      case 0:
        type = ShareContentType.image;
        break;

      case 1:
        type = ShareContentType.text;
        break;

      case 2:
        type = ShareContentType.video;
        break;

      case 3:
        type = ShareContentType.link;
        break;

      case 4:
        type = ShareContentType.other;
        break;

      default:
        type = ShareContentType.other;
        break;
    }

    // 分享平台
    SharePlatform sharePlat;
    // Platform codes 0 to 12 follow SharePlatform's declared order; an unknown code such as 13
    // becomes self, so once recorded it cannot be told apart from 0.
    switch (sharePlatform) {
      case 0:
        sharePlat = SharePlatform.self;
        break;

      case 1:
        sharePlat = SharePlatform.sina;
        break;

      case 2:
        sharePlat = SharePlatform.wechat;
        break;

      case 3:
        sharePlat = SharePlatform.qq;
        break;

      case 4:
        sharePlat = SharePlatform.facebook;
        break;

      case 5:
        sharePlat = SharePlatform.twitter;
        break;

      case 6:
        sharePlat = SharePlatform.sms;
        break;

      case 7:
        sharePlat = SharePlatform.email;
        break;

      case 8:
        sharePlat = SharePlatform.tencentWb;
        break;

      case 9:
        sharePlat = SharePlatform.alipay;
        break;

      case 10:
        sharePlat = SharePlatform.yixin;
        break;

      case 11:
        sharePlat = SharePlatform.renren;
        break;

      case 12:
        sharePlat = SharePlatform.douban;
        break;

      default:
        sharePlat = SharePlatform.self;
        break;
    }

    // shareTitle and shareId are passed through as given; only the three codes are normalised.
    EventShareProperty shareProperty = new EventShareProperty(shareTitle, op, type, sharePlat, shareId);

    LogCollector.sharedInstance().recordEvent(EventType.APPSHARE, shareProperty);
  }

  /**
   * The three view-access methods forward the view name unchanged, and nothing in this class
   * matches a start with its end.
   */
  @ReactMethod
  public void startViewAccessEvent(String viewName) {
    LogCollector.sharedInstance().startViewAccessEvent(viewName);
  }

  @ReactMethod
  public void endViewAccessEvent(String viewName) {
    LogCollector.sharedInstance().endViewAccessEvent(viewName);
  }

  @ReactMethod
  public void loadViewAccessEvent(String viewName) {
    LogCollector.sharedInstance().loadViewAccessEvent(viewName);
  }

  /**
   * Business events go through LogCollector.recordBusinessEvent rather than recordEvent and carry
   * a name and a free-form content string.
   */
  @ReactMethod
  public void recordBusinessEvent(String bussinessName, String bussinessContent) {
    LogCollector.sharedInstance().recordBusinessEvent(bussinessName, bussinessContent);
  }
}
