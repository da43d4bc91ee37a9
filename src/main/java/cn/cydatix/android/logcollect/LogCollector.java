/*
 * Acts as a process-wide singleton facade for log collection. init checks and trims the server
 * URL, builds the local store, device id and event queue once, and starts a fixed-delay timer that
 * calls onTimer. Lifecycle calls count visible activities so that only the first onStart and the
 * last onStop begin and end a session on connectionQueue. Click, share and view-access calls build
 * pipe-separated strings, add them to eventQueue and then hand the whole queue to connectionQueue,
 * while business events and crash reports go straight to connectionQueue. Static flags gate each
 * kind of collection at call time, with doCollectData checked before the per-kind flag, and the
 * device getters delegate to DeviceInfo using the context from init.
 */
package cn.cydatix.android.logcollect;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>日志收集的主类</p>
 *
 */
public class LogCollector {

	/** 当前SDK版本 */
	private static final String LOGCOLLECTOR_SDK_VERSION_STRING = "1.0.0";

	/**当前默认的Android应用版本*/
	static final String DEFAULT_APP_VERSION = "1.0";

	/**LogCollector中日志输出的TAG值*/
	final static String TAG = "LogCollector";

	/**当前默认的渠道*/
	static String CHANNEL = "channel";

	/**查询路由器IP的页面地址，IP位于页面中的"["与"]"之间*/
	static String ROUTER_IP_URL = "http://city.ip138.com/ip2city.asp";

	/**
	 * <p>是否处理日志</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集上报日志
	 * </pre>
	 */
	private static boolean doCollectData = true;

	/**
	 * <p>是否处理App打开事件(AppOpen)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppOpen = true;
	
	/**
	 * <p>是否处理App关闭事件(AppClose)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppClose = true;
	
	/**		
	 * <p>是否处理App事件点击事件(EventClick)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppEventClick = true;
	
	/**
	 * <p>是否处理App页面访问事件(AppAccess)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppAccess = true;
	
	/**
	 * <p>是否处理App分享事件(AppShare)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppShare = true;
	
	/**
	 * <p>是否处理App错误事件(AppError)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppError = true;
	
	/**
	 * <p>是否处理App业务事件(AppBusinessEvent)</p>
	 * <pre class="prettyprint">
	 * 默认：是，正常收集日志
	 * </pre>
	 */
	private static boolean doCollectAppBusiness = true;

	/**
	 * <p>只在wifi状态下发送</p>
	 * <pre class="prettyprint">
	 * 默认：否
	 * 参见{@link #setWifiOnlySend(boolean)}
	 * </pre>
	 */
	private static boolean isWiFiOnly = false;

	/**
	 * <p>日志收集工具保存的数据条目最大限制</p>
	 * <pre class="prettyprint">
	 * 默认：10条
	 * 参见{@link #setLocalDataMaxSize(int size)}
	 * </pre>
	 */
	private static int LOCAL_DATA_MAX_SIZE = 10;

	/**
	 * <p>是否实时发送</p>
	 * <pre class="prettyprint">
	 * 默认：是
	 * 参见{@link #setRealTimeSend(boolean)}
	 * </pre>
	 */
	private static boolean realTimeSend = true;

	/** 页面访问事件的计时缓存，以viewName为键 */
	private static final Map<String, Event> timedEvents = new HashMap<String, Event>();

	/**
	 * 是否为本进程中第一次App打开
	 */
	private static boolean isAppOpenDefault = true;

	/** 单例 */
	private static class SingletonHolder {
		/**
		 * This is an initialization-on-demand holder: the JVM creates the instance the first time
		 * sharedInstance touches this class, and class initialization makes that happen once
		 * without explicit locking.
		 */
		static final LogCollector instance = new LogCollector();
	}

	/** 当前用户Id,也可以理解为crash日志中的UserNick */
	private String userId;

