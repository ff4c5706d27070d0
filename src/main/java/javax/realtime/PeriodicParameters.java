/*
 * Holds the period and start time and caches each as nanoseconds in effectivePeriod and
 * effectiveStart for later use. The constructor stores the period before calling setDeadline and
 * setStart, because _J9_getDefaultDeadline reads period and effectivePeriod. setPeriod consults
 * the scheduler only when schedulable objects already use these parameters.
 */
package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * Release parameters for schedulable objects that are released
 * periodically, consisting of a start time and a period.
 * <p>
 * The period must not be <code>null</code> and must be greater than zero,
 * otherwise an <code>IllegalArgumentException</code> is thrown.
 */

public class PeriodicParameters extends ReleaseParameters
{
    private RelativeTime period; 
    long effectivePeriod;
	HighResolutionTime start;
	long effectiveStart;
	
    public PeriodicParameters(RelativeTime period)
    {
   		this(null, period, null, null, null, null);
   	}

    public PeriodicParameters(HighResolutionTime start,
			      RelativeTime period)
    {
    	this(start, period, null, null, null, null);
    }
    
	public PeriodicParameters(HighResolutionTime start,
				  RelativeTime period,
				  RelativeTime cost,
				  RelativeTime deadline,
				  AsyncEventHandler overrunHandler,
				  AsyncEventHandler missHandler)
    {
		super(cost, deadline, overrunHandler, missHandler);
    	
		// Both zero and negative periods fail, because the comparison uses <= 0.
		if ((period == null) || (period._J9_compareToZero() <= 0))
			throw new IllegalArgumentException("period is null or negative");
			
		if (GlobalTracePoints.PeriodicParameters4.enabled()) {
			RealtimeTrace.timersLogger.trace(GlobalTracePoints.PeriodicParameters4, System.identityHashCode(this)); 
		}
		this.period   = period;  
		// The period is converted once, so a 10 ms period is cached as 10000000.
		effectivePeriod = period._J9_convertToNanos();
	
		setDeadline(deadline);
		setStart(start);
		J9Utils.initializeClasses();
		if (GlobalTracePoints.PeriodicParameters5.enabled()) {
			RealtimeTrace.timersLogger.trace(GlobalTracePoints.PeriodicParameters5); 
		}
    }
    boolean isPeriodicParameters() {
		return true;
	}
    void cloneTimeValues() {
		// After the superclass clones its own values, start and period are replaced by clones, and
		// null fields are skipped.
		super.cloneTimeValues();
		
		if (start != null)
			start = (HighResolutionTime)start.clone();
	
		if (period != null)
			period = (RelativeTime)period.clone();
    }

    public RelativeTime getPeriod()
    {
    	return period;
    }

	public HighResolutionTime getStart()
    {
    	// On the first call with no start, a RelativeTime owned by this object is allocated and
    	// kept, while effectiveStart stays 0.
    	if (start == null)
    		start = RelativeTime.allocate(this);
    	return start;
	}

    public boolean setIfFeasible(RelativeTime period,
				 RelativeTime cost,
				 RelativeTime deadline)
    {
    	// Feasibility is queried before anything changes. Period, cost and deadline are applied in
    	// that order only when it returns true.
    	boolean feasible = Scheduler.getDefaultScheduler().isFeasible();
    	
    	if (feasible) {
    		setPeriod(period);
	    	setCost(cost);
    		setDeadline(deadline);
    	}

		return feasible;
    }
	
    public void setPeriod(RelativeTime period)
    {
		if ((period == null) || (period._J9_compareToZero() <= 0))
			throw new IllegalArgumentException("period is null or negative");

		// Locking keeps period and effectivePeriod consistent with the feasibility check done
		// under the same lock.
		synchronized (this) {
			// The periodic check runs only when at least one schedulable object is associated with
			// these parameters.
			if (associatedSOCount > 0) {
				PriorityScheduler.periodicPeriodCheck(period, this);
			}
			this.period = period; 
			effectivePeriod = period._J9_convertToNanos();
			
			if (GlobalTracePoints.PeriodicParameters6.enabled()) {
				RealtimeTrace.timersLogger.trace(GlobalTracePoints.PeriodicParameters6,effectivePeriod, 
					System.identityHashCode(this)); 
			}
		}
    }

    public void setStart(HighResolutionTime start)
    {
		if (start != null) {
			effectiveStart = start._J9_convertToNanos();
			// A negative relative start such as -5 ms is clamped to 0, but any other kind of time
			// keeps its negative value.
			if (effectiveStart < 0) {
				if (start instanceof RelativeTime) {
					effectiveStart = 0;
				}
			}
		} else {
			// A null start also yields 0 in effectiveStart, although getStart later allocates an
			// object.
			effectiveStart = 0;
		}
        this.start    = start;
		if (GlobalTracePoints.PeriodicParameters7.enabled()) {
			RealtimeTrace.timersLogger.trace(GlobalTracePoints.PeriodicParameters7,effectiveStart, 
				System.identityHashCode(this)); 
		}
    }

	/**
	 * Returns the default deadline, which depends on the kind of
	 * release parameters.
	 *
	 * The deadline is the same as the release period for PeriodicParameters.
	 *
	 * @return	RelativeTime
	 */
	RelativeTime _J9_getDefaultDeadline() {
		// As a side effect, effectiveDeadline takes the period's nanoseconds, and the returned
		// deadline is a new RelativeTime holding the period's value.
		effectiveDeadline = effectivePeriod;
		RelativeTime deadline = null;
	    deadline = RelativeTime.allocate(this);
		deadline._J9_set(period);
		return deadline;
	}

	boolean _J9_processArrival(AsyncEventHandler handler) {
		// every arrival is accepted for periodic parameters
		return true;
	}
	
}
