package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * Releases arriving closer together than the minimum interarrival time (MIT) are handled according
 * to mitViolationBehavior, which defaults to SAVE.
 */
public class SporadicParameters extends AperiodicParameters {

  // Strings specifying MIT violation behavior.
  /**
   * Identifies MIT violation behavior in which an exception is thrown.
   */
  public static final String mitViolationExcept = "EXCEPT".intern();
  /**
   * Identifies MIT violation behavior in which the handler's release is
   * ignored.
   */
  public static final String mitViolationIgnore = "IGNORE".intern();
  /**
   * Identifies MIT violation behavior in which the previous release is
   * replaced.
   * 
   * @see javax.realtime.AsyncEventHandler#getReleaseParameters
   */
  public static final String mitViolationReplace = "REPLACE".intern();
  /**
   * Identifies MIT violation behavior in which the release is delayed so as to
   * satisfy the minimum interarrival time constraint and possibly saved.
   */
  public static final String mitViolationSave = "SAVE".intern();

  /**
   * Minimum interarrival time between two releases.
   */
  private RelativeTime minInterarrival;
  
  private long effectiveMinInterarrival;

  /**
   * String specifying handler behavior on release when a minimum interarrival
   * time (MIT) is violated.
   */
  private String mitViolationBehavior;
  
  private long nextExpectedArrivalTime;
  
  private long nextAllowedExecutionTime;
  
  // lock to guarantee that "SAVE" threads preserve FIFO order
  private Object lock = new Object();

  /**
   * A null minInterarrival reaches setMinimumInterarrival and throws IllegalArgumentException.
   */
  public SporadicParameters(RelativeTime minInterarrival) {
    // The parameter fields of AperiodicParameters will be set to their default
    // values.
    this(minInterarrival, null, null, null, null);
  }

  public SporadicParameters(RelativeTime minInterarrival, RelativeTime cost, RelativeTime deadline,
      AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
    super(cost, deadline, overrunHandler, missHandler, true);
    // The MIT must be set before setDeadline. The default deadline comes from
    // _J9_getDefaultDeadline, which reads minInterarrival, and that field is still unset while the
    // superclass constructor runs.
    setMinimumInterarrival(minInterarrival);
    mitViolationBehavior = mitViolationSave;
    setDeadline(deadline);
  }
  
  /**
   * Any valid set of release parameters are "feasible"; bounding the load
   * is unnecessary because the MITViolation mechanism does it.
   * 
   * @return true 
   */
  @Override
  boolean isFeasibleReleaseParameters() {
    // Release parameters here are always reported feasible, so changing them never moves the
    // scheduler's non-feasible count.
    return true;
  }

  @Override
  void cloneTimeValues() {
    super.cloneTimeValues();
    // The copy gets its own RelativeTime; effectiveMinInterarrival is a long and is copied by
    // value.
    if (minInterarrival != null) minInterarrival = (RelativeTime)minInterarrival.clone();
  }
    