	/** 当前活动Activity数目，在每个Activity的onStart()方法中去+1,每个Activity的onStop()方法中去-1 */
	private int activityCount;

	/** 数据收集客户端与服务端的交互接口 */
	private ConnectionQueue connectionQueue;

	/** 事件收集缓存队列 */
	private EventQueue eventQueue;

	/** 定时器，在init(Context context, String serverURL,int timeInterval)中进行了初始化 */
	private ScheduledExecutorService timerService;

	/** 发送消息的时间间隔 */
	private int timeInterval = 30;
	/**
	 * One pattern both writes every timestamp placed in event strings and parses the start time
	 * back in loadViewAccessEvent, so the two must stay in step; the pattern contains no '|',
	 * which the split on '|' relies on.
	 */
	private SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Context context;
	/**
	 * Set to the current time on every init call, including a repeat init with the same URL, and
	 * returned unchanged by getAppOpenTime.
	 */
	private String appOpenTime;
	
	/**是否启动日志打印*/
	private boolean enableLogging = false;

	/**
	 * 单例模式
	 * @return LogCollector对象
	 */
	public static LogCollector sharedInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Only the connection queue exists before init; eventQueue stays null until init, and
	 * isInitialized uses that null as its test.
	 */
	private LogCollector() {
		connectionQueue = new ConnectionQueue();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 * @param serverURL
	 *            数据收集网关地址
	 * @param timeInterval
	 *            消息发送的时间间隔（以秒为单位）
	 * @return LogCollector实例
	 */
	public synchronized LogCollector init(Context context, String serverURL, int timeInterval) {
		if (context == null) {
			throw new IllegalArgumentException("valid context is required");
		}

		if (!isValidURL(serverURL)) {
			throw new IllegalArgumentException("valid serverURL is required");
		}
		if (serverURL.charAt(serverURL.length() - 1) == '/') {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "删除URL地址中的最后一个 / 符号");
			}
			serverURL = serverURL.substring(0, serverURL.length() - 1);
		}

		// 不允许以不同的地址重复初始化
		if (eventQueue != null && !connectionQueue.getServerURL().equals(serverURL)) {
			throw new IllegalStateException("LogCollector cannot be reinitialized with different values");
		}

		appOpenTime = formatTime.format(new Date());

		// Only the first init builds the store, the device id and the event queue. Later calls
		// with the same URL only refresh the context and replace the timer.
		if (eventQueue == null) {
			LocalStore localStore = new LocalStore(context);
			DeviceId deviceIdInstance = new DeviceId(localStore);
			deviceIdInstance.init(context, true);

			connectionQueue.setServerURL(serverURL);
			connectionQueue.setLocalStore(localStore);
			connectionQueue.setDeviceId(deviceIdInstance);

			// Assigned last within this block because a non-null eventQueue is what isInitialized
			// and the reinit check treat as done, so the connection queue is fully wired before
			// that point.
			eventQueue = new EventQueue(localStore);
		}

		this.context = context;
		// Refreshed on every init, so a later init with the same URL replaces the context stored
		// earlier for both this class and the connection queue.
		connectionQueue.setContext(context);

