package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * This class implements a variable-time scoped memory area whose backing
 * store is allocated from physical memory.
 * Memory allocated in the scope is reclaimed when the scope is exited.
 *
 * @see     ScopedMemory
 */
public class VTPhysicalMemory
  extends ScopedMemory
{

  /**
   * Counter separate from VTMemory's, so IDs are distinct only among VTPhysicalMemory areas.
   */
  private static final J9SynchronizedCounter count =
    new J9SynchronizedCounter(0);

  /**
   * -1 when the caller gave no base. checkBase() never passes a negative value, so -1 cannot be
   * confused with a requested base.
   */
  private long physicalBase;

  /**
   * Create a physical backing store with size <code>size</code> and type
   * <code>type</code>.
   *
   * @param type     of this memory area.
   * @param size     <code>long</code> size of the backing store.
   * @throws         SecurityException if access to physical memory is
   *                 not permitted.
   * @throws         MemoryTypeConflictException if the type cannot be
   *                 satisfied.
   * @throws         SizeOutOfBoundsException if <code>size</code> is invalid.
   * @throws         UnsupportedPhysicalMemoryException If the requested
   *                 physical memory is not supported.
   * @throws         IllegalArgumentException If the <code>type</code> is
   *                 invalid.
   */
  public VTPhysicalMemory(Object type, long size)
    throws SecurityException, IllegalArgumentException,
    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
    MemoryTypeConflictException {
    // Initial and maximum sizes are both size, so the backing store has a fixed size.
    super(size, size, false);
    initialize(type, -1L);
    if (GlobalTracePoints.VTPhysicalMemory35.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTPhysicalMemory35,
          size, System.identityHashCode(this));
    }
  }

  /**
   * Create a physical backing store with size <code>size</code> and type
   * <code>type</code>.
   *
   * @param type     of this memory area.
   * @param size     <code>long</code> size of the backing store.
   * @param r        <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   * @throws         SecurityException if access to physical memory is
   *                 not permitted.
   * @throws         MemoryTypeConflictException if the type cannot be
   *                 satisfied.
   * @throws         SizeOutOfBoundsException if <code>size</code> is invalid.
   * @throws         UnsupportedPhysicalMemoryException If the requested
   *                 physical memory is not supported.
   * @throws         IllegalArgumentException If the <code>type</code> is
   *                 invalid.
   */
  public VTPhysicalMemory(Object type, long size, Runnable r)
    throws SecurityException, IllegalArgumentException,
    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
    MemoryTypeConflictException {
    super(size, size, r, false);
    initialize(type, -1L);
    if (GlobalTracePoints.VTPhysicalMemory36.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTPhysicalMemory36,
          size, System.identityHashCode(this));
    }
  }

  /**
   * Create a physical backing store at <code>base</code> with
   * <code>size</code> and type <code>type</code>.
   *
   * @param type     of this memory area.
   * @param base     <code>long</code> physical base of the backing store.
   * @param size     <code>long</code> size of the backing store.
   * @throws         OffsetOutOfBoundsException if the <code>base</code> is negative.
   */
  public VTPhysicalMemory(Object type, long base, long size) {
    // The base is checked only after super() has run, because super() must be the first statement.
    super(size, size, false);
    initialize(type, checkBase(base));
    if (GlobalTracePoints.VTPhysicalMemory37.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTPhysicalMemory37,
          base, size, System.identityHashCode(this));
    }
  }

  /**
   * Create a physical backing store at <code>base</code> with
   * <code>size</code> and type <code>type</code>.
   *
   * @param type     of this memory area.
   * @param base     <code>long</code> physical base of the backing store.
   * @param size     <code>long</code> size of the backing store.
   * @param r        <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   * @throws         OffsetOutOfBoundsException if the <code>base</code> is negative.
   */
  public VTPhysicalMemory(Object type, long base, long size, Runnable r) {
    super(size, size, r, false);
    initialize(type, checkBase(base));
    if (GlobalTracePoints.VTPhysicalMemory38.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTPhysicalMemory38,
          base, size, System.identityHashCode(this));
    }
  }

  /**
   * The size is validated in a static helper because this(...) must be the first statement. A null
   * estimator fails here before any superclass work.
   */
  private static long getSize(SizeEstimator s) {
    if (s == null) {
      throw new IllegalArgumentException();
    }

    return s.getEstimate();
  }

  /**
   * Create a physical backing store at <code>base</code> with
   * <code>size</code> and type <code>type</code>.
   *
   * @param type     of this memory area.
   * @param base     <code>long</code> physical base of the backing store.
   * @param size     estimate of the size of the backing store.
   * @param logic    <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   * @throws         IllegalArgumentException If <code>size</code> is
   *                 <code>null</code>.
   * @throws         OffsetOutOfBoundsException if the <code>base</code> is negative.
   */
  public VTPhysicalMemory(Object type, long base, SizeEstimator size,
                          Runnable logic) {
    // A null size throws IllegalArgumentException before the base is checked.
    this(type, base, getSize(size), logic);
  }

  /**
   * Create a physical backing store at <code>base</code> with
   * <code>size</code> and type <code>type</code>.
   *
   * @param type     of this memory area.
   * @param base     <code>long</code> physical base of the backing store.
   * @param size     estimate of the size of the backing store.
   * @throws         IllegalArgumentException If <code>size</code> is
   *                 <code>null</code>.
   * @throws         OffsetOutOfBoundsException if the <code>base</code> is negative.
   */
  public VTPhysicalMemory(Object type, long base, SizeEstimator size) {
    this(type, base, getSize(size));
  }

  /**
   * Create a physical backing store with size <code>size</code> and type
   * <code>type</code>.
   *
   * @param type     of this memory area.
   * @param size     estimate of the size of the backing store.
   * @throws         IllegalArgumentException If <code>size</code> is
   *                 <code>null</code>.
   */
  public VTPhysicalMemory(Object type, SizeEstimator size) {
    this(type, getSize(size));
  }

  /**
   * Create a physical backing store with size <code>size</code> and type
   * <code>type</code>.
   *
   * @param type     of this memory area.
   * @param size     estimate of the size of the backing store.
   * @param logic    <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   * @throws         IllegalArgumentException If <code>size</code> is
   *                 <code>null</code>.
   */
  public VTPhysicalMemory(Object type, SizeEstimator size, Runnable logic) {
    this(type, getSize(size), logic);
  }

  /**
   * Rejects negative bases with OffsetOutOfBoundsException. Zero and positive bases pass through
   * unchanged.
   */
  private static long checkBase(long base) {
    if (base < 0) {
      throw new OffsetOutOfBoundsException();
    }

    return base;
  }

  String namePrefix() {
    return "(VTPhysicalMemory) ";
  }

  long assignID() {
    return count.increment();
  }

  private void initialize(Object type, long base) {
    // The access check runs before any mapping or backing-store creation, so a refused caller maps
    // nothing.
    RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
    if (rs != null) {
      rs.checkAccessPhysical();
    }

    physicalBase = base;
    // Order matters: the region is mapped first, then the backing store is created, then it is
    // pointed at the mapped address.
    long mappedBase = PhysicalMemoryManager.map(type, physicalBase, size);

    // Create the backing store
    create(getMaximumSize(), false, true);

    // assign the mapped base
    assign_base0(memorySpaceRef, mappedBase);
    J9Utils.initializeClasses();
  }
}
