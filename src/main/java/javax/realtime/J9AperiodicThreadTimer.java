package javax.realtime;

/**
 * WARNING: THIS IS AN INTERNAL, UNSUPPORTED J9 CLASS, DO NOT USE!!!
 *
 * The deadline timer of an aperiodic thread or of a handler's release. It fires once, at the
 * deadline, and releases the cached deadline-miss handler. The timer is reused for each deadline.
 */
final class J9AperiodicThreadTimer extends J9InternalTimerBase {

	public J9AperiodicThreadTimer()
	{
	}

	static J9AperiodicThreadTimer allocate(RealtimeThread thread) {
		try {
			J9AperiodicThreadTimer timer = (J9AperiodicThreadTimer)MemoryArea.getMemoryArea(thread).newInstance(J9AperiodicThreadTimer.class);
			timer.thread = thread;
			return timer;
		} catch (InstantiationException instantiationException) {
			throw (RuntimeException)new RuntimeException().initCause(instantiationException);
		} catch (IllegalAccessException illegalAccessException) {
			throw (RuntimeException)new RuntimeException().initCause(illegalAccessException);
		}
	}

	/**
	 * deadline is absolute, in J9RealtimeClock nanoseconds.
	 */
	void setDeadline(long deadline, ReleaseParameters parms, RealtimeThread thread)
	{
		this.thread = thread;
		fireTime = deadline;
		setAssociatedDeadlineMissHandler(parms);
	}

	/**
	 * Queues the timer at the deadline last set, whether or not it is still queued from an
	 * earlier deadline.
	 */
	public void start(boolean disabled)
	{
		synchronized (lock) {
			active = true;
			enabled = !disabled;
			_J9_addToQueue();
		}
	}

	/**
	 * A stale timer is ignored. The miss handler is released as in J9PeriodicThreadTimer, and MIT
	 * or queue-overflow exceptions are dropped.
	 */
	void _J9_fireTimerInternal()
	{
		active = false;
		if (!thread.isAlive() || thread.timer != this || !enabled) return;
		AsyncEventHandler handler = missHandler;
		if (handler != null) {
			try {
				synchronized (handler.lock) {
					handler.getAndIncrementPendingFireCount();
				}
			} catch (MITViolationException e) {
			} catch (ArrivalTimeQueueOverflowException e) {
			}
		}
	}

	/**
	 * A deadline must not fire early.
	 */
	boolean _J9_useDispatchLatency() {
		return false;
	}
}
