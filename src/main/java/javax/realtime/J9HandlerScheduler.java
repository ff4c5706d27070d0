/*
 * Runs one daemon realtime thread that turns signal notifications into handler scheduling.
 * _J9_wakeUp posts the semaphore for a recognized signal, then always posts semWakeUp. run blocks
 * on semWakeUp, takes at most one count from each signal semaphore with trywait, and calls
 * _J9_scheduleOtherHandlers for each count it takes. An unrecognized signal still wakes the loop
 * but schedules nothing. _J9_initializeClass creates and starts the thread in immortal memory.
 */
package javax.realtime;

final class J9HandlerScheduler extends RealtimeThread {

	private static native int getPOSIXSignalHandlerPriority(boolean immortal);

	/* Semaphores on which the signal scheduler waits */
	static J9POSIXSignalHandlerSemaphore semWakeUp = new J9POSIXSignalHandlerSemaphore(0);

	static J9POSIXSignalHandlerSemaphore semQUIT = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semTERM = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semABRT = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semUSR1 = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semUSR2 = new J9POSIXSignalHandlerSemaphore(0);

	private static boolean classInitialized = false;

	J9HandlerScheduler()
	{
		super(new PriorityParameters(getPOSIXSignalHandlerPriority(false), true));
		setDaemon(true);
		setName("RTPOSIXSignalHandler");
	}

	public void run()
	{

		/* Loop forever waiting for a signal and then scheduling the corresponding handlers */

		while(true) {
			semWakeUp.dowait();
			// Each signal semaphore gives up at most one unit per wake, but semWakeUp gets one
			// post per signal. So two SIGTERM posts leave both semTERM and semWakeUp at 2, and the
			// second SIGTERM is handled on the next pass.
			if (semQUIT.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGQUIT);
			}
			if (semTERM.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGTERM);
			}
			if (semABRT.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGABRT);
			}
			if (semUSR1.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGUSR1);
			}
			if (semUSR2.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGUSR2);
			}
		}

	}

	static void _J9_wakeUp(int sig) {
		switch (sig) {
		case POSIXSignalHandler.SIGQUIT:
			semQUIT.post();
			break;
		case POSIXSignalHandler.SIGTERM:
			semTERM.post();
			break;
		case POSIXSignalHandler.SIGABRT:
			semABRT.post();
			break;
		case POSIXSignalHandler.SIGUSR1:
			semUSR1.post();
			break;
		case POSIXSignalHandler.SIGUSR2:
			semUSR2.post();
			break;
		default:
			break;
		}
		// Posting after the signal semaphore means the woken loop already finds that signal's
		// count raised.
		semWakeUp.post();
	}

	static boolean _J9_initializeClass()
	{
		/* Create and start the only instance of J9HandlerScheduler */
		if (! classInitialized) {
			// The flag is set before the thread is created, so a later call never retries, even if
			// instantiation threw.
			classInitialized = true;
			try {
				J9HandlerScheduler t = (J9HandlerScheduler)ImmortalMemory.instance().newInstance(J9HandlerScheduler.class);
				t.start();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return classInitialized;
	}
}
