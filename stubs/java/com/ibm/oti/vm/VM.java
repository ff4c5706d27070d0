/*
 * Stand-in for the realtime JVM's com.ibm.oti.vm.VM, which that JVM supplied and which cannot be
 * had here. The stand-in agent library (stubs/native) sets the flag when the JVM reports that it
 * has initialized.
 */
package com.ibm.oti.vm;

public final class VM {

	private static volatile boolean initialized;

	private VM() {
	}

	/**
	 * True once the JVM has started.
	 */
	public static boolean completedInitialization() {
		return initialized;
	}
}
