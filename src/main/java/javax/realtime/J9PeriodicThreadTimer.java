package javax.realtime;

/**
 * WARNING: THIS IS AN INTERNAL, UNSUPPORTED J9 CLASS, DO NOT USE!!!
 */
final class J9PeriodicThreadTimer extends J9InternalTimerBase {
	long nextRelease;
	long nextDeadline;
	private boolean nextFireIsRelease;
	private boolean nextFireIsDeadline;

	public J9PeriodicThreadTimer()
	{
	}

	void initialize(RealtimeThread thread)
	{
		this.thread = thread;
	}

	boolean isPeriodicThreadTimer()
	{
		return true;
	}
	static J9PeriodicThreadTimer allocate(RealtimeThread thread) {		
		try {			
			J9PeriodicThreadTimer timer = (J9PeriodicThreadTimer)MemoryArea.getMemoryArea(thread).newInstance(J9PeriodicThreadTimer.class);
			timer.initialize(thread);
			return timer;			
		} catch (InstantiationException instantiationException) {
			throw (RuntimeException)new RuntimeException().initCause(instantiationException);
		} catch (IllegalAccessException illegalAccessException) {
			throw (RuntimeException)new RuntimeException().initCause(illegalAccessException);
		}	
	}

	public void start(boolean disabled)
	{
		this.active = true;
		this.enabled = !disabled;
		PeriodicParameters parameters = (PeriodicParameters)thread.getReleaseParameters();
		long effectiveStart = parameters.effectiveStart;
		long firstRelease;
		// effectiveStart <= 0 releases now. A relative start is added to now. An absolute start
		// already past releases now with no initial sleep.
		boolean isStartingLater = effectiveStart > 0;
		if (isStartingLater) {
			if (parameters.start instanceof AbsoluteTime)  {
				long now = J9RealtimeClock.getCurrentTimeNanos();
				if (effectiveStart > now) { /* effStart was absolute and is now in the future */
					firstRelease = effectiveStart;
				}
				else { /* effStart was absolute and is now in the past */
					isStartingLater = false;
					firstRelease = now;
				}
			}
			else { /* effStart was relative */
				firstRelease = J9RealtimeClock.getFutureTimeNanos(effectiveStart);
			}
		}
		else {
			firstRelease = J9RealtimeClock.getCurrentTimeNanos();
		}
		handlerList.setContributionToFireability(true);
		// updateTimesAtRelease treats this as the previous release. It queues the first deadline
		// or second release, while the first release is the sleep below.
		this.nextRelease = firstRelease;
		if (updateTimesAtRelease(parameters)) setNextEvent();
		if (isStartingLater) HighResolutionTime.sleepOrWaitUntil(firstRelease, false, this);
	}

	void _J9_fireTimerInternal()
	{
		// A stale timer is ignored, and nothing is requeued.
		if (!thread.isAlive() || thread.timer != this) return; /* Thread is dead or no longer uses this timer */
		ReleaseParameters releaseParms = thread.getReleaseParameters();
		// Non-periodic parameters detach the timer from the thread.
		if (  (releaseParms==null) || (!releaseParms.isPeriodicParameters())  ) {
			thread.timer = null;
			return;
		}

		PeriodicParameters parms = (PeriodicParameters)releaseParms;

		// Neither flag is set only for the immediate firing queued from a no-heap thread. The miss
		// handler is cached here, off that thread, and the real next event is queued.
		if (!nextFireIsDeadline && !nextFireIsRelease) {
			cacheMissHandler(parms);
			if (!thread.descheduled) setNextEvent();
			return;
		}

		if (thread.blockedForReleaseEvent) return;

		if (nextFireIsDeadline) {
			// Misses build up in missCount. With a handler, each one adds a pending fire and the
			// thread is descheduled. MIT or queue-overflow exceptions are dropped, and the count
			// is still reset.
			thread.missCount++;
			if (missHandler != null) {
				thread.descheduled = true;
				try {
					synchronized(missHandler.lock) {
						for(int i=0; i<thread.missCount; i++) {
							missHandler.getAndIncrementPendingFireCount();
						}
					}
				} catch (MITViolationException e) {
				} catch (ArrivalTimeQueueOverflowException e) {
				}
				thread.missCount = 0;
			}
		}
		// When release and deadline coincide both flags are set, so the miss is counted and the
		// thread released in one firing. releaseThread queues the next event itself.
		if (nextFireIsRelease) {
			releaseThread();
		}
		else {
			// After a deadline-only firing, the next event is the release already computed.
			nextFireIsRelease = true;
			nextFireIsDeadline = false;
			setNextEvent();
		}		
	}

