/*
 * Keeps one static foreground flag, which inForeground clears and inBackground sets, and which
 * starts out as background.
 */
package cn.cydatix.android.logcollect;

/**
 * 记录App当前是否处于前台
 */
class CrashDetails {

	private static boolean inBackground = true;

	static void inForeground() {
		inBackground = false;
	}

	static void inBackground() {
		inBackground = true;
	}
}
