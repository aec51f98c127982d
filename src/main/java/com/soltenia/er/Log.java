/*
 * Forwards messages at Android priority levels to a native logger; getLog returns the native log
 * buffer that ER attaches to crash reports when it is non-empty.
 */
package com.soltenia.er;

public class Log {
	public static void d(String tag, String msg) {
		log(android.util.Log.DEBUG, tag, msg);
	}
	
	public static void w(String tag, String msg) {
		log(android.util.Log.WARN, tag, msg);
	}
	
	public static void e(String tag, String msg) {
		log(android.util.Log.ERROR, tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable t) {
		log(android.util.Log.ERROR, tag, msg + "\n" + ER.getStackTrace(t));
	}
	
	native static void log(int prio, String tag, String msg);
	
	native static byte[] getLog(); 
}
