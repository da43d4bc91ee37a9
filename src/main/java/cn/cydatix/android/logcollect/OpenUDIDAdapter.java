/*
 * Wraps the static OpenUDID_manager methods behind reflection. isOpenUDIDAvailable only checks
 * that the class loads, and the other methods call a static method by name through invoke. So
 * every failure comes back as null or false, and no exception ever reaches the caller.
 */
package cn.cydatix.android.logcollect;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reaches the OpenUDID library (org.openudid.OpenUDID_manager) through reflection, so that it is
 * found on the app's class path at run time and this library's jar does not carry it.
 */
class OpenUDIDAdapter {

	private static final String OPEN_UDID_MANAGER = "org.openudid.OpenUDID_manager";

	static boolean isOpenUDIDAvailable() {
		try {
			Class.forName(OPEN_UDID_MANAGER);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	static boolean isInitialized() {
		// Boolean.TRUE.equals turns a null from a failed call into false.
		return Boolean.TRUE.equals(invoke("isInitialized", new Class<?>[0]));
	}

	static void sync(Context context) {
		invoke("sync", new Class<?>[]{Context.class}, context);
	}

	/**
	 * @return the id, or null when OpenUDID is missing or not yet synced
	 */
	static String getOpenUDID() {
		return (String) invoke("getOpenUDID", new Class<?>[0]);
	}

	/**
	 * Every failure is caught and gives null: a missing class or method, or an exception thrown
	 * inside the called method. The target passed to invoke is null because the methods are
	 * static.
	 */
	private static Object invoke(String methodName, Class<?>[] types, Object... args) {
		try {
			Method method = Class.forName(OPEN_UDID_MANAGER).getMethod(methodName, types);
			return method.invoke(null, args);
		} catch (Exception e) {
			return null;
		}
	}
}
