/*
 * Builds a real-time thread that must not touch heap memory. Java requires the superclass
 * constructor to run first, so each public constructor argument passes through a static check
 * helper inside the super(...) call. Each helper throws IllegalArgumentException when
 * MemoryArea.isUnsafeNHRTReference flags the object. After construction, checkNHRTUse, safeArea
 * and safeRef compare a memory-space reference against the heap's memorySpaceRef and either raise
 * MemoryAccessError or substitute immortal memory.
 */
package javax.realtime;

import com.ibm.oti.util.Msg;
import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * A real-time thread that may not use or reference heap memory. Its memory
 * area must be given and must not be heap memory.
 */

public class NoHeapRealtimeThread extends RealtimeThread {
	/**
	 * True unless the property is set to "no" in any letter case, so both an unset property and
	 * any other value enable the heap helper.
	 */
	static final boolean useHeapHelper = System.getProperty("com.ibm.realtime.HandleNHRTIndirectHeapInteraction") == null
	 || ! System.getProperty("com.ibm.realtime.HandleNHRTIndirectHeapInteraction").equalsIgnoreCase("no");
	
	static {
		MemoryAccessError mae = new MemoryAccessError("Initialize class ready for MemoryAccessError"); //$NON-NLS-1$
		mae.getStackTrace(); // prepare what is needed to raise a MemoryAccessError later
		Msg.getString("K0319", "");
	}

	public NoHeapRealtimeThread(SchedulingParameters scheduling, MemoryArea area) {
		this(scheduling, null, null, area, null, null);
	}
	
	public NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryArea area) {
		this (scheduling, release, null, area, null, null);
	}
	
	public NoHeapRealtimeThread(SchedulingParameters scheduling,
			ReleaseParameters release,
			MemoryParameters memory,
			MemoryArea area,
			ProcessingGroupParameters group,
			Runnable logic) {
		// The checks run as argument expressions, left to right, before the superclass
		// constructor. A rejected argument therefore throws before any thread state exists, and
		// releaseCheck may pass on a clone instead of the original.
		super(schedulingCheck(scheduling), 
		      releaseCheck(release),
		      memoryCheck(memory),
		      memoryAreaCheck(area),
		      groupCheck(group),
		      logicCheck(logic));
		// Prefixes the inherited name, so a thread named "Thread-3" becomes "NHThread-3".
		setName("NH"+getName()); //$NON-NLS-1$
		if (useHeapHelper) {
			heapHelper = new J9NHRTHeapHelper();
		}
		if (GlobalTracePoints.NoHeapRealtimeThread54.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.NoHeapRealtimeThread54, System.identityHashCode(this)); 
		}
	}
	
	/**
	 * This package-private path skips every check, passes a null memory area and keeps the
	 * unprefixed name.
	 */
	NoHeapRealtimeThread(SchedulingParameters scheduling,
			ReleaseParameters release,
			MemoryParameters memory,
			Runnable logic) {
		super(scheduling, release, memory, null, null, logic);
		if (useHeapHelper) {		
			heapHelper = new J9NHRTHeapHelper();
		}

	}

	public void start() {
		super.start();
	}
	
	void checkNHRTHeapReference(Object o, String type) {
		sCheckNHRTHeapReference(o, type);
	}
	
	private static void sCheckNHRTHeapReference(Object o, String type) {
		if (MemoryArea.isUnsafeNHRTReference(o)) {
			throw new IllegalArgumentException("NoHeapRealtimeThread " + type + " references heap memory"); //$NON-NLS-1$
		}
	}

	private static SchedulingParameters schedulingCheck(SchedulingParameters sched) {
		sCheckNHRTHeapReference(sched, "SchedulingParameters"); //$NON-NLS-1$
		return sched;
	}

	private static ReleaseParameters releaseCheck(ReleaseParameters parms) {
		// without release parameters, use a copy of the calling real-time thread's
		if (parms == null) {
			// A null argument is replaced by a clone of the caller's release parameters only when
			// the caller is a RealtimeThread. Otherwise it stays null and is checked as null.
			Thread callerThread = Thread.currentThread();
			if (callerThread instanceof RealtimeThread) {
				parms = (ReleaseParameters) ((RealtimeThread) callerThread)
						.getReleaseParameters().clone();
			}
		}
		sCheckNHRTHeapReference(parms, "ReleaseParameters"); //$NON-NLS-1$
		return parms;
	}

	private static MemoryParameters memoryCheck(MemoryParameters parms) {
		sCheckNHRTHeapReference(parms, "MemoryParameters"); //$NON-NLS-1$
		return parms;
	}

	private static MemoryArea memoryAreaCheck(MemoryArea area) {
		// A null area or the heap singleton is rejected by identity before the general
		// heap-reference check runs.
		if (area == null || area == HeapMemory.instance()) {
			throw new IllegalArgumentException("MemoryArea"); //$NON-NLS-1$
		}
		sCheckNHRTHeapReference(area, "MemoryArea"); //$NON-NLS-1$
		return area;
	}

	private static ProcessingGroupParameters groupCheck(ProcessingGroupParameters group) {
		sCheckNHRTHeapReference(group, "ProcessingGroupParameters"); //$NON-NLS-1$
		return group;
	}

	private static Runnable logicCheck(Runnable logic) {
		sCheckNHRTHeapReference(logic, "Runnable"); //$NON-NLS-1$
		return logic;
	}

	/**
	 * Always throws, so callers never continue past it.
	 */
	void checkNHRTHeapUse() {
		throw new MemoryAccessError(HeapMemory.instance() + " cannot be used by "
			+ this);
	}

	 
	void checkNHRTUse(long ref) {
		// Only the heap's reference is refused; any other reference returns normally.
		if (ref == HeapMemory.instance().memorySpaceRef) {
			checkNHRTHeapUse();
		}
	}

	MemoryArea safeArea(long ref) {
		MemoryArea area;
		// The heap is swapped for immortal memory, and every other reference is resolved by the
		// superclass.
		if (ref == HeapMemory.instance().memorySpaceRef) {
			area = ImmortalMemory.instance();
		} else {
			area = super.safeArea(ref);
		}
		return area;
	}

	long safeRef(long ref) {
		long safeRef;
		// Mirrors safeArea but returns a raw reference: the heap maps to immortal memory's
		// memorySpaceRef.
		if (ref == HeapMemory.instance().memorySpaceRef) {
			safeRef = ImmortalMemory.instance().memorySpaceRef;
		} else {
			safeRef = super.safeRef(ref);
		}
		return safeRef;
	}

}
