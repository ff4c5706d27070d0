package javax.realtime;

import java.util.concurrent.locks.LockSupport;

/**
 * Base class of the time values: milliseconds plus nanoseconds, tied to a clock. Values are kept
 * normalized: milliseconds and nanoseconds have the same sign and the nanoseconds stay within
 * -999999..999999, so 1 ms and 1500000 ns is held as 2 ms and 500000 ns.
 */
public abstract class HighResolutionTime implements Comparable, Cloneable {

    private static final long NANOS_PER_MILLI = 1000000L;

    long curMilliTime;
    int curNanosTime;
    Clock clock;

    /**
     * Scratch values for the arithmetic of the subclasses. _J9_safeAdd and _J9_safeSubtract work
     * on them in place.
     */
    long tempMillis;
    int tempNanos;

    /**
     * True when the system's timers are finer than a millisecond, so that a thread can sleep for
     * a fraction of a millisecond; a timed Object.wait only counts whole milliseconds. The
     * realtime clock's resolution is the system's timer resolution, looked up by the clock.
     */
    static boolean nanoSleepSupported =
        Clock.getRealtimeClock().getResolution()._J9_convertToNanos() < NANOS_PER_MILLI;

    /**
     * Subclasses set the value and the clock.
     */
    HighResolutionTime() {
    }

    /**
     * Returns the milliseconds component of this time.
     * @return the milliseconds component
     */
    public final long getMilliseconds() {
        return curMilliTime;
    }

    /**
     * Returns the nanoseconds component of this time.
     * @return the nanoseconds component
     */
    public final int getNanoseconds() {
        return curNanosTime;
    }

    /**
     * Returns the clock this time is associated with.
     * @return the clock
     */
    public Clock getClock() {
        return clock;
    }

    /**
     * Sets the milliseconds and nanoseconds of this time and keeps its clock.
     * @param millis the milliseconds component
     * @param nanos the nanoseconds component
     * @throws IllegalArgumentException if normalizing the nanoseconds into the milliseconds
     * overflows
     */
    public void set(long millis, int nanos) {
        _J9_set(millis, nanos, clock);
    }

    /**
     * Sets the milliseconds of this time, with zero nanoseconds, and keeps its clock.
     * @param millis the milliseconds component
     */
    public void set(long millis) {
        set(millis, 0);
    }

    /**
     * Sets this time to the value and clock of <code>time</code>.
     * @param time the time to copy
     * @throws IllegalArgumentException if <code>time</code> is <code>null</code>
     * @throws ClassCastException if one time is absolute and the other relative
     */
    public void set(HighResolutionTime time) {
        if (time == null)
            throw new IllegalArgumentException("time is null");
        // The kind is checked, not the class, so a RationalTime takes the value of any
        // RelativeTime here; RationalTime.set then checks its own argument.
        if ((this instanceof AbsoluteTime) != (time instanceof AbsoluteTime))
            throw new ClassCastException();
        _J9_set(time);
    }

    /**
     * Sets the value and the clock. Nanoseconds beyond a millisecond are carried into the
     * milliseconds, and the two are given the same sign. A null clock means the realtime clock.
     * @throws IllegalArgumentException if the carry overflows the milliseconds
     */
    void _J9_set(long millis, int nanos, Clock clock) {
        if (clock == null)
            clock = Clock.getRealtimeClock();
        normalizeIntoTemps(millis, nanos);
        this.clock = clock;
        curMilliTime = tempMillis;
        curNanosTime = tempNanos;
    }

    /**
     * Sets the value from a count of nanoseconds, for example 2500000 gives 2 ms and 500000 ns.
     */
    void _J9_set(long nanos, Clock clock) {
        _J9_set(nanos / NANOS_PER_MILLI, (int) (nanos % NANOS_PER_MILLI), clock);
    }

    /**
     * Copies the value and the clock of time, which is already normalized.
     */
    void _J9_set(HighResolutionTime time) {
        clock = time.clock;
        curMilliTime = time.curMilliTime;
        curNanosTime = time.curNanosTime;
    }

    /**
     * Adds millis and nanos into tempMillis and tempNanos.
     * @throws IllegalArgumentException if the sum is out of range
     */
    void _J9_safeAdd(long millis, int nanos) {
        sumIntoTemps(millis, (long) tempNanos + nanos, false);
    }

