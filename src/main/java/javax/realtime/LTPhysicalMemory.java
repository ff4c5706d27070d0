package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * <p>A linear-time allocation scoped memory area mapped onto physical memory.
 */
public class LTPhysicalMemory extends ScopedMemory {
	/**
	 * A separate counter from LTMemory's, so IDs of the two types can coincide.
	 */
	private static final J9SynchronizedCounter count = new J9SynchronizedCounter(0);
	
	/**
	 * Holds -1 when the constructor was given no base address.
	 */
	private long physicalBase;

	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type and size.
	 * @param type the physical memory type
	 * @param size the size in bytes
	 */
	public LTPhysicalMemory(Object type, long size) throws SecurityException,
			IllegalArgumentException, SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException {
		// Initial and maximum are both the given size, so this area is fixed-size.
		super(size, size, false);
		if (GlobalTracePoints.LTPhysicalMemory10.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory10, size, System.identityHashCode(this));
		initialize(type, -1);
		if (GlobalTracePoints.LTPhysicalMemory11.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory11);
	}
	
	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type and size, with a Runnable.
	 * @param type the physical memory type
	 * @param size the size in bytes
	 * @param r the logic associated with the memory area
	 */
	public LTPhysicalMemory(Object type, long size, Runnable r) throws SecurityException,
			IllegalArgumentException, SizeOutOfBoundsException,
			UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException {
		super(size, size, r, false);
		if (GlobalTracePoints.LTPhysicalMemory12.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory12, size, System.identityHashCode(this));
		initialize(type, -1);
		if (GlobalTracePoints.LTPhysicalMemory13.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory13, size, System.identityHashCode(this));
}

	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type, base and size.
	 * @param type the physical memory type
	 * @param base the physical base address
	 * @param size the size in bytes
	 * @throws OffsetOutOfBoundsException if base is less than zero
	 */
	public LTPhysicalMemory(Object type, long base, long size) {
		super(size, size, false);
		if (GlobalTracePoints.LTPhysicalMemory14.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory14, base, size, System.identityHashCode(this));
		// checkBase runs before initialize, so a negative base throws OffsetOutOfBoundsException
		// before any security check or mapping. Zero is accepted.
		initialize(type, checkBase(base));
		if (GlobalTracePoints.LTPhysicalMemory15.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory15);
	}

	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type, base and size, with a Runnable.
	 * @param type the physical memory type
	 * @param base the physical base address
	 * @param size the size in bytes
	 * @param r the logic associated with the memory area
	 * @throws OffsetOutOfBoundsException if base is less than zero
	 */
	public LTPhysicalMemory(Object type, long base, long size, Runnable r) {
		super(size, size, r, false);
		if (GlobalTracePoints.LTPhysicalMemory16.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory16, size, System.identityHashCode(this));
		initialize(type, checkBase(base));
		if (GlobalTracePoints.LTPhysicalMemory17.enabled())	RealtimeTrace.scopesLogger.trace(GlobalTracePoints.LTPhysicalMemory17);
}

	/**
	 * Must be static because it computes a this(...) argument before the object exists. A null
	 * estimator throws IllegalArgumentException rather than a NullPointerException.
	 */
	private static long getSize(SizeEstimator s) {
		if (s == null) throw new IllegalArgumentException();
		return s.getEstimate();
	}
	
	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type, base and estimated size, with a Runnable.
	 * @param type the physical memory type
	 * @param base the physical base address
	 * @param size a SizeEstimator whose estimate is the memory area size
	 * @param r the logic associated with the memory area
	 * @throws IllegalArgumentException if size is null
	 */
	public LTPhysicalMemory(Object type, long base, SizeEstimator size, Runnable r) {
		this(type, base, getSize(size), r);
	}

	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type, base and estimated size.
	 * @param type the physical memory type
	 * @param base the physical base address
	 * @param size a SizeEstimator whose estimate is the memory area size
	 * @throws IllegalArgumentException if size is null
	 */
	public LTPhysicalMemory(Object type, long base, SizeEstimator size) {
		this(type, base, getSize(size));
	}

	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type and estimated size.
	 * @param type the physical memory type
	 * @param size a SizeEstimator whose estimate is the memory area size
	 * @throws IllegalArgumentException if size is null
	 */
	public LTPhysicalMemory(Object type, SizeEstimator size) {
		this(type, getSize(size));
	}

	/**
	 * <p>Constructs a LTPhysicalMemory of the given memory type and estimated size, with a Runnable.
	 * @param type the physical memory type
	 * @param size a SizeEstimator whose estimate is the memory area size
	 * @param r the logic associated with the memory area
	 * @throws IllegalArgumentException if size is null
	 */
	public LTPhysicalMemory(Object type, SizeEstimator size, Runnable r) {
		this(type, getSize(size), r);
	}
	
	private static long checkBase(long base) {
		if (base < 0) throw new OffsetOutOfBoundsException();
		return base;
	}
	
	String namePrefix() {
		return "(LTPhysicalMemory) ";
	}
	
	long assignID() {
		return count.increment();
	}	
	
	/**
	 * Order matters. The permission check comes first, so a denied caller maps nothing. Then the
	 * memory is mapped, the area is created at its maximum size, its base is pointed at the mapped
	 * address, and the one-time class initialization is triggered last.
	 */
	private void initialize(Object type, long base) {
		RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
		if (rs != null) {
			rs.checkAccessPhysical();
		}
		physicalBase = base;
		// Uses the size already stored by the superclass constructor, which equals the requested
		// size.
		long mappedBase = PhysicalMemoryManager.map(type, physicalBase, super.size);
		create(getMaximumSize(), false, true);
		assign_base0(super.memorySpaceRef, mappedBase);
		J9Utils.initializeClasses();
	}
}
