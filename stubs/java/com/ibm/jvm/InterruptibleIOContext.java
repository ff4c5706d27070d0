/*
 * Stand-in for the realtime JVM's com.ibm.jvm.InterruptibleIOContext, which that JVM supplied and
 * which cannot be had here. A context records the thread blocked in interruptible I/O through it,
 * so that RealtimeThread.interrupt() can unblock that thread. No I/O of this library blocks through
 * a context here, so none is ever blocked.
 */
package com.ibm.jvm;

public class InterruptibleIOContext {

	/**
	 * The thread blocked in I/O through this context, or null.
	 */
	private volatile Thread blockedThread;

	public boolean isBlocked() {
		return blockedThread != null;
	}

	/**
	 * Wakes the blocked thread, if any.
	 */
	public void unblock() {
		Thread thread = blockedThread;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