    /**
     * Subtracts millis and nanos from tempMillis and tempNanos.
     * @throws IllegalArgumentException if the difference is out of range
     */
    void _J9_safeSubtract(long millis, int nanos) {
        sumIntoTemps(millis, (long) tempNanos - nanos, true);
    }

    /**
     * tempMillis plus (or minus) millis, plus nanos, into the temps. The nanoseconds are carried
     * first, and a millisecond is lent to them when that brings the milliseconds back into range,
     * so only a result that is out of range is refused: Long.MAX_VALUE ms plus 1 ms less 1 ns
     * fits.
     */
    private void sumIntoTemps(long millis, long nanos, boolean subtract) {
        long carry = nanos / NANOS_PER_MILLI;
        int rest = (int) (nanos % NANOS_PER_MILLI);
        long sum;
        try {
            sum = sum(tempMillis, millis, carry, subtract);
        } catch (IllegalArgumentException e) {
            int lend = Integer.signum(rest);
            if (lend == 0)
                throw e;
            sum = sum(tempMillis, millis, carry + lend, subtract);
            rest -= lend * NANOS_PER_MILLI;
        }
        normalizeIntoTemps(sum, rest);
    }

    /**
     * a plus (or minus) b, plus the small c, refused only when the result is out of range: two
     * terms of opposite signs, which cannot overflow, are combined first.
     */
    private static long sum(long a, long b, long c, boolean subtract) {
        if ((a ^ c) < 0)
            return subtract ? checkedSubtract(a + c, b) : checkedAdd(a + c, b);
        return checkedAdd(a, subtract ? checkedSubtract(c, b) : checkedAdd(c, b));
    }

    /**
     * Returns this time in nanoseconds, held at Long.MAX_VALUE or Long.MIN_VALUE when it does not
     * fit, so the maximum deadline does not wrap round to a negative value. A RationalTime gives
     * one sub-interval, its interval divided by its frequency: the time between its occurrences.
     * Working that out overwrites the RationalTime's tempMillis and tempNanos.
     */
    long _J9_convertToNanos() {
        long millis = curMilliTime;
        int nanos = curNanosTime;
        if (this instanceof RationalTime) {
            millis = ((RationalTime) this)._J9_getSubIntervalMillis();
            nanos = ((RationalTime) this)._J9_getSubIntervalNanos();
        }
        if (millis > Long.MAX_VALUE / NANOS_PER_MILLI)
            return Long.MAX_VALUE;
        if (millis < Long.MIN_VALUE / NANOS_PER_MILLI)
            return Long.MIN_VALUE;
        return addNanoTime(millis * NANOS_PER_MILLI, nanos);
    }

    /**
     * Returns a negative number, zero or a positive number as this time is below, at or above
     * zero.
     */
    int _J9_compareToZero() {
        if (curMilliTime != 0)
            return (curMilliTime < 0) ? -1 : 1;
        return (curNanosTime < 0) ? -1 : ((curNanosTime == 0) ? 0 : 1);
    }

    /**
     * Compares the values only, without checking the kinds or the clocks.
     */
    int _J9_compareToBasic(HighResolutionTime time) {
        if (curMilliTime != time.curMilliTime)
            return (curMilliTime < time.curMilliTime) ? -1 : 1;
        if (curNanosTime != time.curNanosTime)
            return (curNanosTime < time.curNanosTime) ? -1 : 1;
        return 0;
    }

    /**
     * Returns the nanoseconds from now until this time on its clock; zero or less when it has
     * passed.
     */
    abstract long _J9_nanosToWait();

    /**
     * Converts this time to an absolute time on the given clock.
     * @param clock the clock of the result; <code>null</code> means the realtime clock
     * @return a newly allocated <code>AbsoluteTime</code>
     */
    public abstract AbsoluteTime absolute(Clock clock);

    /**
     * Converts this time to an absolute time on the given clock.
     * @param clock the clock of the result; <code>null</code> means the realtime clock
     * @param dest if not <code>null</code>, the result is stored there
     * @return <code>dest</code>, or a newly allocated <code>AbsoluteTime</code>
     */
    public abstract AbsoluteTime absolute(Clock clock, AbsoluteTime dest);

    /**
     * Converts this time to a relative time on the given clock.
     * @param clock the clock of the result; <code>null</code> means the realtime clock
     * @return a newly allocated <code>RelativeTime</code>
     */
    public abstract RelativeTime relative(Clock clock);

