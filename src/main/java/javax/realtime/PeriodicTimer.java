package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * The instances of class <code>PeriodicTimer</code> fire at a period
 * specified by a {@link RelativeTime}.  One may think of a
 * <i>periodic timer</i> as a wrapper for an {@link
 * AsyncEventHandler} that will be released at a specific period.
 * <p>
 * A periodic timer has associated with it an <i>interval</i> that
 * says when the timer should fire relative to a previous time --
 * either its start time or the previous firing's time. A zero
 * interval makes the timer fire only once.
 */
public class PeriodicTimer extends Timer
{
    /**
     * The time units between fires of this timer.
     */
    private RelativeTime interval;

	/**
	 * The effective period in nanos, or -1 if the interval is zero
	 */
	private long effectiveInterval;

    /**
     * Allocates and constructs a new
     * <code>PeriodicTimer</code> associated with the {@link Clock} provided by
     * the <em>interval</em> {@link RelativeTime}.  The
     * timer repeats at the <em>interval</em> rate.
     * 
     * @param start The first time at which this event is to fire.
     * 
     * @param interval The fixed time between timer fires (a period)
     * 
     * @param handler The specific handler that will handle the
     * <code>Timer</code> fire for this <code>PeriodicTimer</code>
     * instance.
     */
    public PeriodicTimer(HighResolutionTime start,
			 RelativeTime interval,
			 AsyncEventHandler handler)
    {
        // The clock comes from interval, so a null interval gives a null clock here.
        this(start, interval, interval == null ? null : interval.getClock(), handler);
    }

    /**
     * Allocates and constructs a new
     * <code>PeriodicTimer</code> associated with the given {@link Clock}.  The
     * timer repeats at the <em>interval</em> rate.
     * 
     * @param start The first time at which this event is to fire.
     * 
     * @param interval The fixed time between timer fires (a period)
     * 
     * @param handler The specific handler that will handle the
     * <code>Timer</code> fire for this <code>PeriodicTimer</code>
     * instance.
     * 
     * @param clock The clock on which the new timer is based.
     * 
     * @throws IllegalArgumentException if <code>interval</code> is negative.
     */
    public PeriodicTimer(HighResolutionTime start,
			 RelativeTime interval,
			 Clock clock,
			 AsyncEventHandler handler)
    {
        super(start, clock, handler);
        // A null or zero interval leaves effectiveInterval at -1, which marks the timer as firing
        // once.
        setIntervalWithoutClock(interval);
		if (GlobalTracePoints.PeriodicTimer27.enabled()) {
			RealtimeTrace.timersLogger.trace(GlobalTracePoints.PeriodicTimer27, (start != null ? start._J9_convertToNanos() : -1L),
					(interval != null ? interval._J9_convertToNanos() : -1L), 
					System.identityHashCode(this)); 
		}
    }

    /**
     * {@inheritDoc}
     */
    public ReleaseParameters createReleaseParameters() {
    	checkDestroyed();
		// A timer that fires once gets the superclass's release parameters. Otherwise the interval
		// is split, e.g. 2,500,000 ns gives 2 ms and 500,000 ns.
		if (effectiveInterval < 0) {
			return super.createReleaseParameters();
		} else {
			// split the nanosecond interval into milliseconds and remaining nanoseconds
			return new PeriodicParameters(_J9_getStartTime(), new RelativeTime(effectiveInterval/1000000L, 
				(int)(effectiveInterval%1000000L)));
		}
	}
    
    /**
     * Returns the intervening time between
     * fires for this <code>PeriodicTimer</code> instance.
     * 
     * @return A <code>RelativeTime</code> object denoting the gap between two
     * fires (the period).
     * 
     */
    public RelativeTime getInterval()
    {
        return interval;
    }

    /**
     * Changes this <code>PeriodicTimer</code> instance's interval
     * parameter to the value of <em>interval</em>, and takes the
     * timer's clock from it.
     * <p>
     * If <em>interval</em> parameter is negative a
     * <code>IllegalArgumentException</code> is thrown.  If
     * <em>interval</em> is <code>null</code>, a zero interval is used.
     * 
     * @param interval An <code>RelativeTime</code> object denoting the new gap
     * between two fires (the period).
     * 
     */
    public void setInterval(RelativeTime interval)
    {

        // Reassigned so a null argument is replaced by the allocated interval before its clock is
        // read below.
        interval = setIntervalWithoutClock(interval);
		if (GlobalTracePoints.PeriodicTimer28.enabled()) {
			RealtimeTrace.timersLogger.trace(GlobalTracePoints.PeriodicTimer28, effectiveInterval, 
				System.identityHashCode(this)); 
		}
        clock = interval.getClock();
    }

	void _J9_fireTimerInternal() {
        // Handlers that refuse the arrival do not keep the timer from being requeued.
        if (enabled) {
            try {
                handlerList.fireHandlers(this);
            } catch (MITViolationException e) {
            } catch (ArrivalTimeQueueOverflowException e) {
            }
        }

        // The next fire time is the previous scheduled one plus the interval, not the current
        // time, so a late firing does not shift later ones. A timer that fires once ends inactive
        // and disabled.
        if (effectiveInterval >= 0) {
			active = true;
            fireTime = HighResolutionTime.addNanoTime(fireTime,
                    effectiveInterval);
			_J9_addToQueue();
        } else {
			active = false;
			enabled = false;
		}

	}

	private RelativeTime setIntervalWithoutClock(RelativeTime interval) {
        checkDestroyed();
    	if (interval == null) {
    		interval = RelativeTime.allocate(this);
    	}
		// Zero maps to -1 rather than 0, because _J9_fireTimerInternal treats any value of 0 or
		// more as periodic.
		int i = interval._J9_compareToZero();
		if (i < 0) {
			throw new IllegalArgumentException("interval is negative");
		}
        this.interval = interval;
		if (i == 0) {
			effectiveInterval = -1;
		} else {
			effectiveInterval = interval._J9_convertToNanos();
		}
		return interval;
     }
}
