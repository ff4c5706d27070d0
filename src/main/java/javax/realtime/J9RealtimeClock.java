package javax.realtime;

final class J9RealtimeClock extends Clock { /* Singleton */
	private static final J9RealtimeClock RTCInstance = new J9RealtimeClock();
	private long epochAdjust; /* Number of nanoseconds to add to a value obtained from the system clock for it to become "wall time". */

	private static final native long getCurrentTimeMicros();
	private static final long nanoTime() {
		// Readings come in whole microseconds, so the last three digits of the nanosecond value
		// are always zero.
		return getCurrentTimeMicros() * 1000;  /* Microseconds to nanoseconds */
	}
	
	private J9RealtimeClock()
	{
		/* Align the clock with wall time. A difference below 3 ms is
		 * ignored; otherwise wait for the millisecond value to change
		 * and take the offset at that point.
		 */
		long t1 = System.currentTimeMillis();
		long nanos = nanoTime();
		// Offset from this clock to wall time in nanoseconds. Within ±3 ms it is treated as zero.
		epochAdjust = (t1 * 1000000 - nanos);
		if (epochAdjust > -3000000 && epochAdjust < 3000000) epochAdjust = 0; /* Small: leave it alone */
		else { /* The delta is too big - adjust the epochAdjust. */
			long t2;
			// Spins until the millisecond value ticks, so t2 is read at a millisecond edge. This
			// avoids up to 1 ms of truncation error in the offset.
			do {		
				t2 = System.currentTimeMillis();
				nanos = nanoTime();

			}
			while (t2 == t1);
			epochAdjust = (t2 * 1000000 - nanos);
		}
	}

	public RelativeTime getEpochOffset(){
		/* The epoch adjustment makes t=0 align with the epoch */
		return new RelativeTime(0, 0, this);
	}

	public RelativeTime getResolution(){
		// Integer division, e.g. 1,000,000 cycles per second gives 1000 ns, or RelativeTime(0,
		// 1000). Over 1e9 cycles gives 0.
		long nanos = 1000000000 / getCyclesPerSecond();
		return new RelativeTime(nanos/1000000, (int)(nanos % 1000000), this);
	}

	public AbsoluteTime getTime(){
		AbsoluteTime absTime = new AbsoluteTime();
		getTime(absTime);
		return absTime ;
	}

	public AbsoluteTime getTime(AbsoluteTime t){
		// A null argument is returned as is without reading the clock.
		if (t != null) {
			long nanos = getCurrentTimeNanos();
			t._J9_set(nanos, this);
		}
		return t;
	}

	public void setResolution(RelativeTime res){
		throw new UnsupportedOperationException();
	}
	
	static J9RealtimeClock instance() {
		return RTCInstance;
	}
	
	/**
	 * Negative when the time has passed. Times on other clocks are measured by that clock.
	 */
	static long getRemainingNanos(AbsoluteTime time) {
		if (time.getClock() == instance())
			return time._J9_convertToNanos() - getCurrentTimeNanos();
		else {
			RelativeTime diffTime = time.relative(time.getClock());
			return diffTime._J9_convertToNanos();
		}
	}
	
	static long getCurrentTimeNanos() { /* Now in 'wall time' */
		return nanoTime() + instance().epochAdjust;
	}
	
	static long getFutureTimeNanos(long nanos) {
		return HighResolutionTime.addNanoTime(getCurrentTimeNanos(), nanos);
	}

	private native long getCyclesPerSecond();
}
