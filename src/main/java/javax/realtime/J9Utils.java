/*
 * Collects native and helper hooks: field offsets and native reference stores, object monitor
 * lookup, nanosecond formatting, one-time class initialization and privileged system property
 * reads. The only shared state is classInitializationDone, guarded by initLock, which makes
 * initializeClasses do its work at most once.
 */
package javax.realtime;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

class J9Utils {
	private native static int getFieldOffset(Class c, byte[] name, byte[] sig);
	static native void setReferenceField(Object obj, int offsetField, Object value);
	private native static long getMonitorOfObjectImpl(Object object);
	
	/**
	 * Name and signature reach the native lookup as ASCII bytes in JVM form, as J9WrappedReference
	 * does with "referent" and "Ljava/lang/Object;".
	 */
	static int getFieldOffset(Class c, String field, String sig) {
		byte[] namebytes = null;
		byte[] sigbytes = null;
		try {
			namebytes = field.getBytes("ASCII");
			sigbytes = sig.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return J9Utils.getFieldOffset(c,  namebytes, sigbytes);
	}

	/**
	 * Formats a nanosecond value. Units: 0 picks automatically, 1 seconds, 2 milliseconds,
	 * 3 microseconds, 4 comma-grouped nanoseconds, anything else plain nanoseconds.
	 */
	static String nanosToString(long nanos, int units) {
		StringBuffer result = new StringBuffer();
		long value = nanos;
		if (value < 0) {
			result.append("-");
			value = -value;
		}
		// Digits past two decimals are truncated, not rounded: with units 0, 1234567890 is at
		// least 1000000000, becomes 123 after division, and prints "1.23 sec". A negative value
		// gets its sign first, so -1500 gives "-1.5 us".
		if ((units == 1) || ((units == 0) && (value >= 1000000000))) {
			value /= 10000000;
			result.append(value/100f);
			result.append(" sec");
		} else if ((units == 2) || ((units == 0) && (value >= 1000000))) {
			value /= 10000;
			result.append(value/100f);
			result.append(" ms");
		} else if ((units == 3) || ((units == 0) && (value >= 1000))) {
			value /= 10;
			result.append(value/100f);
			result.append(" us");
		} else if (units != 4) {
			result.append(value);
			result.append(" ns");
		} else {
			// Comma groups, so 1234567 gives "1,234,567" and 1002003 gives "1,002,003".
			result.append(String.format(java.util.Locale.ROOT, "%,d", value));
		}
		return result.toString();
	}
	
	private static boolean classInitializationDone = false;
	private static Object initLock = new Object();
	
	/**
	 * The unlocked check is a fast path, and the locked check decides the race. A
	 * NoHeapRealtimeThread returns without setting the flag, so a later thread still does the
	 * work. The flag is set before the runner executes, so other callers return at once without
	 * waiting for it.
	 */
	static void initializeClasses() {
		if (classInitializationDone) return;
		if (Thread.currentThread() instanceof NoHeapRealtimeThread) return;
		synchronized(initLock) {
			if (classInitializationDone) return;
			classInitializationDone = true;
		}
		try {
			// Creating and running the runner in heap memory makes what it allocates live in the
			// heap, whatever area the caller is in.
			MemoryArea heap = HeapMemory.instance();
			Runnable logic = (Runnable)heap.newInstance(InitializeClassesRunner.class);
			heap.executeInArea(logic);
		} catch (InstantiationException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
	}

	static boolean getClassInitializationDone() {
		return classInitializationDone;
	}
	
	public static long getMonitorOfObject(final Object object) {
		synchronized (object) {
			// The native runs while the caller holds the object's lock.
			return getMonitorOfObjectImpl(object);
		}
	}
	
	/**
	 * doPrivileged lets the read succeed even when callers lack property permission;
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case.
	 */
	static boolean getBoolean(final String prop) {
		return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
					return Boolean.getBoolean(prop);
			}
		})).booleanValue();
	}
	
	/**
	 * Integer.getInteger and Long.getLong return the default when the property is missing or not a
	 * number.
	 */
	static Integer getInteger(final String prop, final int defaultI) {
		return (Integer)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
					return Integer.getInteger(prop, defaultI);
			}
		});
	}
	
	static Long getLong(final String prop, final long defaultL) {
		return (Long)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
					return Long.getLong(prop, defaultL);
			}
		});
	}

	static String getProperty(final String prop) {
		return (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
					return System.getProperty(prop);
			}
		});	
	}	
}
