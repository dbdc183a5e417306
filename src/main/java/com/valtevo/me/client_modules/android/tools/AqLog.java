/*
 * Forwards each level to android.util.Log after working out the tag from the source argument.
 */
package com.valtevo.me.client_modules.android.tools;

import android.util.Log;

/**
 * Logging over android.util.Log; the tag is a String as given, a class's or an object's simple
 * class name.
 */
public class AqLog {

	/**
	 * The String test comes first, so a tag string is used exactly as given. LocalSearch.class and
	 * a LocalSearch instance both give "LocalSearch", and null gives "Ils".
	 */
	private static String tag(Object source) {
		if (source instanceof String) return (String) source;
		if (source instanceof Class) return ((Class<?>) source).getSimpleName();
		return source == null ? "Ils" : source.getClass().getSimpleName();
	}

	public static void d(Object source, String message) {
		Log.d(tag(source), message);
	}

	public static void i(Object source, String message) {
		Log.i(tag(source), message);
	}

	public static void w(Object source, String message) {
		Log.w(tag(source), message);
	}

	public static void e(Object source, String message) {
		Log.e(tag(source), message);
	}
}
