package javax.realtime;

/**
 * Timer state for the realtime clock; every queue operation is forwarded to the global timer
 * thread.
 */
class J9RealtimeClockTimerState extends J9TimerState {

  void _J9_addToQueue(Timer timer) {
    J9TimerThread.instance.addTimer(timer);
  }

  boolean _J9_removeFromQueue(Timer timer) {
    return J9TimerThread.instance.removeTimer(timer);
  }

  void stopTimerThread() {
    J9TimerThread.instance.stopTimerThread();
  }

  /**
   * Removing and re-adding the timer makes the timer thread queue it anew.
   */
  void switchQueues(Timer timer) {
    J9TimerThread.instance.removeTimer(timer);
    J9TimerThread.instance.addTimer(timer);
  }

  void setHasNonDaemonHandlers(Timer timer, boolean hasThem) {
    J9TimerThread.instance.setHasNonDaemonHandlers(timer, hasThem);
  }
}
