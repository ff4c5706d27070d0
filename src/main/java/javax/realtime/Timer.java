package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * This is the common superclass for <code>OneShotTimer</code> and
 * <code>PeriodicTimer</code>, which should be used in preference
 * to this class for the specific cases they are designed for.
 * <p>
 * A Timer cannot be fired directly and cannot be bound to a happening;
 * both {@link #fire()} and {@link #bindTo(String)} throw
 * {@link UnsupportedOperationException}.
 */
public abstract class Timer
  extends AsyncEvent {
 
  /**
   * A null clock argument is replaced by the realtime clock here, so the field is never null after
   * construction.
   */
  Clock clock;
  final Object lock;
  /**
   * Start time in nanoseconds. It is an offset from start() when relativeStartTime is set,
   * otherwise an absolute time on the clock.
   */
  private long startTime;
  /**
   * Absolute nanoseconds of the next firing. It is meaningful only while the timer is active.
   */
  long fireTime;
  boolean relativeStartTime;

  boolean enabled;
  boolean active;
  boolean destroyed;
  //Indicates if the timer has been fired once when start(false) has been called.
  boolean hasBeenFired;
  boolean hasEnteredMemoryAreas;
  /**
   * destroy() waits on lock until this count drops back to zero.
   */
  int firing;
  
  /**
   * Only the 0→1 and 1→0 transitions are reported to timState.
   */
  int numNonDaemonHandlers;
  /**
   * Compared with getNumberOfHandlers() in checkTimerQueue() to choose between the heap and
   * no-heap timer queues.
   */
  int numNonHeapHandlers;
  TimerReference prevInTimerQueue;
  TimerReference nextInTimerQueue;
  J9TimerThread.TimerThreadStatus timerThreadStatus;
  
  J9TimerState timState;

  /**
   * A temporary absolute time instance, used for all time calculations.
   */
  AbsoluteTime absTime;
  
  // Whether the timer was allocated in immortal memory.
  boolean isFromImmortal = fromRef == ImmortalMemory.instance().memorySpaceRef;
  
  // Whether the timer was allocated in heap memory.
  boolean isFromHeap = fromRef == HeapMemory.instance().memorySpaceRef;
  
  /**
   * Indirection object that points at a timer. Instances made in immortal memory are recycled
   * through a free list instead of being allocated again.
   */
  static class Reference implements TimerReference {
    Timer timer;
    /**
     * Head of the free list of immortal references. It is guarded by the static lock.
     */
    private static Reference immortalReferenceList;
    private static Object lock = new Object();
    private Reference next;
    boolean isCached;
    
    public Reference() {
      // Instances are created reflectively through MemoryArea.newInstance
    }
    
    public Timer getTimer() {
      return timer;
    }
    
    /**
     * Clears both the timer→reference and reference→timer links. Only immortal (cached) instances
     * go back on the free list; others are dropped.
     */
    public void removeReference() {
      // Unhook the timer from its self-reference
      timer.selfReference = null;
      timer = null;
      // Put the reference back in the cache list
      if (isCached) {
        synchronized(lock) {
          next = immortalReferenceList;
          immortalReferenceList = this;
        }
      }
    }
    
    /**
     * Only immortal requests can reuse a recycled reference. Any other area always gets a new
     * instance.
     */
    static Reference getReference(MemoryArea fromArea) {
      // Try getting a cached reference
      if (fromArea == ImmortalMemory.instance()) {
        synchronized(lock) {
          Reference r = immortalReferenceList;
          if (r != null) {
            immortalReferenceList = r.next;
            return r;
          }
        }
      }
      // Must create one
      return createReference(fromArea);
    }
    
    private static Reference createReference(MemoryArea fromArea) {
      try {
        Reference ref = (Reference)fromArea.newInstance(Reference.class);
        // Only references made in immortal memory are marked for recycling.
        ref.isCached = (fromArea == ImmortalMemory.instance());
        return (ref);
      } catch (InstantiationException e) {
        // Reflection failures are rethrown unchecked, with the original as cause, so callers need
        // no throws clause.
        throw (RuntimeException) new RuntimeException().initCause(e);
      } catch (IllegalAccessException e) {
        throw (RuntimeException) new RuntimeException().initCause(e);
      }
    }
  }
  
  interface TimerReference {
    Timer getTimer();
    void removeReference();
  }
  
  private TimerReference selfReference;  
  
    
  /**
   * Create a timer which fires at the given start time once started.
   *
   * @param start    The first time the timer should fire. If a <code>
   *                 RelativeTime</code> is specified then it is relative
   *                 to when the timer is started. If this is <code>
   *                 null</code> then the timer fires as soon as it is started.
   * @param clock    The clock that is associated with this Timer. If this
   *                 is null then {@link Clock#getRealtimeClock()} is used.
   * @param handler  The handler that is released when this Timer fires.
   *                 May be <code>null</code>.
   * @throws         IllegalArgumentException If <code>start</code> is a
   *                 negative <code>RelativeTime</code>.
   */ 
  protected Timer(HighResolutionTime start, Clock clock,
      AsyncEventHandler handler) {
    
    if (clock == null) {
      this.clock = Clock.getRealtimeClock();
    } else {
      this.clock = clock;
    }

    // A clock other than the realtime clock gets its own timer thread, created in the clock's own
    // memory area.
    if (!this.clock.equals(Clock.getRealtimeClock())) {
      MemoryArea mem = MemoryArea.getMemoryArea(this.clock);
      this.clock.createTimerThread(mem);
      timState = new J9CustomClockTimerState(this.clock);
    } else {
      timState = new J9RealtimeClockTimerState();
    }
    
    // Must be assigned before setHandler() below, which synchronizes on lock.
    lock = new Object();
    
    // The timer does not contribute to fireability until it is started.
    handlerList.setContributionToFireability(false);
    if (handler != null) {
      setHandler(handler);
    }

    setStartTime(start);
    
    absTime = new AbsoluteTime();
  }
  
  /**
   * Package constructor. The timer uses itself as lock and has a zero relative start, so it fires
   * as soon as it is started.
   */
  Timer() {
    clock = Clock.getRealtimeClock();
    lock = this;
    startTime = 0L;
    relativeStartTime = true;
    handlerList.setContributionToFireability(false);
    absTime = new AbsoluteTime();
    timState = new J9RealtimeClockTimerState();
  }
  
  boolean isPeriodicThreadTimer() {
    return false;
  }
  
  /**
   * Create a new <code>ReleaseParameters</code> suitable for handlers
   * of this Timer.
   * <p>
   * This implementation returns a new {@link AperiodicParameters}.
   *
   * @return         A new <code>ReleaseParameters</code>.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */
  public ReleaseParameters createReleaseParameters() {
    checkDestroyed();
    return new AperiodicParameters();
  }

  /**
   * Disable the Timer, that is do not release its handlers when it
   * fires. If the timer is already disabled then nothing occurs.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public void disable() {
    if (GlobalTracePoints.Timer8.enabled()) {
      RealtimeTrace.timersLogger.trace(
          GlobalTracePoints.Timer8, System.identityHashCode(this));
    }
    
    synchronized(lock) {
      checkDestroyed();
      enabled = false;
    }

    if (GlobalTracePoints.Timer9.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer9);
    }
  } 

  /**
   * Enable the Timer, that is allow it to fire. This only has an effect
   * if the timer is active. If the timer is already enabled then nothing
   * occurs.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public void enable() {
    if (GlobalTracePoints.Timer10.enabled()) {
      RealtimeTrace.timersLogger.trace(
          GlobalTracePoints.Timer10, System.identityHashCode(this));
    }
    
    synchronized(lock) {
      checkDestroyed();
      // An inactive timer stays disabled, so enable() before start() has no effect.
      if (active) {
        enabled = true;
        if (GlobalTracePoints.Timer11.enabled()) {
          RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer11);
        }
      }
    }
  } 

  /**
   * Destroy this Timer. The timer is stopped, its handlers are removed and
   * any later call to a method of this timer throws an
   * IllegalStateException. If the timer is currently being fired, this
   * method returns only after the firing has completed.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public void destroy() {
    if (GlobalTracePoints.Timer12.enabled()) {
      RealtimeTrace.timersLogger.trace(
          GlobalTracePoints.Timer12, System.identityHashCode(this));
    }
    
    // The timer is removed from the queue before waiting, so no new firing can begin. wait()
    // releases lock so an in-progress firing can finish. Interrupts are ignored and the wait
    // resumes.
    synchronized (lock) {
      checkDestroyed();
      if (active) {
        active = false;
        _J9_removeFromQueue();
      }
      handlerList.setContributionToFireability(false);
      setHandler(null);
      destroyed = true;
      
      while (firing > 0) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    
    // Undoes the one-time scope entry made in start(). This runs outside lock, after all firings
    // are done.
    if (hasEnteredMemoryAreas) {
      // Only scoped areas were entered when the timer was started
      if (fromScope) {
        ScopedMemory.exitAllAreas(fromRef);
      }
      hasEnteredMemoryAreas = false;
    }

    if (GlobalTracePoints.Timer13.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer13);
    }
  } 

  /**
   * Gets the clock which is related to this Timer.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public Clock getClock() {
    checkDestroyed();
    return clock;
  } 

  /**
   * Get the next time this Timer will fire.
   *
   * @throws         IllegalStateException If the Timer either has been
   *                 destroyed or is not active.
   */ 
  public AbsoluteTime getFireTime() {
    checkDestroyed();
    if (!active) {
      throw new IllegalStateException("Timer is not active");
    }
    // Yes this will induce garbage - if you don't like it don't call this method.
    AbsoluteTime t = new AbsoluteTime();
    // fireTime is kept in nanoseconds and converted on the timer's own clock.
    t._J9_set(fireTime, clock);
    return t;
  } 

  /**
   * Stores the next time this Timer will fire in <code>fireTime</code>.
   * If <code>fireTime</code> is <code>null</code> nothing is stored and
   * <code>null</code> is returned.
   *
   * @throws         IllegalStateException If the Timer either has been
   *                 destroyed or is not active.
   */ 
  public AbsoluteTime getFireTime(AbsoluteTime fireTime) {
    checkDestroyed();
    if (!active) {
      throw new IllegalStateException("Timer has been destroyed or is not active");
    }
    if (fireTime != null) {
      fireTime._J9_set(this.fireTime, clock);
    }
    return fireTime;
  } 

  /**
   * Indicate if this Timer is running; a Timer is running if it
   * is active and enabled.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public boolean isRunning() {
    checkDestroyed();
    return active && enabled;
  } 

  /**
   * Sets the Timer to the new start time. If the timer is active and has
   * not yet fired, its fire time is recomputed from the new start time.
   * If <code>start</code> is <code>null</code> nothing occurs.
   *
   * @param start    The new start time for the Timer.
   *
   * @throws         IllegalArgumentException If <code>start</code> is a
   *                 negative <code>RelativeTime</code> when converted to
   *                 nanoseconds.
   * @throws         IllegalStateException If the Timer has
   *                 been destroyed.
   */ 
  public void reschedule(HighResolutionTime start) {
    if (GlobalTracePoints.Timer14.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer14,
          startTime,  fireTime,  System.identityHashCode(this));
    }
    
    synchronized (lock) {
      checkDestroyed();
      if (start != null) {
        setStartTime(start);
        // Move the timer to its new position in the queue
        if (active && !hasBeenFired) {
          _J9_removeFromQueue();
          computeFireTime();
          _J9_addToQueue();
        }
      }
    }
    if (GlobalTracePoints.Timer15.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer15,
          startTime,  fireTime,  System.identityHashCode(this));
    }
  } 

  /**
   * Start this Timer enabled.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed or is already active.
   */ 
  public void start() {
    start(false);
  }
  
  /**
   * Start this Timer.
   *
   * @param disabled <code>true</code> if the timer should start disabled.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed or is already active.
   */ 
  public void start(boolean disabled) {
    if (GlobalTracePoints.Timer16.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer16,
          disabled ? 1L : 0L,  System.identityHashCode(this));
    }
    
    synchronized(lock) {
      checkDestroyed();
      
      if (active) {
        throw new IllegalStateException("Timer is already active");
      }
      
      // State and fireTime are set before the timer is queued, so a queued timer never carries
      // stale values.
      active = true;
      enabled = !disabled;
      hasBeenFired = false;
      computeFireTime();
      
      // A started timer contributes to the fireability of its handlers.
      handlerList.setContributionToFireability(true);
      
      _J9_addToQueue();
      
      // Scopes are entered only once across repeated start/stop cycles. destroy() exits them.
      if (!hasEnteredMemoryAreas) {
        // Only scoped areas need to be entered
        if (fromScope) {
          ScopedMemory.enterAllAreas(fromRef);
        }
        hasEnteredMemoryAreas = true;
      }
    }
    
    if (GlobalTracePoints.Timer17.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer17);
    }
  }
  
  /**
   * Stop this Timer; this will have no effect (and return false) if the
   * Timer has not yet been started or has stopped. Otherwise this will
   * stop the Timer and return true.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public boolean stop() {
    if (GlobalTracePoints.Timer18.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer18,
          System.identityHashCode(this));
    }
    
    synchronized(lock) {
      checkDestroyed();
      // enabled is cleared even when the timer was not active. A later start() sets it again.
      enabled = false;
      if (!active) {
        if (GlobalTracePoints.Timer19.enabled()) {
          RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer19);
        }
        return false;
      }
      _J9_removeFromQueue();
      active = false;
    }
    
    if (GlobalTracePoints.Timer20.enabled()) {
      RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer20);
    }
    return true;
  } 

  /**
   * Un-implement a method in the super class.
   */ 
  public void fire() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Un-implement a method in the super class.
   */
  public void bindTo(java.lang.String happening) {
    throw new UnsupportedOperationException("cannot call bindTo on a Timer object");
  }
  
  /**
   * Adds the handler to this Timer. If <code>asyncEventHandler</code> is
   * <code>null</code> nothing occurs.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public void addHandler(AsyncEventHandler asyncEventHandler) {
    checkDestroyed();
    if (asyncEventHandler != null) {
      if (GlobalTracePoints.Timer21.enabled()) {
        RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer21);
      }
      
      synchronized(lock) {
        thisHandler = asyncEventHandler;
        // Counters change only when the list reports a real addition, so adding the same handler
        // twice does not count it twice.
        if (handlerList.addHandler(asyncEventHandler)) {
          if (!asyncEventHandler.isDaemon()) {
            _J9_nonDaemonHandlerAdded();
          }
          if (asyncEventHandler.nonHeapHandler) {
            numNonHeapHandlers++;
          }
          // Check if the handler requires the use of a timer thread different from
          // the timer thread that the timer is currently being fired to.
          checkTimerQueue();
        }
      }
      
      if (GlobalTracePoints.Timer22.enabled()) {
        RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer22);
      }
    }
  }
  
  /**
   * If <code>asyncEventHandler</code> is associated with this
   * Timer, then remove it.
   * If <code>asyncEventHandler</code> is <code>null</code> nothing occurs.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public void removeHandler(AsyncEventHandler asyncEventHandler) {
    checkDestroyed();
    synchronized(lock) {
      if (asyncEventHandler != null) {
        if (GlobalTracePoints.Timer23.enabled()) {
          RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer23);
        }
        
        // Counters change only when the handler was actually in the list.
        if (handlerList.removeHandler(asyncEventHandler)) {
          if (!asyncEventHandler.isDaemon()) {
            _J9_nonDaemonHandlerRemoved();
          }
          if (asyncEventHandler.nonHeapHandler) {
            numNonHeapHandlers--;
          }
          // Check if the handler requires the use of a timer thread different from
          // the timer thread that the timer is currently being fired to.
          checkTimerQueue();
        }

        if (GlobalTracePoints.Timer24.enabled()) {
          RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer24);
        }
      }
    }
  }
  
  /**
   * Set this Timer's handler to <code>handler</code>, replacing any
   * previous handlers. If <code>handler</code> is <code>null</code> then
   * all handlers are removed.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public void setHandler(AsyncEventHandler handler) {
    checkDestroyed();
    synchronized (lock) {
      if (GlobalTracePoints.Timer25.enabled()) {
        RealtimeTrace.timersLogger.trace(GlobalTracePoints.Timer25);
      }
      
      // Counts are rebuilt from scratch, with at most the single new handler, and only when the
      // list actually changed.
      if (handlerList.setHandler(handler)) {
        _J9_allNonDaemonHandlersRemoved();
        numNonHeapHandlers = 0;
    
        if (handler != null) {
          if (!handler.isDaemon()) {
            _J9_nonDaemonHandlerAdded();
          }
          if (handler.nonHeapHandler) {
            numNonHeapHandlers++;
          }
          // Check if the handler requires the use of a timer thread different from
          // the timer thread that the timer is currently being fired to.
          checkTimerQueue();
        }
      }
    }
  } 

  /**
   * Compare <code>testHandler</code> with the handlers
   * associated with this.
   *
   * @throws         IllegalStateException If the <code>Timer</code> has
   *                 been destroyed.
   */ 
  public boolean handledBy(AsyncEventHandler testHandler) {
    checkDestroyed();
    return super.handledBy(testHandler);
  } 
  
  /**
   * active is tested under lock, so a concurrent stop() or destroy() prevents the firing.
   * hasBeenFired stops reschedule() from requeueing.
   */
  void _J9_fireTimer() {
    synchronized (lock) {
      // If the timer has been stopped then it must not fire,
      // so the test is done with the lock held.
      if (active) {
        _J9_fireTimerInternal();
        hasBeenFired = true;
      }
    }
  }

  /**
   * Adds the timer to the queue.
   */
  void _J9_addToQueue() {
    timState._J9_addToQueue(this);
  } 
  
  /**
   * Removes the timer from the queue.
   *
   * @return              <code>true</code> if the timer was removed
   *                      from the queue.
   */ 
  boolean _J9_removeFromQueue() {
    return timState._J9_removeFromQueue(this);
  } 
  
  /**
   * Stops the timer thread used by this timer.
   */ 
  void stopTimerThread() {
    timState.stopTimerThread();
  } 
  
  /**
   * A firing always leaves the timer inactive. A disabled timer consumes the firing without
   * releasing its handlers. MIT or queue-overflow exceptions of handlers that refuse the arrival
   * are dropped, as in J9PeriodicThreadTimer.
   */
  void _J9_fireTimerInternal() {
    if (enabled) {
      try {
        handlerList.fireHandlers(this);
      } catch (MITViolationException e) {
      } catch (ArrivalTimeQueueOverflowException e) {
      }
      enabled = false;
    }
    active = false;
  }
  
  /** 
   * A new non-daemon handler has been associated with this timer.
   */ 
  private void _J9_nonDaemonHandlerAdded() {
    synchronized(lock) {
      numNonDaemonHandlers++;
      if (numNonDaemonHandlers == 1) {
        setHasNonDaemonHandlers(true);
      }
    }
  } 
  
  /** 
   * One of the non-daemon handlers associated with this timer has been removed.
   */ 
  private void _J9_nonDaemonHandlerRemoved() {
    synchronized(lock) {
      numNonDaemonHandlers--;
      if (numNonDaemonHandlers == 0) {
        setHasNonDaemonHandlers(false);
      }
    }
  }
  
  /** 
   * All non-daemon handlers associated with this timer have been removed.
   */ 
  private void _J9_allNonDaemonHandlersRemoved() {
    synchronized(lock) {
      numNonDaemonHandlers = 0;
      setHasNonDaemonHandlers(false);
    }
  }
  
  /** 
   * Return a representation of the start time of this timer.
   *
   * @return         The start time of this timer, relative or absolute.
   */ 
  HighResolutionTime _J9_getStartTime() {
    HighResolutionTime start;
    long effectiveStartTime;
    // An active timer reports its next fire time as an absolute time, even if it was started with
    // a relative time.
    if (active) {
      // An active timer starts at its next fire time.
      effectiveStartTime = fireTime;
      start = new AbsoluteTime();
    } else {
      // In all other cases the startTime is known exactly.
      effectiveStartTime = startTime;
      if (relativeStartTime) {
        start = new RelativeTime();
      } else {
        start = new AbsoluteTime();
      }
    }
    start._J9_set(effectiveStartTime, clock);
    return start;
  }

  /**
   * Indicates whether this timer should use the J9RealtimeClock.dispatchLatency
   * value as its lateness limit.
   *
   * @return         <code>true</code> if the timer should use the dispatchLatency
   *                 value.
   */ 
  boolean _J9_useDispatchLatency() {
    return clock.equals(J9RealtimeClock.instance());
  } 
  
  /**
   * Both the timer's own area and its parent area must be other than heap memory.
   */
  boolean _J9_canUseNoHeapTimerQueue() {
    // Neither the timer nor the area it was allocated from may be heap memory.
    return !isFromHeap && (MemoryArea.getMemoryAreaFromRef(fromRef).fromRef != HeapMemory.instance().memorySpaceRef);
  } 
  
  private void setHasNonDaemonHandlers(boolean hasThem) {
    timState.setHasNonDaemonHandlers(this, hasThem);
  }
    
  /**
   * Compute the fire time for this timer from the current time and the
   * saved start time.
   */
  private void computeFireTime() {
    // absTime is reused to avoid allocation. Example: now is 1_000_000_000 ns and relative start
    // is 5_000_000 gives fireTime 1_005_000_000. An absolute start of 2_000_000_000 gives
    // 2_000_000_000; an absolute start of 500 keeps now.
    AbsoluteTime time = clock.getTime(absTime);
    fireTime = time._J9_convertToNanos();
    if (relativeStartTime) {
      // Don't do anything if startTime is zero
      if (startTime > 0) {
        fireTime = HighResolutionTime.addNanoTime(fireTime, startTime);
      }
    } else if (startTime > fireTime) {
      // An absolute start time in the past fires immediately.
      fireTime = startTime;
    }
  }
  
  /**
   * Save the time passed as the start time in a long time field for
   * use in scheduling decisions.
   *
   * @param start The start time for this timer.
   * @exception IllegalArgumentException If <code>start</code> is
   *            negative and is a <code>RelativeTime</code>.
   */
  void setStartTime(HighResolutionTime start) {
    // A null start means zero relative, so the timer fires as soon as it is started.
    if (start == null) {
      startTime = 0;
      relativeStartTime = true;
    } else {
      startTime = start._J9_convertToNanos();
      if (start instanceof RelativeTime) {
        relativeStartTime = true;
        if (startTime < 0) {
          throw new IllegalArgumentException("time is a negative RelativeTime");
        }
      } else {
        relativeStartTime = false;
      }
    }
  }

  /**
   * Determine whether the timer must switch between the heap and no-heap
   * timer queues because of the handlers that have been added/removed.
   */
  private void checkTimerQueue() {
    // timerThreadStatus is null until the timer is attached to a timer thread; until then no
    // switch happens. Example: 3 handlers of which 3 are no-heap selects the no-heap queue, while
    // 2 of 3 selects the heap queue. With zero handlers the two counts are equal, so the no-heap
    // queue is chosen.
    if (timerThreadStatus != null && _J9_canUseNoHeapTimerQueue()) {
      // A no-heap timer thread should serve only no-heap handlers;
      // otherwise the heap timer thread is needed.
      boolean switchQueues = false;
      if (getNumberOfHandlers() == numNonHeapHandlers) {
        switchQueues = !timerThreadStatus.isNoHeapTimer;
      } else {
        switchQueues = timerThreadStatus.isNoHeapTimer;
      }
      if (switchQueues) {
        timState.switchQueues(this);
      }
    }
  }
  
  void checkDestroyed() {   
    if (destroyed) {
      throw new IllegalStateException("Timer has been destroyed");
    }           
  }
  
  /**
   * selfReference is returned first. A new reference is stored there only when this timer's area
   * may reference the area the reference lives in.
   */
  TimerReference getTimerReference(boolean useReferenceFromHeap) {
    if (selfReference != null) {
      return selfReference;
    }
    
    MemoryArea thisArea = MemoryArea.getMemoryArea(this); 
    MemoryArea fromArea;
    
    if (useReferenceFromHeap) {
      fromArea = HeapMemory.instance();
    } else {
      fromArea = ImmortalMemory.instance();
    }
    
    J9WrappedReference ref = J9WrappedReference.getWrappedReference(fromArea, this, thisArea);

    TimerReference timerReference;
    
    if (ref == null) {
      int restorePriority = -1;
      // When a heap reference is made, the priority from PriorityScheduler.getRestorePriority() is
      // reapplied after the allocation, but only if it is positive.
      if (useReferenceFromHeap  && !(Thread.currentThread() instanceof NoHeapRealtimeThread)) {
        // Threads that may touch the heap allocate the reference in heap memory.
        fromArea = HeapMemory.instance();
        restorePriority = PriorityScheduler.getRestorePriority();
      } else {
        // A no-heap thread may not allocate in the heap, so its reference lives in immortal memory.
        fromArea = ImmortalMemory.instance();
      }
      // Must create one
      Reference reference = Reference.getReference(fromArea);
      if (restorePriority > 0) {
        Thread.currentThread().setPriority(restorePriority);
      }
      
      // Hook up the reference
      reference.timer = this;
      timerReference = reference;
    } else {
      // A cached wrapped reference is returned directly and never stored in selfReference.
      if (ref.isCached()) {
        return ref;
      }
      
      timerReference = ref;
    }

    if (J9WrappedReference.canReference(thisArea, fromArea)) {
      selfReference = timerReference;
    }
    return timerReference;
  }

}
