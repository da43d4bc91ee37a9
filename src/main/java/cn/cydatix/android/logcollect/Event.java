/*
 * Holds one log event of the three EventType kinds plus session id, OS, app name and device id,
 * each kind having its own payload field. The public constructor reads session, app name and
 * device id from the LogCollector singleton; toFormatedData turns the event into a pipe-separated
 * record, and toJSON and fromJSON convert it to and from a JSON object under short keys. Only the
 * payload matching dt is written or read, so the other two are dropped by these conversions.
 */
package cn.cydatix.android.logcollect;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志事件
 * 
 */
class Event {

	/**
	 * Keys shared by toJSON and fromJSON; renaming one stops fromJSON from parsing objects written
	 * under the old name.
	 */
	private static final String DATATYPE_KEY = "dt";
	private static final String SESSION_ID_KEY = "seid";
	private static final String OS_KEY = "os";
	private static final String APPNAME_KEY = "an";
	private static final String UDID_KEY = "udid";
	private static final String EVENT_DATA = "data";
	/**
	 * 数据类型
	 */
	public String dt;
	/**
	 * 会话ID
	 */
	public String seid;
	/**
	 * 操作系统
	 */
	public String os;
	/**
	 * APP名称
	 */
	public String an;
	/**
	 * 设备唯一标识ID
	 */
	public String udid;
	/**
	 * appevent事件需要上报的信息
	 */
	public String appEventData;
	/**
	 * appaccess事件需要上报的信息
	 */
	public String appAccessData;
	/**
	 * appshare事件需要上报的信息
	 */
	public String appShareData;
	
	/**
	 * Used only by fromJSON; the empty strings give fields absent from the JSON a non-null value,
	 * so equals can call equals on them.
	 */
	private Event() {
		dt = "";
		seid = "";
		os = "";
		an = "";
		udid = "";
		appEventData = "";
		appAccessData = "";
		appShareData = "";
	}

	public Event(String dt, String appEventData, String appAccessData,
			String appShareData) {
		this.dt = dt;
		this.seid = LogCollector.sharedInstance().getSessionId();
		this.os = "android";
		this.an = LogCollector.sharedInstance().getAppName();
		this.udid = LogCollector.sharedInstance().getDeviceID();
		this.appEventData = appEventData;
		this.appAccessData = appAccessData;
		this.appShareData = appShareData;
	}

	/**
	 * Joins type, seid, OS, app name, UDID and the payload chosen by dt with "|"; an unrecognised
	 * dt writes neither a type nor a payload, so the record starts with "|".
	 */
	public String toFormatedData() {
		StringBuilder sb = new StringBuilder();
		if (EventType.APPEVENT.equals(this.dt))
			sb.append(EventType.APPEVENT);
		else if (EventType.APPACCESS.equals(this.dt))
			sb.append(EventType.APPACCESS);
		else if (EventType.APPSHARE.equals(this.dt))
			sb.append(EventType.APPSHARE);
		sb.append("|").append(this.seid);
		sb.append("|").append(this.os);
		sb.append("|").append(this.an);
		sb.append("|").append(this.udid);
		if (EventType.APPEVENT.equals(this.dt))
			sb.append("|").append(this.appEventData);
		else if (EventType.APPACCESS.equals(this.dt))
			sb.append("|").append(this.appAccessData);
		else if (EventType.APPSHARE.equals(this.dt))
			sb.append("|").append(this.appShareData);
		return sb.toString();
	}

	/**
	 * The payload goes under "data" whatever its kind, and dt tells fromJSON which field to
	 * restore; for an unknown dt the object has no "data" key.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put(DATATYPE_KEY, this.dt);
			json.put(SESSION_ID_KEY, this.seid);
			json.put(OS_KEY, this.os);
			json.put(APPNAME_KEY, this.an);
			json.put(UDID_KEY, this.udid);
			if (EventType.APPEVENT.equals(this.dt))
				json.put(EVENT_DATA, this.appEventData);
			else if (EventType.APPACCESS.equals(this.dt))
				json.put(EVENT_DATA, this.appAccessData);
			else if (EventType.APPSHARE.equals(this.dt))
				json.put(EVENT_DATA, this.appShareData);
			else {
				if (LogCollector.sharedInstance().isLoggingEnabled())
					Log.w("LogCollector", "未知事件类型");
			}
		} catch (JSONException e) {
			if (LogCollector.sharedInstance().isLoggingEnabled())
				Log.w("LogCollector", "将Event对象转换为JSON对象时抛出异常", e);
		}
		return json;
	}

	/**
	 * Returns null when dt is missing, JSON-null or empty, or when seid, os, an, udid or, for a
	 * known type, data is absent, because getString then throws; a non-empty dt outside the three
	 * kinds still yields an Event with all payloads empty.
	 */
	static Event fromJSON(JSONObject json) {
		Event event = new Event();
		try {
			if (!json.isNull(DATATYPE_KEY))
				event.dt = json.getString(DATATYPE_KEY);
			
			event.seid = json.getString(SESSION_ID_KEY);
			event.os = json.getString(OS_KEY);
			event.an = json.getString(APPNAME_KEY);
			event.udid = json.getString(UDID_KEY);
			if (EventType.APPEVENT.equals(event.dt))
				event.appEventData = json.getString(EVENT_DATA);
			else if (EventType.APPACCESS.equals(event.dt))
				event.appAccessData = json.getString(EVENT_DATA);
			else if (EventType.APPSHARE.equals(event.dt))
				event.appShareData = json.getString(EVENT_DATA);
			else {
				if (LogCollector.sharedInstance().isLoggingEnabled())
					Log.w("LogCollector", "JSON对象中存储的是未知事件类型");
			}
		} catch (JSONException e) {
			if (LogCollector.sharedInstance().isLoggingEnabled())
				Log.w("LogCollector", "将JSON对象转换成Event对象时发生异常", e);
			event = null;
		}

		if (event == null || event.dt == null || event.dt.length() <= 0)
			event = null;
		return event;
	}

	/**
	 * Events match on dt, seid, udid and the one payload dt selects; os and an are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Event))
			return false;
		Event event = (Event) o;
		if (dt.equals(event.dt) && seid.equals(event.seid)
				&& udid.equals(event.udid)) {
			boolean isEqual = false;
			if (EventType.APPEVENT.equals(event.dt))
				isEqual = appEventData.equals(event.appEventData);
			else if (EventType.APPACCESS.equals(event.dt))
				isEqual = appAccessData.equals(event.appAccessData);
			else if (EventType.APPSHARE.equals(event.dt))
				isEqual = appShareData.equals(event.appShareData);

			return isEqual;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return (dt != null ? dt.hashCode() : 1)
				^ (seid != null ? seid.hashCode() : 1)
				^ (udid != null ? udid.hashCode() : 1)
				^ (appEventData != null ? appEventData.hashCode() : 1)
				^ (appAccessData != null ? appAccessData.hashCode() : 1)
				^ (appShareData != null ? appShareData.hashCode() : 1);
	}
}
