package javax.realtime;

/**
 * The one-time initialization that J9Utils.initializeClasses runs in heap memory: the debug
 * options are read, the server thread pools are prestarted, the POSIX signal scheduler is started,
 * and the scope-stack helper is installed in com.ibm.realtime.Util. The realtime clock's timer
 * threads are started here too, off any realtime thread: on one, the scope stack would place the
 * no-heap timer thread's parameters in the heap.
 */
class InitializeClassesRunner implements Runnable {

	public void run() {
		J9Debug.getOptions();
		J9ServerThreadPool._J9_initializeClass();
		J9HandlerScheduler._J9_initializeClass();
		// Initializing UnknownHappeningException installs the helper.
		Class clazz = UnknownHappeningException.class;
		try {
			Class.forName(clazz.getName(), true, clazz.getClassLoader());
		} catch (ClassNotFoundException e) {}
		clazz = J9TimerThread.class;
		try {
			Class.forName(clazz.getName(), true, clazz.getClassLoader());
		} catch (ClassNotFoundException e) {}
	}
}
