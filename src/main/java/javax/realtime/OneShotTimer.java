package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * The class <code>OneShotTimer</code> fires one time based on a
 * time expressed in an {@link HighResolutionTime}.  This class
 * is a special case of a {@link Timer}.
 */
public class OneShotTimer extends Timer {

    /**
     * Allocates and constructs a new {@link OneShotTimer}
     * associated with the {@link Clock} provided by the 
     * <em>time</em> {@link HighResolutionTime}.
     * 
     * @param time The time at which this event is to fire.
     * 
     * @param handler The specific handler that will handle the
     * <code>Timer</code> fire for this <code>OneShotTimer</code>
     * instance.
     */
    public OneShotTimer(HighResolutionTime time, AsyncEventHandler handler)
    {
        // A null time passes a null clock on instead of throwing NullPointerException here.
        this(time, time == null ? null : time.getClock(), handler);
    }

    /**
     * Allocates and constructs a new {@link OneShotTimer}
     * associated with the {@link Clock} provided by the 
     * <em>clock</em>.
     * 
     * @param time The time at which this event is to fire.
     * 
     * @param clock The clock on which the new timer is based.
     * 
     * @param handler The specific handler that will handle the
     * <code>Timer</code> fire for this <code>OneShotTimer</code>
     * instance.
     */
    public OneShotTimer(HighResolutionTime time,
			Clock clock,
			AsyncEventHandler handler)
    {
        // Time, clock and handler are handled by the superclass. This class adds no repeat, so it
        // fires once.
        super(time, clock, handler);
		if (GlobalTracePoints.OneShotTimer26.enabled()) {
			RealtimeTrace.timersLogger.trace(GlobalTracePoints.OneShotTimer26, System.identityHashCode(this));
		}
    }
}