    /**
     * Converts this time to a relative time on the given clock.
     * @param clock the clock of the result; <code>null</code> means the realtime clock
     * @param dest if not <code>null</code>, the result is stored there
     * @return <code>dest</code>, or a newly allocated <code>RelativeTime</code>
     */
    public abstract RelativeTime relative(Clock clock, RelativeTime dest);

    /**
     * Returns a copy of this time of the same class, with the same value and clock.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached, because this class implements Cloneable.
            return null;
        }
    }

    /**
     * Compares this time with <code>time</code>.
     * @return a negative number, zero or a positive number as this time is before, equal to or
     * after <code>time</code>
     * @throws IllegalArgumentException if <code>time</code> is <code>null</code> or has another
     * clock
     * @throws ClassCastException if one time is absolute and the other relative
     */
    public int compareTo(HighResolutionTime time) {
        if (time == null || time.clock != clock)
            throw new IllegalArgumentException();
        if ((this instanceof AbsoluteTime) != (time instanceof AbsoluteTime))
            throw new ClassCastException();
        return _J9_compareToBasic(time);
    }

    /**
     * Compares this time with <code>object</code>, which must be a <code>HighResolutionTime</code>.
     */
    public int compareTo(Object object) {
        return compareTo((HighResolutionTime) object);
    }

    /**
     * Returns true when <code>time</code> is of the same class and has the same value and clock.
     */
    public boolean equals(HighResolutionTime time) {
        return time != null && time.getClass() == getClass() && time.clock == clock
            && _J9_compareToBasic(time) == 0;
    }

    /**
     * Returns true when <code>object</code> is a time of the same class with the same value and
     * clock.
     */
    public boolean equals(Object object) {
        return object instanceof HighResolutionTime && equals((HighResolutionTime) object);
    }

    /**
     * Returns a hash code made from the value.
     */
    public int hashCode() {
        return (int) (curMilliTime ^ (curMilliTime >>> 32)) * 31 + curNanosTime;
    }

    /**
     * Waits on <code>target</code>, whose monitor the caller holds, like <code>target.wait()</code>,
     * for the given relative time or until the given absolute time. A <code>null</code> time or
     * a relative time of zero waits until notified; an absolute time that has passed returns at
     * once.
     * @throws IllegalArgumentException if <code>time</code> is a negative relative time
     * @throws InterruptedException if the thread is interrupted while waiting; a realtime thread
     * gets its pending <code>AsynchronouslyInterruptedException</code>
     */
    public static void waitForObject(Object target, HighResolutionTime time)
        throws InterruptedException {
        if (time == null) {
            waitForever(target);
            return;
        }
        if (time instanceof RelativeTime) {
            int sign = time._J9_compareToZero();
            if (sign < 0)
                throw new IllegalArgumentException("time is a negative RelativeTime");
            if (sign == 0) {
                waitForever(target);
                return;
            }
        }
        waitInterruptible(target, time._J9_nanosToWait());
    }

    /**
     * Adds two nanosecond values, held at Long.MAX_VALUE or Long.MIN_VALUE when the sum does not
     * fit, so a time too far ahead stays far ahead.
     */
    static long addNanoTime(long a, long b) {
        long sum = a + b;
        // The sum overflowed when a and b have the same sign and the sum has the other one.
        if (((a ^ sum) & (b ^ sum)) < 0)
            return (a < 0) ? Long.MIN_VALUE : Long.MAX_VALUE;
        return sum;
    }

    /**
     * Sleeps for nanos nanoseconds of the realtime clock; an interrupt ends the sleep early and
     * stays set on the thread.
     */
    static void sleepForWithEarlyReturn(long nanos) {
        sleepUntil(J9RealtimeClock.getFutureTimeNanos(nanos), true);
    }

