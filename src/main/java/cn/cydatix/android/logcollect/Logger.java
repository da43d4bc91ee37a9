/*
 * Passes info messages straight to android.util.Log.i under the caller's tag.
 */
package cn.cydatix.android.logcollect;

import android.util.Log;

/**
 * 日志输出
 */
class Logger {

	static void i(String tag, String message) {
		Log.i(tag, message);
	}
}
