/*
 * Holds the network names that records report and the Wi-Fi address placeholder, along with UTF-8
 * helpers for MD5 hex digests and for Base64 without line breaks.
 */
package cn.cydatix.android.logcollect;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 常量与字符串工具
 */
class StringUtil {

	/**
	 * These are the texts that a record's network field holds; DeviceInfoTest expects "edge" on
	 * Robolectric's starting network and "wifi" once Wi-Fi is active.
	 */
	static final String NETWORK_TYPE_WIFI = "wifi";
	static final String NETWORK_TYPE_GPRS = "gprs";
	static final String NETWORK_TYPE_EDGE = "edge";
	static final String NETWORK_TYPE_CDMA = "cdma";
	static final String NETWORK_TYPE_LTE = "lte";
	static final String NETWORK_TYPE_TD_SCDMA = "td_scdma";
	static final String NETWORK_TYPE_UNKNOWN = "unknown";

	/**
	 * Wi-Fi下appopen记录中ip字段的占位符，发送时由ConnectionProcessor替换为路由器IP。
	 * It holds neither "|" nor "&", the field and record separators.
	 */
	static final String WIFI_IP_SETTING = "{wifi_ip}";

	private static final String UTF_8 = "UTF-8";

	/**
	 * @return 32位小写十六进制的MD5值
	 */
	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x on a Byte gives two hex digits even for negative values, because the
				// formatter adds 256 to them; so byte -1 gives "ff", and the 16 digest bytes
				// always make 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java requires every platform to support MD5 and UTF-8, so both catches only turn
			// checked exceptions into unchecked ones.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String encodeByBase64(String text) {
		try {
			// NO_WRAP keeps the output on one line; decodeFromBase64 uses the same flag, so stored
			// text round-trips.
			return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "" decodes to "", which LocalStore reads as an empty list.
	 */
	static String decodeFromBase64(String text) {
		try {
			return new String(Base64.decode(text, Base64.NO_WRAP), UTF_8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