  /**
   * Set the MIT (minimum inter-arrival time) violation behaviour. Ths string
   * specifies the handler's behaviour on its release if a minimum interarrival
   * time is violated.
   * 
   * @param behavior
   *          string set to one of the acceptable violation behaviors: EXCEPT,
   *          SAVE, IGNORE, or REPLACE
   */
  public void setMitViolationBehavior(String behavior) {
    if (GlobalTracePoints.SporadicParameters0.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.SporadicParameters0, behavior, System.identityHashCode(this));
    }
    // Strings are compared by identity, so only these constants or equal interned strings are
    // accepted. For example, new String("SAVE") is rejected.
    if (behavior == mitViolationExcept 
        || behavior == mitViolationIgnore 
        || behavior == mitViolationReplace
        || behavior == mitViolationSave) {
      mitViolationBehavior = behavior;
    } else {
      throw new IllegalArgumentException("Unsupported MIT violation behavior");
    }
  }

  /**
   * This allows the getting of how an attempt to fire a handler before the
   * minimum interarrival time is treated.
   * 
   * @return the String mitViolationExcept, mitViolationIgnore,
   *         mitViolationReplace or mitViolationSave.
   */
  public String getMitViolationBehavior() {
    return mitViolationBehavior;
  }

  /**
   * This sets the release parameters of the handler if the default scheduler
   * is currently feasible; otherwise they are unaffected.
   * 
   * @param interarrival
   *          new minimum interarrival time for the handler.
   * @param cost
   *          new cost for the handler's thread.
   * @param deadline
   *          new deadline time for the handler's thread.
   * @return true if the parameters were set, false if they were left
   *         unmodified.
   */
  public boolean setIfFeasible(RelativeTime interarrival, RelativeTime cost, RelativeTime deadline) {
    boolean feasible;
    if (GlobalTracePoints.SporadicParameters1.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.SporadicParameters1, System.identityHashCode(this));
    }
    // Only the scheduler's current feasibility is checked, not the effect of the new values.
    feasible = Scheduler.getDefaultScheduler().isFeasible();
    if (feasible) {
      setMinimumInterarrival(interarrival);
      setCost(cost);
      setDeadline(deadline);
    }
    if (GlobalTracePoints.SporadicParameters2.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.SporadicParameters2, feasible ? 1 : 0);
    }
    return feasible;
  }

  /**
   * Minimum interarrival time accessor.
   * 
   * @return the shortest delay between occurrences of the fire method of the
   *         event associated with this object.
   */
  public RelativeTime getMinimumInterarrival() {
    return minInterarrival;
  }

  /**
   * Minimum interarrival time mutator.
   * 
   * @param minimum
   *          new minimum interarrival time; must be non-null
   * 
   * 
   * @throws IllegalArgumentException
   *           if minimum is null or not greather than zero (0).
   */
  public void setMinimumInterarrival(RelativeTime minimum) {
    // Zero and negative intervals are rejected, as well as null.
    if (minimum == null || minimum._J9_compareToZero() <= 0) {
      throw new IllegalArgumentException("minimum is null or "
          + "not greater than zero");
    }
    minInterarrival = minimum;
    
    // The value is cached in nanoseconds so the release path compares plain longs. For example, 10
    // ms is stored as 10,000,000.
    effectiveMinInterarrival = minimum._J9_convertToNanos();
    if (GlobalTracePoints.SporadicParameters3.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.SporadicParameters3, effectiveMinInterarrival, System.identityHashCode(this));
    }
  }

  @Override
  RelativeTime _J9_getDefaultDeadline() {
    // This has the side effect of setting effectiveDeadline to the MIT.
    effectiveDeadline = effectiveMinInterarrival;
    RelativeTime deadline = null;
    // The caller gets a separate copy, so changing the returned deadline does not change
    // minInterarrival.
    deadline = RelativeTime.allocate(this);
    deadline._J9_set(minInterarrival);
    return deadline;
  }

  @Override
  boolean isSporadicParametersSaveMode() {
    // equals() gives the same answer as the == tests elsewhere, because the field only ever holds
    // one of the four constants.
    if (mitViolationSave.equals(mitViolationBehavior)) {
      return true;
    } else {
      return false;
    }
  }
      
  @Override
  void handlePreRelease() {
    // SAVE mode delays the release itself rather than rejecting it.
    if (mitViolationBehavior == mitViolationSave) {
      AbsoluteTime currentTime = Clock.getRealtimeClock().getTime();
      // The lock stays held across the sleep, so a second release waits until the first has
      // finished its delay before computing its own.
      synchronized (lock) {
        if (nextAllowedExecutionTime > currentTime._J9_convertToNanos()) {
          HighResolutionTime.sleepOrWaitUntil(nextAllowedExecutionTime, false, this);
        }
        // The next allowed time is measured from after any sleep. For example, with an MIT of 10
        // ms, a release at 0 allows the next at 10 ms; a release at 4 ms sleeps until 10 ms and
        // then allows the next at 20 ms.
        nextAllowedExecutionTime = J9RealtimeClock.getFutureTimeNanos(effectiveMinInterarrival);
      }    
    }    
  }
  
  @Override
  boolean _J9_processArrival(AsyncEventHandler handler) {
    RuntimeException queueOverflowException = null;
    try {
      // A rejection by the superclass returns false before the MIT window is touched. A queue
      // overflow is held back so that the MIT check decides first which exception is thrown.
      if (!super._J9_processArrival(handler)) return false;
    } catch (ArrivalTimeQueueOverflowException e) {
      queueOverflowException = e;
    }
    AbsoluteTime currentTime = Clock.getRealtimeClock().getTime();
    // SAVE never counts as a violation here, because its spacing is enforced in handlePreRelease.
    if (mitViolationBehavior != mitViolationSave && nextExpectedArrivalTime > currentTime._J9_convertToNanos()) {
      if (mitViolationBehavior == mitViolationExcept) {
        // Under EXCEPT, an MIT violation takes precedence over a held queue overflow.
        throw new MITViolationException();
      }
      
      if (queueOverflowException != null) {
        throw queueOverflowException;
      }
      
      // Under REPLACE, the server thread's aperiodic deadline is recomputed only if its pending
      // timer entry was actually removed.
      if (mitViolationBehavior == mitViolationReplace) {
        J9ServerThread server = handler.associatedServerThread;
        if (server != null && server.thread.timer != null && server.thread.timer._J9_removeFromQueue()) {
          server.thread._J9_setAperiodicThreadDeadline();
        }
      }
      // A violating arrival leaves nextExpectedArrivalTime unchanged, so the window is always
      // measured from the last accepted arrival.
      return false;
    }
    
    if (queueOverflowException != null) {
      throw queueOverflowException;
    }
    
    // For example, with an MIT of 10 ms, an arrival accepted at time t means arrivals before t +
    // 10 ms violate the MIT.
    nextExpectedArrivalTime = J9RealtimeClock.getFutureTimeNanos(effectiveMinInterarrival);
    return true;
  }
  
}
