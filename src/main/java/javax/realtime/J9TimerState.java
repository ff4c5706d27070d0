package javax.realtime;

/**
 * This class is the main part of the state machine for Timers.
 * 
 *
 */
abstract class J9TimerState {
	/**
	 * This method adds the timer to the queue for checking
	 * by the timer thread.
	 * @param timer - the timer to add to the queue
	 */
	abstract void _J9_addToQueue(Timer timer);
	/**
	 * This method removes the timer from the queue for checking
	 * by the timer thread.
	 * @param timer - the timer to remove from the queue
	 */
	abstract boolean _J9_removeFromQueue(Timer timer);
	/** 
	 * This causes the RTTimer thread to stop.
	 */
	abstract void stopTimerThread();
	/**
	 * This method paired with _J9_addToQueue causes the timer
	 * to be moved to the appropriate queue.
	 * 
	 * @param timer
	 */
	abstract void switchQueues(Timer timer);
	
	/**
	 * Signals that the timer has gained (hasThem true) or lost its non-daemon handlers. This bears
	 * on whether the timer thread may run as a daemon.
	 */
	abstract void setHasNonDaemonHandlers(Timer timer, boolean hasThem);
}
