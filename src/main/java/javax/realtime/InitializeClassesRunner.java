package javax.realtime;

/**
 * The one-time initialization that J9Utils.initializeClasses runs in heap memory: the debug
 * options are read, the server thread pools are prestarted, the POSIX signal scheduler and the
 * timer threads are started, and the scope-stack helper is installed in com.ibm.realtime.Util.
 * A malformed debug option still throws, once every other step has run.
 */
class InitializeClassesRunner implements Runnable {

	public void run() {
		try {
			J9Debug.getOptions();
		} finally {
			initializeClasses();
		}
	}

	private void initializeClasses() {
		J9ServerThreadPool._J9_initializeClass();
		J9HandlerScheduler._J9_initializeClass();
		// Initializing UnknownHappeningException installs the helper, and initializing
		// J9TimerThread starts the timer threads, here on a thread whose allocation context is
		// not a realtime thread's scope stack.
		Class[] classes = {UnknownHappeningException.class, J9TimerThread.class};
		for (int i = 0; i < classes.length; i++) {
			try {
				Class.forName(classes[i].getName(), true, classes[i].getClassLoader());
			} catch (ClassNotFoundException e) {}
		}
	}
}
