package javax.realtime;

/**
 * A RelativeTime that expresses a period in units of 1/frequency of its
 * interval and provides conversions to RelativeTime.
 */
public class RationalTime extends RelativeTime {

	/**
	 * Internals - the number of occurrences per interval
	 */
	int frequency;

	/**
	 * Construct an object of RationalTime with an interval of 1000
	 * milliseconds, subject to the value of frequency.
	 * 
	 * @throws IllegalArgumentException
	 *             if frequency is zero or negative.
	 */
	public RationalTime(int frequency) {
		// For example, frequency 50 over the default 1000 ms gives a 20 ms interarrival time.
		this(frequency, 1000, 0);
	}

	/**
	 * Construct an object of RationalTime with an interval of the given
	 * milliseconds and nanoseconds, subject to the value of frequency.
	 * 
	 * @throws IllegalArgumentException
	 *             if frequency is zero, negative or if millis or nanos are
	 *             negative.
	 */
	public RationalTime(int frequency, long millis, int nanos) {
		if (frequency <= 0)
			throw new IllegalArgumentException("Frequency is zero or negative");

		if (millis < 0 || nanos < 0)
			throw new IllegalArgumentException(
					"One or more interval values are negative");
		this.frequency = frequency;

		this._J9_set(millis, nanos, null);
	}

	/**
	 * Construct an object of RationalTime with an interval equal to the
	 * argument value subject to checking and the definition of frequency.
	 * 
	 * @throws IllegalArgumentException
	 *             if frequency is zero or negative or if interval is negative.
	 */
	public RationalTime(int frequency, RelativeTime interval)
			throws IllegalArgumentException {
		super(interval);
		if (frequency <= 0)
			throw new IllegalArgumentException("Frequency is zero or negative");

		// Checked after super(interval) has copied the value, since the superclass constructor
		// must run first.
		if (this.curMilliTime < 0 || this.curNanosTime < 0)
			throw new IllegalArgumentException(
					"One or more interval values are negative");

		this.frequency = frequency;
	}

	/**
	 * Add the interval divided by frequency to the supplied destination.
	 * 
	 * @param timeAndDestination
	 *            Absolute time to add the interarrivalTime to.
	 * 
	 * @throws IllegalArgumentException
	 *             if the argument value is null.
	 */
	public void addInterarrivalTo(final AbsoluteTime timeAndDestination) {
		if (timeAndDestination == null)
			throw new IllegalArgumentException("Argument value is null");

		// This method updates the internal values, to account for change in
		// frequency
		getSubInterval();
		// Adds in place: the argument is both operand and destination.
		timeAndDestination.add(this.tempMillis, this.tempNanos,
				timeAndDestination);
	}

	long _J9_getSubIntervalMillis() {
        // Recomputed on every call from the current interval and frequency. tempMillis and
        // tempNanos are scratch values that each call overwrites.
        getSubInterval();
        return this.tempMillis;
    }
    
	int _J9_getSubIntervalNanos() {
        getSubInterval();
        return this.tempNanos;
    }
    
	/**
	 * return the value of frequency.
	 * 
	 * @return the value of frequency.
	 */
	public int getFrequency() {
		return this.frequency;
	}

	/**
	 * return the interval divided by frequency in a newly allocated
	 * RelativeTime.
	 * 
	 * @return the interval divided by frequency as a value assigned to a newly
	 *         allocated RelativeTime.
	 */
	public RelativeTime getInterarrivalTime() {
		return getInterarrivalTime(null);
	}

	/**
	 * return the interval divided by frequency in the supplied RelativeTime. If
	 * the argument value is null, a RelativeTime to hold the result is
	 * allocated.
	 * 
	 * @param dest
	 *            The destination for the result
	 * 
	 * @return the interval divided by frequency as a value assigned to the
	 *         supplied RelativeTime, or if the argument value was null, to a
	 *         newly allocated RelativeTime.
	 */
	public RelativeTime getInterarrivalTime(RelativeTime dest) {
		getSubInterval();

		if (dest == null) {
			dest = new RelativeTime(this.tempMillis, this.tempNanos,
					this.getClock());
		} else {
            dest._J9_set(this.tempMillis, this.tempNanos, this.getClock());
        }

		return dest;
	}

	/**
	 * Assign the value of the supplied argument, including its frequency, to
	 * this.
	 * 
	 * @throws ClassCastException
	 *             if the argument is not a RationalTime.
	 * @param time
	 *            provides the values to be assigned.
	 */
	public void set(HighResolutionTime time) {
		super.set(time);
		// super.set runs first, so a non-RationalTime argument throws ClassCastException after the
		// interval has already been replaced.
		this.frequency = ((RationalTime) time).getFrequency();
	}

	/**
	 * Set the value of frequency
	 * 
	 * @param frequency
	 *            The value to assign to frequency.
	 * @throws IllegalArgumentException
	 *             if frequency is zero or negative.
	 */
	public void setFrequency(int frequency) {
		if (frequency <= 0)
			throw new IllegalArgumentException(
					"frequency is less than or equal to zero");

		this.frequency = frequency;
	}

	/**
	 * produce a string representation of this. The format of this Object in the
	 * following representation :
	 * 
	 * <pre>
	 *        (frequency, interval:ms ms, interval:ns ns)
	 * </pre>
	 * 
	 */
	public String toString() {
		StringBuffer strm = new StringBuffer("(");

		strm.append(this.frequency);
		strm.append(", ");
		strm.append(this.curMilliTime);
		strm.append(" ms, ");
		strm.append(this.curNanosTime);
		strm.append(" ns)");

		return strm.toString();
	}

	// Divides the interval by frequency into tempMillis and tempNanos
	private void getSubInterval() {
		// Constructors and setFrequency keep frequency above zero. For example, 1000 ms 0 ns at
		// frequency 3 gives 333 ms. The 1 ms remainder is 1,000,000 ns, which divided by 3 gives
		// 333,333 ns, and the leftover third of a nanosecond is dropped.
		this.tempMillis = this.curMilliTime / this.frequency;

		long nsec  = ((this.curMilliTime % this.frequency) * 1000000) + this.curNanosTime;
		nsec = nsec / this.frequency;
		// With curNanosTime under 1,000,000 the quotient is already below 1,000,000. This loop
		// therefore only carries whole milliseconds when the nanosecond part is out of that range.
		while (nsec >= 1000000) {
			nsec -= 1000000;
			this.tempMillis++;
		}
		this.tempNanos = (int)nsec;
	}
}