		this.timeInterval = timeInterval;
		// A repeat init replaces the earlier timer.
		if (timerService != null) {
			timerService.shutdown();
		}
		// 每隔timeInterval秒执行一次onTimer
		timerService = Executors.newSingleThreadScheduledExecutor();
		// With a fixed delay, the first onTimer runs timeInterval seconds after init and each
		// later run starts that many seconds after the previous one ends; e.g. 30 gives runs near
		// 30 s, 60 s and 90 s. A delay of zero or less makes scheduleWithFixedDelay throw
		// IllegalArgumentException.
		timerService.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				onTimer();
			}
		}, this.timeInterval, this.timeInterval, TimeUnit.SECONDS);

		return this;
	}

	// 取得打开时间
	String getAppOpenTime() {
		return appOpenTime;
	}

	// 查询当前时间
	String getAppCloseTime() {
		// Gives the same result as getCurrentTime: the close time is taken at the moment of the
		// call, not stored.
		return formatTime.format(new Date());
	}

	// 查询当前时间
	String getCurrentTime() {
		return formatTime.format(new Date());
	}

	/**
	 * 获取当前会话Session的ID值
	 * @return 获取当前会话Session的ID值
	 */
	String getSessionId() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getSessionId");
		}
		// Requires init because the context read here is only set there.
		return DeviceInfo.getSessionId(context);
	}

	/**
	 * 是否初始化完毕，基于eventQueue是否为null做的判断
	 * 
	 * @return 是否初始化完毕
	 */
	public synchronized boolean isInitialized() {
		return eventQueue != null;
	}

	/**
	 * <p>App Open</p>
	 */
	public synchronized void onStart() {
		if (!doCollectData) {
			Log.i(TAG, "主动设置了不收集日志");
			return;
		}
		if (!doCollectAppOpen) {
			Log.i(TAG, "主动设置了不收集App打开事件");
			return;
		}

		if (eventQueue == null) {
			throw new IllegalStateException("LogCollector init must be called before onStart");
		}
		// The count changes only after both flags pass, so while doCollectData or doCollectAppOpen
		// is false, onStart leaves activityCount untouched.
		activityCount++;

		// Only the 0 to 1 transition begins a session. isAppOpenDefault is static and cleared
		// after its first use, so the first session in the process passes true and each later one
		// false; e.g. A starts (count 1, true), A stops (0), B starts (1, false).
		if (activityCount == 1) {
			if (isAppOpenDefault) {
				onStartHelper(true);
				isAppOpenDefault = false;
			} else {
				onStartHelper(false);
			}
		}

		// Called on every counted onStart, not only on the one that begins a session.
		CrashDetails.inForeground();
	}

	void onStartHelper(boolean isOpenDefault) {
		connectionQueue.beginSession(isOpenDefault);
	}

	/**
	 * <p>App Close</p>
	 */
	public synchronized void onStop() {
		if (!doCollectData) {
			Log.i(TAG, "主动设置了不收集日志");
			return;
		}
		if (!doCollectAppClose) {
			Log.i(TAG, "主动设置了不收集App关闭事件");
			return;
		}

		if (eventQueue == null) {
			throw new IllegalStateException("init must be called before onStop");
		}
		// Stops the count from going negative; an onStop with no counted onStart before it fails
		// here.
		if (activityCount == 0) {
			throw new IllegalStateException("must call onStart before onStop");
		}
		activityCount--;
		// Only the stop that brings the count back to 0 ends the session; with two activities
		// started, the first stop only decrements.
		if (activityCount == 0) {
			onStopHelper();
		}

		CrashDetails.inBackground();
	}

	void onStopHelper() {
		connectionQueue.endSession();
	}

	/**
	 * <p>App Finish</p>
	 */
	public synchronized void onFinish() {
		if (!doCollectData) {
			Log.i(TAG, "主动设置了不收集日志");
			return;
		}
		if (!doCollectAppClose) {
			Log.i(TAG, "主动设置了不收集App关闭事件");
			return;
		}

		// Unlike onStop, this checks neither init nor activityCount, and it is gated by the close
		// flag rather than a finish flag of its own.
		connectionQueue.appFinish();
	}

	/**
	 * <p>记录事件点击事件</p>
	 * @param eventType String:事件类型
	 * @param property EventClickProperty:事件属性
	 */
	public void recordEvent(String eventType, EventClickProperty property) {
		if (!isInitialized()) {
			throw new IllegalStateException("Method init must be called before recordEvent");
		}
		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
		} else {
			if (!doCollectAppEventClick) {
				if (LogCollector.sharedInstance().isLoggingEnabled()) {
					Log.i(TAG, "主动设置了不收集App事件点击日志数据");
				}
			} else {
				// No separator is inserted between property.toString() and the time, and a null
				// userId is appended as the text "null"; e.g. property text P, time T and user u1
				// give "PT|u1". A null property throws NullPointerException here.
				recordEvent(eventType, property.toString() + getCurrentTime() + "|" + LogCollector.sharedInstance().getCrashReportUserId());
			}
		}
	}

	/**
	 * <p>记录分享事件</p>
	 * @param eventType String:事件类型
	 * @param property EventShareProperty:事件属性
	 */
	public void recordEvent(String eventType, EventShareProperty property) {
		if (!isInitialized()) {
			throw new IllegalStateException("Method init must be called before recordEvent");
		}

		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
		} else {

			if (!doCollectAppShare) {
				if (LogCollector.sharedInstance().isLoggingEnabled()) {
					Log.i(TAG, "主动设置了不收集App页面分享日志数据");
				}
			} else {
				// Built the same way as the click payload, but gated by the share flag instead of
				// the click flag.
				recordEvent(eventType, property.toString() + getCurrentTime() + "|" + LogCollector.sharedInstance().getCrashReportUserId());
			}
		}

	}
	
	/**
	 * <p>真正的事件记录方法</p>
	 * @param eventType eventType String:事件类型
	 * @param eventData String:事件数据内容，拼装好的
	 */
	private void recordEvent(String eventType, String eventData) {
		// Callers have already checked init and the flags; this appends to eventQueue and then
		// pushes the queue's current events to connectionQueue.
		eventQueue.recordEvent(eventType, eventData);
		sendEventsIfNeeded();
	}

	/**
	 * <p>记录业务事件</p>
	 * @param businessTitle String:业务事件标题
	 * @param businessContent String:业务事件内容
	 */
	public synchronized void recordBusinessEvent(String businessTitle, String businessContent) {
		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
		} else {
			if (!doCollectAppBusiness) {
				if (LogCollector.sharedInstance().isLoggingEnabled()) {
					Log.i(TAG, "主动设置了不收集业务日志");
				}
				return;
			}
			// Business events skip eventQueue and go straight to connectionQueue, so no init check
			// is made here; connectionQueue exists from construction.
			LogCollector.sharedInstance().connectionQueue.sendBusinessEvent(businessTitle, businessContent);
		}

	}
	
	/**
	 * <p>是否不再收集日志，一旦设置为false,crash,event,appOpen等等全部不收集,需要再设置为true</p>
	 * @param ifCollect 默认为true
	 */
	public synchronized void setDoCollectData(boolean ifCollect) {
		// The flags are static, so a change is seen by every later call; timed view entries and
		// events already queued are left as they are.
		doCollectData = ifCollect;
	}

	/**
	 * <p>是否不再收集App打开事件</p>
	 * <pre class="prettyprint">
	 * 一旦设置为false,App不收集打开事件
	 * </pre>
	 * @param doCollectAppOpen boolean,默认:true
	 */
	public synchronized void setDoCollectAppOpen(boolean doCollectAppOpen) {
		LogCollector.doCollectAppOpen = doCollectAppOpen;
	}

	/**
	 * <p>是否不再收集App关闭事件</p>
	 * <pre class="prettyprint">
	 * 一旦设置为false,App不收集关闭事件
	 * </pre>
	 * @param doCollectAppClose
	 */
	public synchronized void setDoCollectAppClose(boolean doCollectAppClose) {
		LogCollector.doCollectAppClose = doCollectAppClose;
	}

	/**
	 * <p>是否不再收集App事件点击事件</p>
	 * @param doCollectAppEventClick
	 */
	public synchronized void setDoCollectAppEventClick(boolean doCollectAppEventClick) {
		LogCollector.doCollectAppEventClick = doCollectAppEventClick;
	}

	/**
	 * <p>是否不再收集App页面访问事件</p>
	 * @param doCollectAppAccess
	 */
	public synchronized void setDoCollectAppAccess(boolean doCollectAppAccess) {
		LogCollector.doCollectAppAccess = doCollectAppAccess;
	}

	/**
	 * <p>是否不再收集App分享事件</p>
	 * @param doCollectAppShare
	 */
	public synchronized void setDoCollectAppShare(boolean doCollectAppShare) {
		LogCollector.doCollectAppShare = doCollectAppShare;
	}

	/**
	 * <p>是否不再收集App错误事件</p>
	 * @param doCollectAppError
	 */
	public synchronized void setDoCollectAppError(boolean doCollectAppError) {
		LogCollector.doCollectAppError = doCollectAppError;
	}

	/**
	 * <p>是否不再收集业务日志</p>
	 * @param doCollectAppBusiness
	 */
	public synchronized void setDoCollectAppBusiness(boolean doCollectAppBusiness) {
		LogCollector.doCollectAppBusiness = doCollectAppBusiness;
	}

	/**
	 * <p>返回是否App收集Open事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppOpen() {
		return doCollectAppOpen;
	}

	/**
	 * <p>返回是否App收集Close事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppClose() {
		return doCollectAppClose;
	}

	/**
	 * <p>返回是否App收集事件点击事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppEventClick() {
		return doCollectAppEventClick;
	}

	/**
	 * <p>返回是否App收集页面访问事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppAccess() {
		return doCollectAppAccess;
	}

	/**
	 * <p>返回是否App收集页面分享事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppShare() {
		return doCollectAppShare;
	}

	/**
	 * <p>返回是否App收集页面错误事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppError() {
		return doCollectAppError;
	}

	/**
	 * <p>返回是否App收集页面业务事件</p>
	 * @return
	 */
	public synchronized boolean isDoCollectAppBusiness() {
		return doCollectAppBusiness;
	}

	/**
	 * <p>是否实时发送数据</p>
	 * <pre class="prettyprint">
	 * 默认: true,设成false时，定时器时间一到，数据全部发走
	 * </pre>
	 * @param enable
	 * @return
	 */
	public synchronized LogCollector setRealTimeSend(boolean enable) {
		// In this class only onTimer reads this flag; sendDataImmediately and the per-event push
		// to connectionQueue do not depend on it.
		realTimeSend = enable;
		return this;
	}

	/**
	 * <p>获知是否实时发送数据</p>
	 * @return
	 */
	public synchronized boolean isRealTimeSend() {
		return realTimeSend;
	}

	/**
	 * 基于定时器的定时调用方法
	 */
	synchronized void onTimer() {
		// While realTimeSend is true the timer fires but does nothing; when it is false each
		// firing calls connectionQueue.tick.
		if (!realTimeSend) {
			connectionQueue.tick();
		}
	}

	/**
	 * <p>立即发送数据功能</p>
	 */
	public synchronized void sendDataImmediately() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before sendDataImmediately");
		}
		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
			return;
		}
		// Ticks whatever realTimeSend is set to.
		connectionQueue.tick();
	}

	/**
	 * <P>设置定时器发送的时间间隔</P>
	 * @param timeInterval 自动发送的时间间隔
	 */
	public synchronized void setTimeInterval(int timeInterval) {
		// timerService is created by init, so this method must follow init. The old timer is shut
		// down, which stops further runs, and the new one makes its first run a full new interval
		// later.
		if (!timerService.isShutdown()) {
			timerService.shutdown();
			timerService = null;
		}

		this.timeInterval = timeInterval;
		timerService = Executors.newSingleThreadScheduledExecutor();
		timerService.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				onTimer();
			}
		}, this.timeInterval, this.timeInterval, TimeUnit.SECONDS);
	}

	/**
	 * <P>获取用户的Id,crash日志报文里面的UserNick</P>
	 * @return 请自己保证setCrashReportUserId(String userId)方法的正确调用
	 */
	public String getCrashReportUserId() {
		return userId;
	}

	/**
	 * 设置用户id,拼装在crash日志中的UserNick属性里面
	 * @param userId 用户的唯一id
	 */
	public void setCrashReportUserId(String userId) {
		// Read when click, share and view-access strings are built and again when a crash is
		// handled, so a change only affects records built afterwards.
		this.userId = userId;
	}

	/**
	 * 设置Crash日志的统计上报
	 * @return LogCollector实例，链式调用
	 */
	public synchronized LogCollector enableCrashReporting() {
		// Captured before the new handler is installed, so each crash is passed on to whatever
		// default handler was set before this call.
		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {

				// 添加usernick
				String userId = getCrashReportUserId();
				// The stack trace is rendered to text before the flag checks, though only the
				// branch that sends the report uses it.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);

				if (!doCollectData) {
					if (LogCollector.sharedInstance().isLoggingEnabled()) {
						Log.i(TAG, "主动设置了不收集日志");
					}
					if (oldHandler != null) {
						oldHandler.uncaughtException(t, e);
					}
				} else {
					if (!doCollectAppError) {
						if (LogCollector.sharedInstance().isLoggingEnabled()) {
							Log.i(TAG, "主动设置了不收集崩溃日志");
						}
						if (oldHandler != null) {
							oldHandler.uncaughtException(t, e);
						}
					} else {
						// The report is handed over before the previous handler runs. In each of
						// the three branches the previous handler, when present, is still called,
						// so turning collection off does not stop the crash from reaching it.
						LogCollector.sharedInstance().connectionQueue.sendCrashReport(userId, sw.toString());
						if (oldHandler != null) {
							oldHandler.uncaughtException(t, e);
						}
					}
				}
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(handler);

		return this;
	}

	/**记录View访问的开始时间戳<br/>
	 * <pre class="prettyprint">
	 *   与{@link LogCollector#loadViewAccessEvent(String viewName)},{@link LogCollector#endViewAccessEvent(String viewName)}配合使用
	 * </pre>
	 *
	 * @param viewName 页面名称
	 * @return 是否设置成功
	 */
	public synchronized boolean startViewAccessEvent(String viewName) {
		boolean result = false;
		if (!isInitialized()) {
			throw new IllegalStateException("方法init必须在startViewAccessEvent方法之前被调用");
		}
		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
		} else {
			if (!doCollectAppAccess) {
				if (LogCollector.sharedInstance().isLoggingEnabled()) {
					Log.i(TAG, "主动设置了不收集页面访问日志");
				}
			} else {
				// The name is checked only after both flags pass, so with access collection off
				// even a null name returns false without throwing.
				if (viewName == null || viewName.length() == 0) {
					throw new IllegalArgumentException("需要合法的viewName");
				}
				// A second start for a view that is still pending is ignored and returns false, so
				// the first start time is kept.
				if (timedEvents.containsKey(viewName)) {
					//do nothing
				} else {
					StringBuilder sbAccessData = new StringBuilder();
					// Stored as "view|startTime|"; e.g. view home at time T gives "home|T|", which
					// loadViewAccessEvent splits to read T back at index 1. View names must not
					// contain '|', or the start time moves to another index.
					sbAccessData.append(viewName).append("|").append(LogCollector.sharedInstance().getCurrentTime()).append("|");
					timedEvents.put(viewName, new Event(EventType.APPACCESS, "",sbAccessData.toString(),""));
					result = true;
				}
			}
		}

		return result;
	}

	/**记录View访问的渲染时间戳<br/>
	 * <pre class="prettyprint">
	 * 用法：参见{@link #startViewAccessEvent(String)}
	 * </pre>
	 * @param viewName 页面名称
	 * @return 是否设置渲染时间戳成功
	 */
	public synchronized boolean loadViewAccessEvent(String viewName) {
		boolean result = false;
		if (!isInitialized()) {
			throw new IllegalStateException("方法init必须在loadViewAccessEvent方法之前被调用");
		}
		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
		} else {
			if (!doCollectAppAccess) {
				if (LogCollector.sharedInstance().isLoggingEnabled()) {
					Log.i(TAG, "主动设置了不收集页面访问日志");
				}
			} else {
				if (viewName == null || viewName.length() == 0) {
					throw new IllegalArgumentException("需要合法的viewName");
				}

				// 取出该view的计时事件
				Event event = timedEvents.remove(viewName);
				if (event == null) {
					return result;
				}
				String appAccessData = event.appAccessData;
				// Index 1 is the start time written by startViewAccessEvent; after an earlier load
				// the string has more fields, but index 1 is still the start.
				String eventStartTimeStr = appAccessData.split("\\|")[1];
				Date eventStartTime = null;
				try {
					eventStartTime = formatTime.parse(eventStartTimeStr);
				} catch (ParseException e) {
					// A parse failure only prints the trace; eventStartTime stays null and
					// loadTime is reported as 0.
					e.printStackTrace();
				}
				long loadTime = 0;
				if (eventStartTime != null) {
					long start = eventStartTime.getTime();
					long now = new Date().getTime();
					// Milliseconds between the start and now. The start was stored to the second,
					// so the count runs from the start of that second; e.g. a start at
					// 10:00:00.900 is stored as 10:00:00, and a load at 10:00:01.200 gives 1200.
					loadTime = now - start;
				}
				// The data becomes "view|start||loadTime|userId": the empty field is the end time,
				// which endViewAccessEvent fills in its own record "view||endTime||userId".
				appAccessData = appAccessData + "|" + loadTime + "|" + LogCollector.sharedInstance().getCrashReportUserId();
				event.appAccessData = appAccessData;
				timedEvents.put(viewName, event);
				if (event != null) {
					eventQueue.recordAccessEvent(event);
					sendEventsIfNeeded();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * 结束视图访问，与startViewAccessEvent(String viewName)、loadViewAccessEvent(String viewName)，是一系列动作<br/>
	 * <pre class="prettyprint">
	 * 用法：参见{@link #startViewAccessEvent(String)}
	 * </pre>
	 * @param viewName 页面名称
	 * @return 是否当次View的访问时长记录成功
	 */
	public synchronized boolean endViewAccessEvent(String viewName) {

		boolean result = false;
		if (!isInitialized()) {
			throw new IllegalStateException("方法init必须在endViewAccessEvent方法之前被调用");
		}
		if (!doCollectData) {
			if (LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.i(TAG, "主动设置了不收集日志");
			}
		} else {
			if (!doCollectAppAccess) {
				if (LogCollector.sharedInstance().isLoggingEnabled()) {
					Log.i(TAG, "主动设置了不收集页面访问日志");
				}
			} else {
				if (viewName == null || viewName.length() == 0) {
					throw new IllegalArgumentException("需要合法的viewName");
				}

				// 取出该view的计时事件
				Event event = timedEvents.remove(viewName);
				if (event == null) {
					return result;
				}

				// Only the view name (index 0) is kept, so this works whether or not
				// loadViewAccessEvent was called for this view.
				String[] splited = event.appAccessData.split("\\|");
				//加载完成的时间
				splited[1] = "";
				StringBuilder sb = new StringBuilder(splited[0]);
				sb.append("|").append(splited[1]).append("|").append(LogCollector.sharedInstance().getCurrentTime()).append("|");
				// The load-time field is left empty in this record, and a null userId is written
				// as "null".
				sb.append("").append("|").append(LogCollector.sharedInstance().getCrashReportUserId());
				String appAccessData = sb.toString();
				event.appAccessData = appAccessData;

				if (event != null) {
					eventQueue.recordAccessEvent(event);
					sendEventsIfNeeded();
					result = true;
				}

			}
		}

		return result;
	}

	/**
	 * <p>设置是否打印日志信息</p>
	 * @param enableLogging boolean,默认 false,不打印日志
	 * @return {@link LogCollector} 
	 */
	public synchronized LogCollector setLoggingEnabled(boolean enableLogging) {
		this.enableLogging = enableLogging;
		return this;
	}

	/**
	 * <p>判断是否打印日志</p>
	 * @return boolean 默认为false
	 */
	public synchronized boolean isLoggingEnabled() {
		return enableLogging;
	}

	/**
	 * <p>设置日志保存的最大条数，事先没有调用此方法，默认为10</p>
	 * @param size int,想要设置的最大的日志数目
	 */
	public void setLocalDataMaxSize(int size) {
		// Stored statically and read back only through getLocalDataMaxSize in this class; no range
		// check is made, so zero or negative values are kept as given.
		LOCAL_DATA_MAX_SIZE = size;
	}

	/**
	 * <p>获取日志保存的最大条数</p>
	 * @return int 默认为10
	 */
	public int getLocalDataMaxSize() {
		return LOCAL_DATA_MAX_SIZE;
	}

	/**
	 * <p>从EventQueue向ConnectionQueue队列添加事件</p>
	 * <pre class="prettyprint">
	 * 本方法在每次记录事件后调用
	 * </pre>
	 */
	void sendEventsIfNeeded() {
		// Passes the full result of eventQueue.events() on each call, which follows every recorded
		// click, share or view-access event.
		connectionQueue.recordEvents(eventQueue.events());
	}

	/**
	 * <p>判断是否设置了仅仅在WIFI状态下发送</p>
	 * @return boolean,默认false
	 */
	public synchronized boolean isWiFiOnlySend() {
		return isWiFiOnly;
	}

	/**
	 * <p>设置是否仅仅在WIFI状态下发送 </p>
	 * @param isWiFiOnly boolean,默认false
	 */
	public synchronized void setWifiOnlySend(boolean isWiFiOnly) {
		// Static, like the collect flags; this class only stores it and returns it.
		LogCollector.isWiFiOnly = isWiFiOnly;
	}

	/**
	 * <p>校验指定的字符串是否是一个正确的地址</p>
	 * @param urlStr String,想要想校验的地址
	 * @return boolean true为合法的URL
	 */
	static boolean isValidURL(String urlStr) {
		boolean validURL = false;
		if (urlStr == null || urlStr.length() <= 0) return validURL;

		try {
			new URL(urlStr);
			validURL = true;
		} catch (MalformedURLException e) {}

		return validURL;
	}

	public String getDeviceID() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getDeviceID");
		}
		// The device id was built and handed to connectionQueue by the first init.
		return connectionQueue.getDeviceId().getId();
	}

	public String getNetworkType() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getNetworkType");
		}
		// These getters check init because they pass the context stored by init; getRouterIp,
		// getOSVersion and getPhoneBrand take no context and work before init.
		return DeviceInfo.getNetworkType(context);
	}

	public String getCarrier() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getCarrier");
		}
		return DeviceInfo.getCarrier(context);
	}

	public String getUserLocInfo() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getUserLocInfo");
		}
		return DeviceInfo.getIPAddress(context);
	}

	public String getRouterIp() {
		return DeviceInfo.getRouterIp();
	}

	public String getChannel() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getChannel");
		}
		return DeviceInfo.getChannel(context);
	}

	public String getOSVersion() {
		return DeviceInfo.getOSVersion();
	}

	public String getPhoneBrand() {
		return DeviceInfo.getDevice();
	}

	public String getAppVersion() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getAppVersion");
		}
		return DeviceInfo.getAppVersion(context);
	}

	public String getAppName() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getAppName");
		}
		return DeviceInfo.getAppName(context);
	}

	public String getMacAddress() {
		if (!isInitialized()) {
			throw new IllegalStateException("init must be called before getMacAddress");
		}
		return DeviceInfo.getAddressMAC(context);
	}

}
