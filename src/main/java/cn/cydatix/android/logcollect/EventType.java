package cn.cydatix.android.logcollect;

/**
 * @description type the event
 */
public class EventType {
	
	/**
	 * LocalStore.addEvent stores only APPEVENT, APPACCESS and APPSHARE and drops any other type.
	 */
	public static String APPEVENT = "appevent";//action event
	public static String APPACCESS = "appaccess";//page access event
	public static String APPSHARE = "appshare";//share event
	public static  String APPCRASH = "apperrorlog"; //crash event
	public static String APPBUSINESS = "appbizlog";//business event
}