    /**
     * Sleeps until the realtime clock reaches absNanos. If earlyReturnOk, an interrupt ends the
     * sleep; otherwise the sleep goes on to the time. Either way the interrupt stays set on the
     * thread.
     */
    static void sleepUntil(long absNanos, boolean earlyReturnOk) {
        boolean interrupted = false;
        long now;
        while ((now = J9RealtimeClock.getCurrentTimeNanos()) < absNanos) {
            LockSupport.parkNanos(absNanos - now);
            if (Thread.interrupted()) {
                interrupted = true;
                if (earlyReturnOk)
                    break;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        traceOverrun(J9Debug.traceSleepOverruns, J9Debug.sleepOverrunThreshold, "Sleep", absNanos);
    }

    /**
     * Blocks until the realtime clock reaches absNanos, by sleeping when nanoSleepSupported and
     * otherwise by timed waits on lockObj, whose monitor is taken here. earlyReturnOk is as for
     * sleepUntil.
     */
    static void sleepOrWaitUntil(long absNanos, boolean earlyReturnOk, Object lockObj) {
        if (nanoSleepSupported) {
            sleepUntil(absNanos, earlyReturnOk);
            return;
        }
        boolean interrupted = false;
        synchronized (lockObj) {
            long now;
            while ((now = J9RealtimeClock.getCurrentTimeNanos()) < absNanos) {
                long nanos = absNanos - now;
                try {
                    lockObj.wait(nanos / NANOS_PER_MILLI, (int) (nanos % NANOS_PER_MILLI));
                } catch (InterruptedException e) {
                    interrupted = true;
                    if (earlyReturnOk)
                        break;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        traceOverrun(J9Debug.traceWaitOverruns, J9Debug.waitOverrunThreshold, "Wait", absNanos);
    }

    /**
     * Waits on lock, whose monitor the caller holds, until notified. An interrupt ends the wait
     * as in waitInterruptible.
     */
    static void waitForever(Object lock) throws InterruptedException {
        try {
            lock.wait();
        } catch (InterruptedException e) {
            throw pendingAieOr(e);
        }
    }

    /**
     * Waits on lock, whose monitor the caller holds, until notified or for at most nanos
     * nanoseconds; zero or less returns at once. On an interrupt, a realtime thread with an
     * enabled pending AsynchronouslyInterruptedException gets that exception.
     */
    static void waitInterruptible(Object lock, long nanos) throws InterruptedException {
        if (nanos <= 0)
            return;
        long end = J9RealtimeClock.getFutureTimeNanos(nanos);
        try {
            lock.wait(nanos / NANOS_PER_MILLI, (int) (nanos % NANOS_PER_MILLI));
        } catch (InterruptedException e) {
            throw pendingAieOr(e);
        }
        traceOverrun(J9Debug.traceWaitOverruns, J9Debug.waitOverrunThreshold, "Wait", end);
    }

    /**
     * What an interrupted wait throws: the pending AsynchronouslyInterruptedException of a
     * realtime thread when it is enabled, as the interrupt came from RealtimeThread.interrupt or
     * AsynchronouslyInterruptedException.fire; otherwise e.
     */
    private static InterruptedException pendingAieOr(InterruptedException e) {
        Thread thread = Thread.currentThread();
        if (thread instanceof RealtimeThread
            && AsynchronouslyInterruptedException.haveEnabledAiePendingOnThread((RealtimeThread) thread))
            return ((RealtimeThread) thread).pendingAIE;
        return e;
    }

    /**
     * Prints how late a sleep or wait ended, when that tracing is on in J9Debug and the lateness
     * is above its threshold in nanoseconds.
     */
    private static void traceOverrun(boolean enabled, int threshold, String what, long targetNanos) {
        if (enabled) {
            long overrun = J9RealtimeClock.getCurrentTimeNanos() - targetNanos;
            if (overrun > threshold)
                System.out.println(what + " overrun of " + overrun + " ns");
        }
    }

    /**
     * Carries nanos beyond a millisecond into millis and gives both the same sign, leaving the
     * result in tempMillis and tempNanos.
     */
    private void normalizeIntoTemps(long millis, int nanos) {
        millis = checkedAdd(millis, nanos / NANOS_PER_MILLI);
        nanos %= NANOS_PER_MILLI;
        if (millis > 0 && nanos < 0) {
            millis--;
            nanos += NANOS_PER_MILLI;
        } else if (millis < 0 && nanos > 0) {
            millis++;
            nanos -= NANOS_PER_MILLI;
        }
        tempMillis = millis;
        tempNanos = nanos;
    }

    private static long checkedAdd(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("time overflow");
        }
    }

    private static long checkedSubtract(long a, long b) {
        try {
            return Math.subtractExact(a, b);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("time overflow");
        }
    }
}
