/*
 * Stand-in for the realtime JVM's com.ibm.oti.util.Msg, which that JVM supplied and which cannot be
 * had here. The message texts are hidden behind keys; this stand-in has none of them and hands
 * back the key and the argument as they are.
 */
package com.ibm.oti.util;

public class Msg {

	public static String getString(String key, Object arg) {
		return key + " " + arg;
	}
}
