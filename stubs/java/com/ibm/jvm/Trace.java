/*
 * Stand-in for the realtime JVM's trace engine class com.ibm.jvm.Trace, which that JVM supplied and
 * which cannot be had here. An application registers its trace point templates once and then
 * writes records by handle and point id; each record is one line on standard error: the component,
 * the point id and its template with the %llx, %lld and %s conversions filled from the arguments.
 */
package com.ibm.jvm;

import java.util.ArrayList;
import java.util.List;

public final class Trace {

	private static final List<String> names = new ArrayList<String>();
	private static final List<String[]> templates = new ArrayList<String[]>();

	private Trace() {
	}

	/**
	 * Registers a component and its templates, indexed by trace point id. Returns the handle that
	 * the trace calls pass back.
	 */
	public static synchronized int registerApplication(String name, String[] formats) {
		names.add(name);
		templates.add(formats.clone());
		return names.size() - 1;
	}

	public static void trace(int handle, int id) {
		write(handle, id, new Object[0]);
	}

	public static void trace(int handle, int id, long l1) {
		write(handle, id, new Object[] {l1});
	}

	public static void trace(int handle, int id, long l1, long l2) {
		write(handle, id, new Object[] {l1, l2});
	}

	public static void trace(int handle, int id, long l1, long l2, long l3) {
		write(handle, id, new Object[] {l1, l2, l3});
	}

	public static void trace(int handle, int id, String s1, long l1) {
		write(handle, id, new Object[] {s1, l1});
	}

	private static void write(int handle, int id, Object[] args) {
		String name;
		String format;
		synchronized (Trace.class) {
			name = names.get(handle);
			String[] formats = templates.get(handle);
			format = (id >= 0 && id < formats.length) ? formats[id] : null;
		}
		StringBuilder line = new StringBuilder(name).append(' ').append(id).append(' ');
		if (format == null) {
			format = "";
		}
		int next = 0;
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c == '%') {
				String conversion = conversionAt(format, i);
				if (conversion != null) {
					Object arg = next < args.length ? args[next++] : null;
					if (conversion.equals("%llx")) {
						line.append(arg instanceof Long ? Long.toHexString((Long) arg) : String.valueOf(arg));
					} else {
						line.append(arg);
					}
					i += conversion.length() - 1;
					continue;
				}
			}
			line.append(c);
		}
		System.err.println(line);
	}

	private static String conversionAt(String format, int i) {
		String[] conversions = {"%llx", "%lld", "%s"};
		for (String conversion : conversions) {
			if (format.startsWith(conversion, i)) {
				return conversion;
			}
		}
		return null;
	}
}
