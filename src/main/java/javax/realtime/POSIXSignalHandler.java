package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

import java.util.ArrayList;

/**
 * This is the POSIX signal handler manager class used to register handlers for
 * POSIX signals.
 */

public final class POSIXSignalHandler {
	static AsyncEventHandler thisHandler = null;

	/**
	 * Base for the constants written as ODD + n. For example, SIGPOLL is 505.
	 */
	private static final int ODD = 500;
	
	private static final int SIG_NULL = 0;
	
	/**
	 * checkSignal accepts these values. A listed constant can still be refused by checkSignalImpl
	 * on the running platform.
	 */
	public static final int
	SIGHUP	= 1,	// POSIX/ANSI: Hangup -- user's terminal disconnected or session leader terminated; default: terminate
	SIGINT	= 2,	// POSIX/ANSI: Interrupt -- interactive attention; default: terminate
	SIGQUIT	= 3,	// POSIX/ANSI: Quit -- interactive termination; default: terminate and dump
	SIGILL	= 4,	// POSIX/ANSI: Illegal instruction -- not reset when caught; default: terminate and dump
	SIGTRAP	= 5,	// POSIX: Trace/breakpoint trap; default: terminate and dump
	SIGABRT	= 6,	// POSIX/ANSI: Abort; default: terminate and dump
	SIGEMT	= 7,	// POSIX: Emulation trap; default: terminate and dump
	SIGFPE	= 8,	// POSIX/ANSI: Arithmetic exception; default: terminate and dump
	SIGKILL	= 9,	// POSIX: Kill -- cannot be caught, blocked, or ignored -- terminate w/o dump
	SIGBUS	= 10,	// POSIX: Bus error -- illegal address alignment (specific to implementation); default: terminate and dump
	SIGSEGV	= 11,	// POSIX/ANSI: Segmentation violation -- invalid memory reference; default: terminate and dump
	SIGSYS	= 12,	// POSIX: Bad system call; default: terminate and dump
	SIGPIPE	= 13,	// POSIX: Broken pipe; default: terminate w/o dump
	SIGALRM	= 14,	// POSIX: Alarm clock; default: terminate w/o dump
	SIGTERM	= 15,	// POSIX/ANSI: Termination; default: terminate w/o dump
	SIGURG	= 16,	// POSIX: Urgent socket condition; default: ignore
	SIGSTOP	= 17,	// POSIX: Stop -- cannot be caught, blocked or ignored; default: stop process
	SIGTSTP	= 18,	// POSIX: Keyboard stop; default: stop process
	SIGCONT	= 19,	// POSIX: Continue after stop; default: ignore
	SIGCHLD	= 20,	// POSIX: Child status has changed; default: ignore
	SIGTTIN	= 21,	// POSIX: Background read from tty; default: stop process
	SIGTTOU	= 22,	// POSIX: Background write to tty; default: stop process
	SIGIO	= 23,	// POSIX: I/O now possible (4.2BSD); default: ignore
	SIGPOLL	= ODD + 5,	// POSIX: Pollable event
	SIGXCPU	= 24,	// POSIX: CPU time limit exceeded (4.2BSD); default: terminate w/o dump
	SIGXFSZ	= 25,	// POSIX: File size limit exceeded (4.2BSD); default: terminate w/o dump
	SIGVTALRM = 34,	// POSIX: Virtual timer expired (4.2BSD); default: terminate w/o dump
	SIGPROF	= 32,	// POSIX: Profiling timer expired (4.2BSD); default: terminate w/o dump
	SIGWINCH = 28,	// Window size change (4.3BSD); default: ignore
	SIGLOST	= 504,	// Resource lost (Sun); default: terminate w/o dump

	SIGUSR1	= 30,	// POSIX: First user-defined signal; default: terminate w/o dump
	SIGUSR2	= 31,	// POSIX: Second user-defined signal; default: terminate w/o dump

	SIGPWR	= 29,	// POSIX: Power-fail restart; default: ignore

	/* Standard parallelism signals */
	SIGIOT	= ODD + 3,	// Aliased to SIGABRT; default: terminate & dump
	SIGCLD	= ODD + 1,	// Older name for SIGCHLD; default: ignore
	SIGCANCEL = ODD,	// Threads library; default: ignore

	/* Checkpointing signals */
	SIGFREEZE = ODD + 2,	// Threads library; default: ignore
	SIGTHAW	=	ODD + 6,	// Threads library; default: ignore

	SIGLWP	= 997,	// Used by thread library, n/a; default: ignore
	SIGWAITING = 39;	// Threads library; default:	 ignore

	// object to synchronize operations on native code
	private static Object nativeLock = new Object();
	
	// array of handlers to be scheduled by non-heap scheduling thread	
	private static ArrayList handlersNHRT = new ArrayList();

	// array of handlers to be scheduled by heap scheduling thread	
	private static ArrayList handlersOther = new ArrayList();

	private static native void installHandlerImpl(int signal);

