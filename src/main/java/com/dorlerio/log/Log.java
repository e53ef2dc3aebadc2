/*
 * Forwards debug and error messages to android.util.Log only while the isEnabled switch is on; it
 * is off here, so every call does nothing.
 */
package com.dorlerio.log;

/**
 * Log class
 */
public class Log {
	/**
	 * A compile-time constant; setting it to true turns all logging on.
	 */
	private static final boolean isEnabled=false;
	
	/**
	 * debug logging
	 * @param tag	tag
	 * @param msg	logging message
	 */
	public static void d(String tag, String msg){
		if(isEnabled){
			android.util.Log.d(tag, msg);
		}
	}
	
	/**
	 * error logging
	 * @param tag	tag
	 * @param msg	logging message
	 */
	public static void e(String tag, String msg){
		if(isEnabled){
			android.util.Log.e(tag, msg);
		}
	}
}