	boolean _J9_useDispatchLatency() {
		return false;
	}

	private boolean updateTimesAtRelease(PeriodicParameters parms) {
		boolean readyToSetUpTimer = true;
		long previousRelease = nextRelease;
		nextRelease = HighResolutionTime.addNanoTime(previousRelease, parms.effectivePeriod);
		// A negative deadline, or a sum that wraps below the previous release, means no deadline,
		// so only releases fire.
		if (parms.effectiveDeadline < 0 || ((nextDeadline = HighResolutionTime.addNanoTime(previousRelease, parms.effectiveDeadline))) < previousRelease) { /* no deadline, or overflow */
			nextDeadline = -1;
			missHandler = null;
			missHandlerCompatibleWithNoHeapTimerQueue = true;
			nextFireIsRelease = true;
			nextFireIsDeadline = false;
		}
		else {
			/* A heap miss handler cannot be cached from a no-heap thread: queue an immediate firing instead */
			if (parms.missHandlerAllocatedInHeap && (Thread.currentThread() instanceof NoHeapRealtimeThread)) {
				// Returning false stops the caller queuing a second event.
				this.fireTime = J9RealtimeClock.getCurrentTimeNanos();
				missHandlerCompatibleWithNoHeapTimerQueue = false;
				nextFireIsRelease = false;
				nextFireIsDeadline = false;
				_J9_addToQueue();
				readyToSetUpTimer = false;
			}
			else /* Cache the MH */
				cacheMissHandler(parms);
		}
		return readyToSetUpTimer;
	}

	private void setNextEvent() {
		fireTime = nextFireIsRelease ? nextRelease : nextDeadline;
		_J9_addToQueue();
	}

	private void cacheMissHandler(PeriodicParameters parms) {
		// Refreshes the handler only when a release happened after it was last associated.
		if (thread.lastReleaseTime > parms.missHandlerLastAssociatedTime) {
			/* The miss handler may have changed since the last release: refresh it */
			setAssociatedDeadlineMissHandler(parms);
		}
		// Both flags are true when release and deadline are equal.
		nextFireIsRelease = nextRelease <= nextDeadline;
		nextFireIsDeadline = nextRelease >= nextDeadline;
	}

	/* Releases the thread unless it is descheduled; the release times are advanced either way */
	public void releaseThread() {
		// A descheduled thread is not released and no next event is queued, but its release times
		// still advance.
		PeriodicParameters parms = (PeriodicParameters)thread.getReleaseParameters();
		if (!thread.descheduled) {
			synchronized(thread.timer.lock) {
				thread.blockedForReleaseEvent = false;
				thread.pendingReleases++;
			}
			if (updateTimesAtRelease(parms)) setNextEvent();
		}
		else {
			updateTimesAtRelease(parms);
		}
	}

	public void addHandler(AsyncEventHandler handler)
	{
		// Handlers are fixed. Adding throws, and setHandler accepts only null.
		throw new IllegalAssignmentError();
	}

	public void bindTo(String happening)
	{
		throw new UnsupportedOperationException();
	}

	public void setHandler(AsyncEventHandler handler)
	{
		if (handler != null) throw new IllegalAssignmentError();
	}
}
