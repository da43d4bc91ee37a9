/*
 * Persists two queues, pending connection strings and pending events, in one private
 * SharedPreferences file. Each queue is one Base64 string of entries joined by "&". Every change
 * reads the whole queue, edits it as a list and writes the re-encoded join back with commit().
 * connections() is the read side for addConnection and removeConnection, while eventsList() is the
 * read side for addEvent and removeEvents. The public methods that change a queue are synchronized
 * on the instance.
 */
package cn.cydatix.android.logcollect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description local store
 */
class LocalStore {
	
	private static final String PREFERENCES = "LOGCOLLECTOR_STORE";
	private static final String CONNECTIONS_PREFERENCE = "CONNECTIONS";
	private static final String EVENTS_PREFERENCE = "EVENTS";
	private static final String DELIMITER = "&";					//event  separator
	static final String ESCAPED_DELIMITER = "\\u0026";			//an "&" inside an entry
	
	private final SharedPreferences preferences;					//local store

	/**
	 * constructor 
	 * @param context
	 */
	LocalStore(Context context){
		if(context == null){
			throw new IllegalArgumentException("must provide valid context");
		}
		// Both lists live in one private preferences file. Each is a single Base64 string of
		// entries joined by "&", so an "&" inside an entry is kept as ESCAPED_DELIMITER: JSON reads
		// it back in events, and ConnectionProcessor puts it back before sending a connection.
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	/**
	 * get connections ,
	 * only getting latest data which stores into disk when exceeding its allowance
	 * @return
	 */
	public String[] connections(){
		String encodedJoinedConnStr = preferences.getString(CONNECTIONS_PREFERENCE, "");
		// localSize is the still-encoded length in whole kilobytes. The integer division runs
		// before the widening to double, so 2047 bytes give 1.0.
		double localSize = encodedJoinedConnStr.getBytes().length/1024 ;
		String decodedJoinedStr = StringUtil.decodeFromBase64(encodedJoinedConnStr);
		String[] result = decodedJoinedStr.split(DELIMITER);
		String[] resultNew;
		// Over the limit, only the later half is returned; since additions are appended, these are
		// the newest entries, and an odd count keeps the middle one too. Example: 5 entries copy
		// indexes 2..4, and 4 entries copy 2..3. Nothing is rewritten here, but addConnection and
		// removeConnection save what this returns, so the older half is then gone.
		if(localSize > LogCollector.sharedInstance().getLocalDataMaxSize()*1024){
			int length = result.length;
			if(length%2 == 1){
				resultNew = new String[(length/2 +1)];
			}else{
				resultNew = new String[(length/2)] ;
			}
			System.arraycopy(result, length/2, resultNew, 0, resultNew.length);
		}else{
			// an empty decoded string means there are no connections
			if(decodedJoinedStr.length() == 0){
				result = new String[0];
			}
			resultNew = result;
		}
		
		return resultNew;
	}
	/**
	 * get events
	 * @return
	 */
	public String[] events(){
		String encodedJoinedEventsStr = preferences.getString(EVENTS_PREFERENCE, "");
		
		String decodedJoinedStr = StringUtil.decodeFromBase64(encodedJoinedEventsStr);
	    // Splitting an empty string yields one empty entry, so the empty case returns a
	    // zero-length array instead.
	    if(decodedJoinedStr.length() == 0){
	    	return new String[0] ;
	    }
	    return decodedJoinedStr.split(DELIMITER);
	}

	/**
	 * events list
	 * @return
	 */
	public List<Event> eventsList(){
		String[] array = events();
		List<Event> events = new ArrayList<Event>(array.length);
		for(String eventJSONStr : array){
			// An entry that is not valid JSON, or that Event.fromJSON turns into null, is skipped
			// silently. Since addEvent and removeEvents rewrite the queue from this list, such
			// entries leave storage on the next write.
			try{
				Event event = Event.fromJSON(new JSONObject(eventJSONStr));
				if(event!= null){
					events.add(event);
				}
			}catch(JSONException e){
			}
		}
		return events;
	}

	public boolean isEmptyConnections() {
		String joinedConnStr = preferences.getString(CONNECTIONS_PREFERENCE, "");
		return joinedConnStr.length() == 0;
	}


	public synchronized void addConnection(String connection){
		if(connection == null) return;
		if(connection.length() > 0){
			List<String> connections = new ArrayList<String>(Arrays.asList(connections()));
			// An "&" in the argument splits it into several entries, each queued on its own,
			// matching how connections() would split it on read.
			if(connection.contains(DELIMITER)){
				String[] conns = connection.split(DELIMITER);
				for(String conn :conns) {
					connections.add(conn);
				}
				preferences.edit().putString(CONNECTIONS_PREFERENCE, StringUtil.encodeByBase64(join(connections, DELIMITER))).commit();
			}else{
				connections.add(connection);
				preferences.edit().putString(CONNECTIONS_PREFERENCE, StringUtil.encodeByBase64(join(connections, DELIMITER))).commit();
			}
		}
	}

	public synchronized void removeConnection(String connection){
		if(connection == null) return;
		if(connection.length() > 0){
			List<String> connections = new ArrayList<String>(Arrays.asList(connections()));
			// List.remove drops only the first equal entry, so a duplicated connection needs one
			// call per copy; nothing is written when no entry matches.
			if(connections.remove(connection)){
				preferences.edit().putString(CONNECTIONS_PREFERENCE, StringUtil.encodeByBase64(join(connections, DELIMITER))).commit();
			}
		}
	}

	/**
	 * Rewrites the whole event queue with the new event appended last. The lock is taken by
	 * addEvent(String, String), which calls this.
	 */
	void addEvent(Event event){
		List<Event> events = eventsList();
		events.add(event);
		preferences.edit().putString(EVENTS_PREFERENCE, StringUtil.encodeByBase64(joinEvents(events, DELIMITER))).commit();
	}

	public synchronized void addEvent(String eventType,String data) {
		String appEventData = "";
		String appAccessData = "";
		String appShareData = "";
	    if(EventType.APPEVENT.equals(eventType)){
	    	appEventData = data;
	    }else if(EventType.APPACCESS.equals(eventType)){
	    	appAccessData = data;
	    }else if(EventType.APPSHARE.equals(eventType)){
	    	appShareData = data;
	    }else{

	    	// Only APPEVENT, APPACCESS and APPSHARE are queued. APPCRASH, APPBUSINESS and any
	    	// other type are dropped, with a warning only when logging is enabled.
	    	if(LogCollector.sharedInstance().isLoggingEnabled()) {
				Log.w("LogCollector", "未知事件类型，不进行发送");
			}
	    	return;
	    }
		// The data fills the slot for its type and the other two stay empty strings.
		Event event = new Event(eventType,appEventData, appAccessData,appShareData);
		addEvent(event);
	}

	public synchronized void removeEvents(Collection<Event> eventsToRemove){
		if (eventsToRemove == null || eventsToRemove.size() <= 0) { return; }
		List<Event> events = eventsList();
		// Matching uses Event's equals; the queue is rewritten only if at least one event was
		// removed.
		if(events.removeAll(eventsToRemove)){
			preferences.edit().putString(EVENTS_PREFERENCE, StringUtil.encodeByBase64(joinEvents(events, DELIMITER))).commit();
		}
	}

	static String joinEvents(final Collection<Event> collection, String delimiter){
		final List<String> strings = new ArrayList<String>();
		for(Event e : collection) {
			// Escaping here keeps one event as one entry when events() splits the joined string.
			strings.add(e.toJSON().toString().replace(delimiter, ESCAPED_DELIMITER));
		}
		return join(strings, delimiter);
	}
	
	static String join(final Collection<String> collection, String delimiter) {
		final StringBuilder builder = new StringBuilder();
		int i = 0;
		for(String s : collection) {
			builder.append(s);
			// The delimiter goes only between items: ["a","b"] gives "a&b", and an empty
			// collection gives "", which events() treats as no entries.
			if(++i < collection.size()) {
				builder.append(delimiter);
			}
		}
		return builder.toString();
	}

	public synchronized String getPreferenceDeviceId(String deviceId) {
		// The argument is used as the preference key itself; null is returned when nothing is
		// stored under it.
		return preferences.getString(deviceId, null);
	}
}
