package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * This class implements a variable-time scoped memory area.
 * Memory allocated in the scope is reclaimed when the scope is exited.
 *
 * @see     ScopedMemory
 */
public class VTMemory
  extends ScopedMemory
{

  /**
   * Counter shared by all VTMemory instances, so assignID() values are distinct only among
   * VTMemory areas.
   */
  private static final J9SynchronizedCounter count =
    new J9SynchronizedCounter(0);

  /**
   * Create.
   *
   * @param size     long, size of backing store in bytes.
   */
  public VTMemory(long size) {
    super(size);
    // Tracing happens after super(), so it records the size of an area that was built
    // successfully.
    if (GlobalTracePoints.VTMemory2.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory2, size,
          System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param size     long, size of backing store in bytes.
   * @param logic    <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   */
  public VTMemory(long size, Runnable logic) {
    super(size, logic);
    if (GlobalTracePoints.VTMemory3.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory3, size,
          System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param initial      long, size of backing store in bytes.
   * @param maximum      long, size of virtual memory which may be consumed in bytes.
   */
  public VTMemory(long initial, long maximum) {
    super(initial, maximum, true);
    if (GlobalTracePoints.VTMemory4.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory4, initial,
          maximum, System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param initial      long, size of backing store in bytes.
   * @param maximum      long, size of virtual memory which may be consumed in bytes.
   * @param logic    <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   */
  public VTMemory(long initial, long maximum, Runnable logic) {
    super(initial, maximum, logic, true);
    if (GlobalTracePoints.VTMemory5.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory5, initial,
          maximum, System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param size         <code>javax.realtime.SizeEstimator</code> describing the backing store size.
   */
  public VTMemory(SizeEstimator size) {
    // super(size) runs before size.getEstimate() is used for tracing.
    super(size);
    if (GlobalTracePoints.VTMemory6.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory6,
          size.getEstimate(), System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param size         <code>javax.realtime.SizeEstimator</code> describing the backing store size.
   * @param logic    <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   */
  public VTMemory(SizeEstimator size, Runnable logic) {
    super(size, logic);
    if (GlobalTracePoints.VTMemory7.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory7,
          size.getEstimate(), System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param initial      <code>javax.realtime.SizeEstimator</code> describing the initial backing store size.
   * @param maximum      <code>SizeEstimator</code> describing the maximum backing store size.
   */
  public VTMemory(SizeEstimator initial, SizeEstimator maximum) {
    super(initial, maximum);
    if (GlobalTracePoints.VTMemory8.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory8,
          initial.getEstimate(), maximum.getEstimate(),
          System.identityHashCode(this));
    }
  }

  /**
   * Create.
   *
   * @param initial      <code>javax.realtime.SizeEstimator</code> describing the initial backing store size.
   * @param maximum      <code>SizeEstimator</code> describing the maximum backing store size.
   * @param logic    <code>java.lang.Runnable</code> whose <code>run</code> method will
   *                 be called when this scope is entered.
   */
  public VTMemory(SizeEstimator initial, SizeEstimator maximum, Runnable logic) {
    super(initial, maximum, logic);
    if (GlobalTracePoints.VTMemory9.enabled()) {
      RealtimeTrace.scopesLogger.trace(GlobalTracePoints.VTMemory9,
          initial.getEstimate(), maximum.getEstimate(),
          System.identityHashCode(this));
    }
  }

  /**
   * Text placed in front of this area's name to mark its kind.
   */
  String namePrefix() {
    return "(VTMemory) ";
  }

  /**
   * Each call takes a new value from the class-wide counter.
   */
  long assignID() {
    return count.increment();
  }

}
