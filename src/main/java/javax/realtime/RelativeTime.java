package javax.realtime;

/**
 * Represents time values relative to some base time (intervals).
 */
public class RelativeTime extends HighResolutionTime {

    /**
     * Constructs a relative time object with a value of zero and whose
     * clock is the real-time clock.
     */
    public RelativeTime() {
        // Passes a null clock. The constructor docs state that this yields the real-time clock.
        this(0, 0, null);
    }

    /**
     * Constructs a relative time object with a value of zero that is
     * associated with the given <code>clock</code>.
     * @param clock the clock to use to satisfy later conversion requests.
     */
    public RelativeTime(Clock clock) {
        this(0, 0, clock);
    }

    /**
     * Constructs a relative time object with the given time and returns
     * it.  The object's clock will be set to the real-time clock.
     * @param millis the milliseconds portion of the initial time value
     * @param nanos the nanoseconds portion of the initial time value
     * @throws IllegalArgumentException if calculations with the given
     * parameters lead to exceeding the maximum value.
     * @see HighResolutionTime
     */
    public RelativeTime(long millis, int nanos) {
        this(millis, nanos, null);
    }

    /**
     * Constructs a relative time object with the given time and clock.
     * @param millis the milliseconds portion of the initial time value
     * @param nanos the nanoseconds portion of the initial time value
     * @param clock associates the specified clock with the object
     * @throws IllegalArgumentException if calculations with the given
     * parameters lead to exceeding the maximum value.
     * @see HighResolutionTime
     */
    public RelativeTime(long millis, int nanos, Clock clock) {
        // All range checking and clock selection happen in _J9_set.
        _J9_set(millis, nanos, clock);
    }

    /**
     * Constructs a copy of a relative time object, including its clock.
     * @param time is the object to clone.
     */
    public RelativeTime(RelativeTime time) {
        // Copies the fields directly without range checks, since the source already holds a valid
        // value. The clock reference is shared, not copied.
        super();
        if (time == null)
            throw new IllegalArgumentException("time is null");
        else {
            clock = time.getClock();
            curMilliTime = time.getMilliseconds();
            curNanosTime = time.getNanoseconds();
        }
    }

    /**
     * Constructs a clone of a relative time that is a copy of <code>time</code> 
     * and associates the given <code>clock</code> with the result.
     * @param  time  is the object to clone.
     * @param  clock associates the specified clock with the object
     */
    public RelativeTime(RelativeTime time, Clock clock) {
        super();
        if (time == null)
            throw new IllegalArgumentException("Null time");
        else {
            // Null is mapped to the real-time clock here, because the fields are set directly
            // rather than through _J9_set.
            if (clock == null) clock = Clock.getRealtimeClock();
            this.clock = clock;
            curMilliTime = time.getMilliseconds();
            curNanosTime = time.getNanoseconds();
        }
    }

    /**
     * Determines the absolute time value corresponding to this 
     * relative time value, taken relative to the current time of the
     * given clock.  The returned time value references the given clock.
     * @param clock associates the given clock with the resulting <code>AbsoluteTime</code>
     * @return a newly allocated <code>AbsoluteTime</code> value
     * @throws IllegalArgumentException if the result exceeds the implementation defined range of values
     */
    public AbsoluteTime absolute(Clock clock) {
        return absolute(clock, null);
    }

    /**
     * Determines the absolute time value corresponding to this 
     * relative time value, taken relative to the current time of the
     * given clock.  The returned time value references the given clock.
     * @param clock associates the given clock with the resulting <code>AbsoluteTime</code>
     * @param dest if not <code>null</code>, then the result should be deposited there instead of a new object.
     * @return the value of <code>dest</code> after setting it with the resulting <code>AbsoluteTime</code>,
     * or a newly allocated <code>AbsoluteTime</code> value if <code>dest</code> is <code>null</code>
     * @throws IllegalArgumentException if the result exceeds the implementation defined range of values
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
        // A null clock means the real-time clock, and the result references that clock.
        long millis;
        int nanos;
        if (clock == null)
            clock = Clock.getRealtimeClock();
        // tempMillis and tempNanos are scratch fields of this object. The steps from here to
        // building the result must not interleave with another arithmetic call on the same object.
        tempMillis = getMilliseconds();
        tempNanos = getNanoseconds();
        if (clock == Clock.getRealtimeClock()) {
            // The real-time clock is read in nanoseconds and split. For example, 5000123456 ns
            // gives 5000 ms and 123456 ns.
            millis = J9RealtimeClock.getCurrentTimeNanos();
            nanos = (int) (millis % 1000000L);
            millis /= 1000000L;
        } else {
            AbsoluteTime currentTime = clock.getTime();
            millis = currentTime.getMilliseconds();
            nanos = currentTime.getNanoseconds();
        }
        // Adds the current time to the scratch copy of this value, which _J9_safeAdd checks for
        // overflow.
        _J9_safeAdd(millis, nanos);
        if (dest == null) {
            // The scratch fields now hold the sum.
            dest = new AbsoluteTime(tempMillis, tempNanos, clock);
        } else {
            dest._J9_set(tempMillis, tempNanos, clock);
        }
        return dest;
    }

    /**
     * Returns a newly allocated copy of this relative time value that is
     * associated with the given clock.
     * @param clock associated with the resulting relative time
     * @return a newly allocated <code>RelativeTime</code>
     * value associated with the given clock.
     * @throws IllegalArgumentException if the result exceeds the implementation defined range of values
     */
    public RelativeTime relative(Clock clock) {
        return this.relative(clock, null);
    }

