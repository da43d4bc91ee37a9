/*
 * Holds the four values of a click event and turns them into the pipe-separated text that
 * RecordTest expects right after the common event head.
 */
package cn.cydatix.android.logcollect;

/***
 *@description click event
 *
 */
public class EventClickProperty {

	private String eventId;		//事件ID
	private String eventName;	//事件名称
	private String eventType;	//事件类型
	private String eventLabel;	//事件标签

	/**
	 * Stores the values as given, with no null checks, so any field may be null.
	 */
	public EventClickProperty(String eventId, String eventName, String eventType, String eventLabel) {
		super();
		this.eventId = eventId;
		this.eventName = eventName;
		this.eventType = eventType;
		this.eventLabel = eventLabel;
	}

	/**
	 * Builds "id|name|type|label|": each value followed by "|", as EventShareProperty does.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null value shows up as the text "null", because StringBuilder.append writes that for a
		// null reference; ("1", null, "t", "l") gives "1|null|t|l|".
		sb.append(eventId).append("|");
		sb.append(eventName).append("|");
		sb.append(eventType).append("|");
		sb.append(eventLabel).append("|");
		return sb.toString();
	}

}