	private static native void uninstallHandlerImpl(int signal);

	private static native boolean checkSignalImpl(int signal);
	
	POSIXSignalHandler()  {}
	
	/**
	 * Adds to the list of the handler's own kind. The native handler is installed only when
	 * neither list held a handler for the signal. Every caller that nests both list locks takes
	 * nativeLock first, so the two list locks can nest in either order without deadlock.
	 */
	private static void addHandlerImpl(int signal, AsyncEventHandler handler,
			ArrayList handlersThese, ArrayList handlersThose) {

		synchronized (nativeLock) {
			boolean installNeeded = false;
			synchronized (handlersThese) {
				POSIXSignalHandlerList signalListThese = getSignalHandlerList(handlersThese, signal);

				// An empty list counts as absent, because lists are kept after their last handler
				// is removed.
				if ((signalListThese == null) || signalListThese.getNumberOfHandlers() == 0) {
					synchronized (handlersThose) {
						POSIXSignalHandlerList signalListThose = getSignalHandlerList(handlersThose, signal);
						if ((signalListThose == null) || signalListThose.getNumberOfHandlers() == 0) {
							installNeeded = true;
						}
					}
					// A new list is made only when none exists, so each ArrayList holds at most
					// one list per signal.
					if (signalListThese == null) {
						signalListThese = POSIXSignalHandlerList.allocate(signal);
						handlersThese.add(signalListThese);
					}
				}
				signalListThese.addHandler(handler);
			}
			// Installed after the list locks are released but still under nativeLock, so no other
			// add, remove or set can interleave.
			if (installNeeded) {
				installHandlerImpl(signal);
			}
		}
	}

	/**
	 * Adds a handler for the given signal. The native handler for the signal
	 * is installed when the first handler is added.
	 */
	public static void addHandler(int signal, AsyncEventHandler handler) {
		if (GlobalTracePoints.POSIXSignalHandler27.enabled()) {
			RealtimeTrace.aeLogger.trace(GlobalTracePoints.POSIXSignalHandler27, signal, System.identityHashCode(handler)); 
		}
		// the handler is stored in a static field and cleared again right away
		thisHandler = handler;
		thisHandler = null;

		// The signal is checked before the handler, so an invalid signal with a null handler
		// reports the signal.
		checkSignal(signal);
		checkHandler(handler);
		// nonHeapHandler picks the list, and with it the firing path in _J9_scheduleHandlers or
		// _J9_scheduleOtherHandlers.
		if (handler.nonHeapHandler) {
			addHandlerImpl(signal, handler, handlersNHRT, handlersOther);
		} else {
			addHandlerImpl(signal, handler, handlersOther, handlersNHRT);

		}
		if (GlobalTracePoints.POSIXSignalHandler28.enabled()) {
			RealtimeTrace.aeLogger.trace(GlobalTracePoints.POSIXSignalHandler28);
		}

	}

	private static void removeHandlerImpl(int signal, AsyncEventHandler handler,
		ArrayList handlersThese, ArrayList handlersThose) {
		synchronized (nativeLock) {
			boolean uninstallNeeded = false;
			synchronized (handlersThese) {
				POSIXSignalHandlerList signalListThese = getSignalHandlerList(handlersThese, signal);
				if (signalListThese != null) {
					// Uninstall happens only when this removal emptied the list and the other kind
					// has none. Removing an unattached handler changes nothing.
					if (signalListThese.removeHandler(handler) && signalListThese
							.getNumberOfHandlers() == 0) {
						synchronized (handlersThose) {
							POSIXSignalHandlerList signalListThose = getSignalHandlerList(handlersThose, signal);
							if ((signalListThose == null) || signalListThose.getNumberOfHandlers() == 0) {
								uninstallNeeded = true;
							}
						}
					}
				}
			}
			if (uninstallNeeded) {
				uninstallHandlerImpl(signal);
			}
		}
	}

	/**
	 * Remove the handler for the given signal.
	 * <p>
	 * If the given signal had no handler, the <code>removeHandler</code> operation
	 * is ignored.
	 * If the handler is not attached to the given signal, the
	 * <code>removeHandler</code> operation is ignored.
	 *
	 * @param signal the signal number of the POSIX signal to which the handler is
	 * attached
	 * over which the event is to be fired
	 * @param handler the <code>AsyncEventHandler</code> attached to the signal
	 * number
	 * to be removed
	 */
	public static void removeHandler(int signal, AsyncEventHandler handler) {
		if (GlobalTracePoints.POSIXSignalHandler29.enabled()) {
			RealtimeTrace.aeLogger.trace(GlobalTracePoints.POSIXSignalHandler29, signal, System.identityHashCode(handler)); 
		}
		checkSignal(signal);
		checkHandler(handler);
		if (handler.nonHeapHandler) {
			removeHandlerImpl(signal, handler, handlersNHRT, handlersOther);
		} else {
			removeHandlerImpl(signal, handler, handlersOther, handlersNHRT);
		}
		if (GlobalTracePoints.POSIXSignalHandler30.enabled()) {
			RealtimeTrace.aeLogger.trace(GlobalTracePoints.POSIXSignalHandler30);
		}
	}

