package javax.realtime;

/**
 * <p>Provides access to clock timing. There are no constructors provided 
 * to allocate a new Clock; the real-time clock is obtained using the 
 * getRealtimeClock method.</p>
 */
public abstract class Clock
{
	J9TimerThread timerThread;
	
    /**
     * <p>Returns the resolution of this clock.</p>
     *
     * @return the resolution of the clock
     */
    public abstract RelativeTime getResolution();

    /**
     * <p>Sets the resolution of this clock.</p>
     *
     * @param resolution the desired resolution of the clock
     */
    public abstract void setResolution(RelativeTime resolution);

    /**
     * <p>Returns the difference between the epoch and the start of this clock.</p>
     */
    public abstract RelativeTime getEpochOffset();

	/**
	 * <p>Obtains the real-time clock</p>
	 */
	public static Clock getRealtimeClock()
	{
		return J9RealtimeClock.instance();
	}
	
	/**
     * <p>Returns the current time of this clock.</p>
     */
    public abstract AbsoluteTime getTime();

	/**
     * <p>Returns the current time of this clock, stored in dest.</p>
     */
    public abstract AbsoluteTime getTime(AbsoluteTime dest);

    /**
     * Creates the timer thread at most once per clock. The outer check skips locking once it
     * exists; the inner one stops racing callers creating two.
     */
    void createTimerThread(final MemoryArea mem) { 
		if (timerThread == null) {
			synchronized (this) {
				if (timerThread == null) {
					/* create the timer thread in the given memory area */
					mem.executeInArea(new Runnable() {
						public void run() {
							// Allocated inside mem, so the timer thread's storage belongs to that
							// area, not to the caller's current area.
							timerThread = new J9TimerThread(mem);
						}
					});
				}
			}
		}
	}
}
