package javax.realtime;

/**
 * The one-time initialization that J9Utils.initializeClasses runs in heap memory: the debug
 * options are read, the server thread pools are prestarted, the POSIX signal scheduler is started,
 * and the scope-stack helper is installed in com.ibm.realtime.Util.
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
	}
}