	/**
	 * Set the handler for the given signal. If the handler is <code>null</code>, the
	 * handlers attached to the signal are removed. Otherwise, the
	 * previous handlers (if any) are replaced by the given handler.
	 *
	 * @param signal the signal number of the POSIX signal to which the handler is
	 * attached over which the event is to be fired
	 * @param handler the <code>AsyncEventHandler</code> to attach to the signal
	 * number
	 */
	public static void setHandler(int signal, AsyncEventHandler handler) {
		if (GlobalTracePoints.POSIXSignalHandler31.enabled()) {
			RealtimeTrace.aeLogger.trace(GlobalTracePoints.POSIXSignalHandler31, signal, System.identityHashCode(handler)); 
		}
		boolean uninstallNeeded = false;
		// The handler is not checked. Null means clear only.
		checkSignal(signal);
		synchronized (nativeLock) {
			synchronized (handlersOther) {
				POSIXSignalHandlerList signalList = getSignalHandlerList(handlersOther, signal);
				if (signalList != null && signalList.getNumberOfHandlers() != 0) {
					uninstallNeeded = true;
					// Lists are emptied, not removed, so later lookups find an empty list.
					signalList.setHandler(null);
				}
				synchronized (handlersNHRT) {
					signalList = getSignalHandlerList(handlersNHRT, signal);
					if (signalList != null && signalList.getNumberOfHandlers() != 0) {
						uninstallNeeded = true;
						signalList.setHandler(null);
					}
				}
			}
			// nativeLock is released before addHandler takes it again, so between the two the
			// signal has no native handler.
			if (uninstallNeeded) {
				uninstallHandlerImpl(signal);
			}
		}
		if (handler != null) {
			addHandler(signal, handler);
		}
		if (GlobalTracePoints.POSIXSignalHandler32.enabled()) {
			RealtimeTrace.aeLogger.trace(GlobalTracePoints.POSIXSignalHandler32);
		}
	}

	/**
	 * Entered from native code when the signal arrives. It fires the non-heap handlers first, then
	 * wakes the scheduler for this signal.
	 */
	static void _J9_scheduleHandlers(int signal) {
		// This called via VM Access from native code.
		synchronized (handlersNHRT) {
			POSIXSignalHandlerList signalList = getSignalHandlerList(handlersNHRT,signal);
			if (signalList != null) {
				signalList.fireHandlers(null);
			}
		}
		J9HandlerScheduler._J9_wakeUp(signal);
	}
	/**
	 * Fires heap handlers only, with no wake-up call.
	 */
	static void _J9_scheduleOtherHandlers(int signal) {
		// This called via VM Access from native code.
		synchronized (handlersOther) {
			POSIXSignalHandlerList signalList = getSignalHandlerList(handlersOther,signal);
			if (signalList != null) {
				signalList.fireHandlers(null);
			}
		}
	}

	private static void checkSignal(int signal) {
		// Unknown numbers give IllegalArgumentException. Known numbers the platform lacks give
		// UnsupportedOperationException.
		switch (signal) {
			case SIGHUP: case SIGINT: case SIGQUIT: case SIGILL:
			case SIGTRAP: case SIGABRT: case SIGEMT: case SIGFPE:
			case SIGKILL: case SIGBUS: case SIGSEGV: case SIGSYS:
			case SIGPIPE: case SIGALRM: case SIGTERM: case SIGURG:
			case SIGSTOP: case SIGTSTP: case SIGCONT: case SIGCHLD:
			case SIGTTIN: case SIGTTOU: case SIGIO: case SIGXCPU:
			case SIGXFSZ: case SIGVTALRM: case SIGPROF: case SIGWINCH: 
			case SIGPWR: case SIGUSR1: case SIGUSR2: 
			case SIGCANCEL: case SIGCLD: case SIGFREEZE: case SIGIOT:
			case SIGLOST: case SIGPOLL: case SIGTHAW:
			case SIGLWP: case SIGWAITING:
				if (!checkSignalImpl(signal)) {
					throw new UnsupportedOperationException("The specified signal is not supported on this platform"); //$NON-NLS-1$
				}
				return;
			default:
				throw new IllegalArgumentException("Undefined signal"); //$NON-NLS-1$
		}
	}

	private static void checkHandler(AsyncEventHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("Handler is null"); //$NON-NLS-1$
		}
	}

	private static POSIXSignalHandlerList getSignalHandlerList(ArrayList handlers, int signal) {
		// Linear search from the end. It returns null when the signal has no list.
		for (int i =  handlers.size() - 1; i >= 0; --i) {
			if ( ((POSIXSignalHandlerList) handlers.get(i)).signal == signal) {
				return ((POSIXSignalHandlerList) handlers.get(i));
			}
		}
		return null;
	}
}