    /**
     * Copies this relative time value into <code>dest</code>, or into a newly
     * allocated object if <code>dest</code> is <code>null</code>, and associates
     * the result with the given clock.
     * @param clock is associated with the resulting relative time.
     * @param dest if not <code>null</code>, then the result should
     * be deposited there instead of a new object.
     * @return the value of <code>dest</code> after setting it with the
     * resulting <code>RelativeTime</code>, or a newly allocated <code>RelativeTime</code>
     * value if <code>dest</code> is <code>null</code>.
     * @throws IllegalArgumentException if the result exceeds the implementation defined range of values
     */
    public RelativeTime relative(Clock clock, RelativeTime dest) {
        // With a null dest, the copy constructor maps a null clock to the real-time clock.
        if (dest == null)
            dest = new RelativeTime(this, clock);
        else
            dest._J9_set(getMilliseconds(), getNanoseconds(), clock);
        return dest;
    }

    /**
     * Creates and returns a new <code>RelativeTime</code> object
     * whose value is the sum of the time represented by the given parameters.
     * The clock of the resulting relative time is copied from this time.
     * @param millis the milliseconds portion of the time value
     * @param nanos the nanoseconds portion of the time value
     * @return a new <code>RelativeTime</code> with the given time value added
     * plus this time, and that is associated with this object's clock.
     * @throws IllegalArgumentException if the result exceeds the implementation defined
     *  range of values or if the NANOS_MAX constant is exceeded when added to the 
     * nanos field of this value.
     */
    public RelativeTime add(long millis, int nanos) {
        return add(millis, nanos, null);
    }

    /**
     * Creates and returns a new <code>RelativeTime</code> object
     * whose value is the sum of the time represented by the given parameters.
     * The clock of the resulting relative time is copied from this time.
     * @param millis the milliseconds portion of the time value
     * @param nanos the nanoseconds portion of the time value
     * @param dest if not <code>null</code>, then the sum should be deposited there.
     * @return the value of <code>dest</code> after setting it with the
     * resulting <code>RelativeTime</code>, or a newly allocated <code>RelativeTime</code>
     * value if <code>dest</code> is <code>null</code>.
     * @throws IllegalArgumentException if the result exceeds the implementation defined
     *  range of values or if the NANOS_MAX constant is exceeded when added to the 
     * nanos field of this value.
     */
    public RelativeTime add(long millis, int nanos, RelativeTime dest) {
        // Loads the scratch fields with this value before the safe add. The sum keeps this
        // object's clock.
        tempMillis = getMilliseconds();
        tempNanos = getNanoseconds();
        _J9_safeAdd(millis, nanos);
        if (dest == null) {
            dest = new RelativeTime(tempMillis, tempNanos, getClock());
        } else {
            dest._J9_set(tempMillis, tempNanos, getClock());
        }
        return dest;
    }

    /**
     * Creates and returns a new <code>RelativeTime</code> object
     * whose value is the sum of the time represented by the given parameter.
     * The clock of the resulting relative time is copied from this time.
     * @param time the time to add to this time
     * @return a new <code>RelativeTime</code> with the given time value added
     * plus this time, and that is associated with this object's clock.
     * @throws IllegalArgumentException if the result exceeds the implementation defined
     *  range of values or if the NANOS_MAX constant is exceeded when added to the 
     * nanos field of this value, or if the <code>time</code> parameter's clock is
     * different than that of this time.
     */
    public RelativeTime add(RelativeTime time) {
        return add(time, null);
    }

    /**
     * Creates and returns a new <code>RelativeTime</code> object
     * whose value is the sum of the time represented by the given parameter.
     * The clock of the resulting relative time is copied from this time.
     * @param time the time to add to this time
     * @param dest if not <code>null</code>, then the sum should
     * be deposited there instead of a new object.
     * @return the value of <code>dest</code> after setting it with the
     * resulting <code>RelativeTime</code>, or a newly allocated <code>RelativeTime</code>
     * value if <code>dest</code> is <code>null</code>.
     * @throws IllegalArgumentException if the result exceeds the implementation defined
     *  range of values or if the NANOS_MAX constant is exceeded when added to the 
     * nanos field of this value, or if the <code>time</code> parameter is null, or if the <code>time</code> parameter's clock is
     * different than that of this time.
     */
    public RelativeTime add(RelativeTime time, RelativeTime dest) {
        // Clocks must be the same object; equal but distinct clocks are rejected.
        if (time == null || time.getClock() != getClock())
            throw new IllegalArgumentException();
        else
            return add(time.getMilliseconds(), time.getNanoseconds(), dest);
    }

