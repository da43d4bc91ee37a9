package cn.cydatix.android.logcollect;

import java.util.Iterator;
import java.util.List;

class EventQueue {

	private final LocalStore localStore;

	EventQueue(LocalStore localStore) {
		this.localStore = localStore;
	}

	public int size() {
		return localStore.events().length;
	}

	/**
	 * Draining read: events are removed from the store before formatting, so the returned string
	 * is their only remaining copy. Records are joined with "&", e.g. "a&b", and an "&" inside a
	 * record is written as LocalStore.ESCAPED_DELIMITER. An empty store gives "".
	 */
	public String events() {
		List<Event> events = localStore.eventsList();
		localStore.removeEvents(events);
		StringBuilder sb = new StringBuilder();
		Iterator<Event> iter = events.iterator();
		while (iter.hasNext()) {
			String eventStr = iter.next().toFormatedData().replace("&", LocalStore.ESCAPED_DELIMITER);
			sb.append(eventStr).append("&");
		}
		String s = "";
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			s = sb.toString();
		}
		return s;
	}

	void recordEvent(String eventType, String eventData) {
		localStore.addEvent(eventType, eventData);
	}

	void recordAccessEvent(Event event) {
		localStore.addEvent(event);
	}
}
