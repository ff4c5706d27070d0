package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * <p>A linear-time allocation scoped memory area.
 */
public class LTMemory extends ScopedMemory {
	/**
	 * Shared by all LTMemory instances and kept separate from the other scoped types' counters, so
	 * IDs are unique only among LTMemory areas.
	 */
	private static final J9SynchronizedCounter count = new J9SynchronizedCounter(0);
	
	/**
	 * <p>Constructs a LTMemory.
	 * @param size the memory area size in bytes.
	*/
	public LTMemory(long size) {
		super(size);
		// Every constructor traces only when the trace point is enabled, so the arguments are not
		// computed otherwise. The identity hash code ties each trace entry to a specific instance.
		if (GlobalTracePoints.LTMemory56.enabled())RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory56, size, System.identityHashCode(this));
	}

	/**
	 * <p>Constructs a LTMemory.
	 * @param size the memory area size in bytes.
	 * @param logic a Runnable associated with the LTMemory.
	*/
	public LTMemory(long size, Runnable logic) {
		super(size, logic);
		if (GlobalTracePoints.LTMemory57.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory57, size, System.identityHashCode(this));
	}

	/**
	 * <p>Constructs a LTMemory.
	 * @param initial initial size in bytes.
	 * @param maximum maximum size in bytes.
	*/
	public LTMemory(long initial, long maximum) {
		super(initial, maximum, true);
		if (GlobalTracePoints.LTMemory58.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory58, initial, maximum, System.identityHashCode(this));
}

	/**
	 * <p>Constructs a LTMemory.
	 * @param initial initial size in bytes.
	 * @param maximum maximum size in bytes.
	 * @param logic a Runnable associated with the LTMemory.
	*/
	public LTMemory(long initial, long maximum, Runnable logic) {
		super(initial, maximum, logic, true);
		if (GlobalTracePoints.LTMemory59.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory59, initial, maximum, System.identityHashCode(this));
}

	/**
	 * <p>Constructs a LTMemory.
	 * @param size a SizeEstimator whose estimate is the memory area size.
	*/
	public LTMemory(SizeEstimator size) {
		super(size);
		// getEstimate is called a second time here, only for tracing. Any size given to the
		// superclass is not reused.
		if (GlobalTracePoints.LTMemory60.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory60, size.getEstimate(), System.identityHashCode(this));
}

	/**
	 * <p>Constructs a LTMemory.
	 * @param size a SizeEstimator whose estimate is the memory area size.
	 * @param logic a Runnable associated with the LTMemory.
	*/
	public LTMemory(SizeEstimator size, Runnable logic) {
		super(size, logic);
		if (GlobalTracePoints.LTMemory61.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory61, size.getEstimate(), System.identityHashCode(this));
	}

	/**
	 * <p>Constructs a LTMemory.
	 * @param initial a SizeEstimator whose estimate is the initial size.
	 * @param maximum a SizeEstimator whose estimate is the maximum size.
	*/
	public LTMemory(SizeEstimator initial, SizeEstimator maximum) {
		super(initial, maximum);
		if (GlobalTracePoints.LTMemory62.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory62, initial.getEstimate(), maximum.getEstimate(), System.identityHashCode(this));
}

	/**
	 * <p>Constructs a LTMemory.
	 * @param initial a SizeEstimator whose estimate is the initial size.
	 * @param maximum a SizeEstimator whose estimate is the maximum size.
	 * @param logic a Runnable associated with the LTMemory.
	*/
	public LTMemory(SizeEstimator initial, SizeEstimator maximum, Runnable logic) {
		super(initial, maximum, logic);
		if (GlobalTracePoints.LTMemory63.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTMemory63, initial.getEstimate(), maximum.getEstimate(), System.identityHashCode(this));
	}
	
	String namePrefix() {
		return "(LTMemory) ";
	}

	/**
	 * Each call consumes a new value from the shared counter.
	 */
	long assignID() {
		return count.increment();
	}	
}
