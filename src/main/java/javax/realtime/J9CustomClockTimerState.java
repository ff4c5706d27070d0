/*
 * Runs a timer on a custom Clock by forwarding each queue operation to that clock's timer thread;
 * switching queues removes the timer there and then adds it again.
 */
package javax.realtime;

class J9CustomClockTimerState extends J9TimerState {
  Clock clock;

  public J9CustomClockTimerState(Clock inClock) {
    clock = inClock;
  }

  void _J9_addToQueue(Timer timer) {
    clock.timerThread.addTimer(timer);
  }

  boolean _J9_removeFromQueue(Timer timer) {
    return clock.timerThread.removeTimer(timer);
  }

  void stopTimerThread() {
    clock.timerThread.stopTimerThread();
  }

  void switchQueues(Timer timer) {
    clock.timerThread.removeTimer(timer);
    clock.timerThread.addTimer(timer); 
  }

  void setHasNonDaemonHandlers(Timer timer, boolean hasThem) {
    clock.timerThread.setHasNonDaemonHandlers(timer, hasThem); 
  }
}
