/*
 * Reads system properties inside AccessController.doPrivileged, so permission checks stop at this
 * class and the callers' protection domains are not consulted. Each helper wraps one java.lang
 * lookup, and the result is unboxed or cast from the Object returned by the privileged action.
 */
package com.ibm.realtime;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Debug {
	/**
	 * Read once when the class is initialized, so changing the property afterwards does not change
	 * this flag.
	 */
	public final static boolean disableNHRT = getBoolean("com.ibm.realtime.DisableNHRT");  //$NON-NLS-1$

	/**
	 * Boolean.getBoolean gives true only when the property exists and equals "true" ignoring case;
	 * unset or any other text gives false.
	 */
	public static boolean getBoolean (final String prop) {
		return (Boolean)AccessController.doPrivileged (new PrivilegedAction() { 
			public Object run() { return Boolean.getBoolean (prop); }
		});
	}

	/**
	 * Integer.getInteger returns defaultI boxed when the property is unset or cannot be decoded as
	 * an integer.
	 */
	public static Integer getInteger (final String prop, final int defaultI) {
		return (Integer)AccessController.doPrivileged (new PrivilegedAction() {
			public Object run() { return Integer.getInteger (prop, defaultI); }
		});
	}

	public static Long getLong (final String prop, final long defaultL) {
		return (Long)AccessController.doPrivileged (new PrivilegedAction() {
			public Object run() { return Long.getLong (prop, defaultL); }
		});
	}

	public static String getProperty (final String prop) {
		return (String)AccessController.doPrivileged (new PrivilegedAction() {
			public Object run() { return System.getProperty (prop); }
		});
	}
}