    /**
     * Creates and returns a new <code>RelativeTime</code> object
     * whose value is the difference between the given parameter and this time.
     * The clock of the resulting relative time is copied from this time.
     * @param time the time to subtract from this time
     * @return a new <code>RelativeTime</code> with the difference of the given
     * time parameter subtracted from this time, and whose clock is copied from this time.
     * @throws IllegalArgumentException if the result is less than the implementation
     *            defined a single allowable value.
     */
    public RelativeTime subtract(RelativeTime time) {
        return this.subtract(time, null);
    }

    /**
     * Creates and returns a new <code>RelativeTime</code> object
     * whose value is the difference between the given parameter and this time.
     * The clock of the resulting relative time is copied from this time.
     * @param time the time to subtract from this time
     * @param dest if not <code>null</code>, then the resulting difference
     * is deposited there instead of a new object.
     * @return the value of <code>dest</code> after setting it with the
     * resulting <code>RelativeTime</code>, or a newly allocated <code>RelativeTime</code>
     * value if <code>dest</code> is <code>null</code>.
     * @throws IllegalArgumentException if the <code>time</code> parameter is <code>null</code>
     * or if the result is less than some implementation defined a single allowable value
     * or if the <code>time</code> parameter's clock is different than that of this time.
     */
    public RelativeTime subtract(RelativeTime time, RelativeTime dest) {
        if (time == null || time.getClock() != getClock()) throw new IllegalArgumentException();
        // Reads the fields directly into the same scratch pair that the add methods use.
        tempMillis = curMilliTime;
        tempNanos = curNanosTime;
        _J9_safeSubtract(time.getMilliseconds(), time.getNanoseconds());
        if (dest == null) {
            dest = new RelativeTime(tempMillis, tempNanos, getClock());
        } else {
            dest._J9_set(tempMillis, tempNanos, getClock());
        }
        return dest;
    }

    /**
     * Returns a <code>String</code> representation that has the format 
     * (milliseconds ms, nanoseconds ns).
     */
    public String toString() {
        // For example, 1500 ms and 250 ns print as (1500 ms, 250 ns).
        StringBuffer strm = new StringBuffer("(");
        strm.append(curMilliTime);
        strm.append(" ms, ");
        strm.append(curNanosTime);
        strm.append(" ns)");
        return strm.toString();
    }

    /**
     * Adds this <code>RelativeTime</code> value to the <code>AbsoluteTime</code>,
     * to establish the interarrival time.  The interarrival time is deposited to the
     * <code>timeAndDestination</code> argument.
     * @param timeAndDestination contains the time of last release, and upon
     * return contains the time of next release. 
     * @throws IllegalArgumentException if the given argument's value is
     * null or if calculations with this time leads to an overflow.
     */
    public void addInterarrivalTo(AbsoluteTime timeAndDestination) {
        if (timeAndDestination == null)
            throw new IllegalArgumentException("Argument value is null");
        // The argument is both source and destination, so it is updated in place.
        timeAndDestination.add(getMilliseconds(), getNanoseconds(), timeAndDestination);
    }

    /**
     * Returns a relative time value specifying the time interval between the two 
     * most recent time of arrivals.  This value is expressed
     * in the clock of this <code>RelativeTime</code>
     * @return a new <code>RelativeTime</code> that represents the interarrival time.
     */
    public RelativeTime getInterarrivalTime() {
        // Returns a new copy of this value on the same clock.
        return this.relative(getClock());
    }

    /**
     * Returns a relative time value specifying the time interval between the two 
     * most recent time of arrivals.  This value is expressed
     * in the clock of this <code>RelativeTime</code>.  The result is deposited and
     * returned in <code>destination</code>.
     * @param destination is where to deposit the result of the computation.
     * @return the <code>destination</code> parameter if given, or a new <code>RelativeTime</code> 
     * that represents the interarrival time.
     */
    public RelativeTime getInterarrivalTime(RelativeTime destination) {
        return relative(getClock(), destination);
    }

    /**
     * Allocates the object in the memory area that holds inThisArea. Reflective failures are
     * rethrown unchecked with the cause kept.
     */
    static RelativeTime allocate(Object inThisArea) {
        try {
            return (RelativeTime) MemoryArea.getMemoryArea(inThisArea).newInstance(RelativeTime.class);
        } catch(InstantiationException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch(IllegalAccessException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
    }

    /**
     * Only the milliseconds are compared, so any nanos with Long.MAX_VALUE milliseconds counts as
     * the maximum.
     */
    boolean _J9_isMax() {
        return curMilliTime == Long.MAX_VALUE;
    }

    long _J9_nanosToWait() {
        return _J9_convertToNanos();
    }

}
