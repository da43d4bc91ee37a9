package cn.cydatix.android.logcollect;

/**
 * <p>日志级别</p>
 *
 */
public enum LogLevel {
	/**打印日志*/
	FULL,
	/**隐藏日志*/
	NONE
}
