package javax.realtime;

/**
 * Timer state for the realtime clock, whose timer thread is the global one.
 */
class J9RealtimeClockTimerState extends J9CustomClockTimerState {

  J9RealtimeClockTimerState() {
    super(J9RealtimeClock.instance());
    clock.timerThread = J9TimerThread.instance;
  }
}
