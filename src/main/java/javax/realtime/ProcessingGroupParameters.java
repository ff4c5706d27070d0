package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * A class which represents shared parameter value for a set of Schedulable
 * objects. e.g. a thread group. The objects sharing the parameters of this
 * class are restricted to be hosted by the same scheduler.
 */
public class ProcessingGroupParameters implements Cloneable {
	/**
	 * Never null once set, because setStart substitutes a new RelativeTime for null.
	 */
	private HighResolutionTime start;

	private RelativeTime period;

	private RelativeTime cost;

	/**
	 * Never null once set, because setDeadline substitutes a copy of the period for null.
	 */
	private RelativeTime deadline;

	/**
	 * Handlers may be null; both handler setters accept null.
	 */
	private AsyncEventHandler overrunHandler;

	private AsyncEventHandler missHandler;

	/**
	 * Construct a ProcessingGroupParameters object, with the specified values.
	 * 
	 * @param start
	 *            in the initial release, its value is usually expressed as an
	 *            AbsoluteTime, but it can be expressed as a RelativeTime in
	 *            which case the start time is relative to the creation time.
	 * @param period
	 *            the relative time between release events.
	 * @param cost
	 *            the nominal time required for the handler to complete normal
	 *            (i.e. not related to the current handler state event) work.
	 * @param deadline
	 *            the nominal time from start to the deadline for completion of
	 *            the next release of the handler.
	 * @param overrunHandler
	 *            the handler to be fired when cost overrun is detected.
	 * @param missHandler
	 *            the handler to be fired when a deadline miss is detected.
	 * 
	 * @throws IllegalArgumentException
	 *             if cost or period is negative
	 * 
	 */
	public ProcessingGroupParameters(HighResolutionTime start,
			RelativeTime period, RelativeTime cost, RelativeTime deadline,
			AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {

		if (GlobalTracePoints.ProcessingGroupParameters57.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters57,
					System.identityHashCode(this));
		}

		// setPeriod must run before setDeadline, because a null deadline copies the current
		// period. Any setter may throw, in which case the closing trace point is not reached.
		setStart(start);
		setPeriod(period);
		setCost(cost);
		setDeadline(deadline);
		setCostOverrunHandler(overrunHandler);
		setDeadlineMissHandler(missHandler);

		if (GlobalTracePoints.ProcessingGroupParameters58.enabled()) {
			RealtimeTrace.threadsLogger
					.trace(GlobalTracePoints.ProcessingGroupParameters58);
		}
	}

	/**
	 * Create a copy of this object. The time values are cloned; the handlers
	 * are shared.
	 * 
	 * @return a reference to the new object so created.
	 */
	public Object clone() {
		try {
			// super.clone copies fields shallowly. The time values are then cloned, so changing
			// them in the copy leaves this object alone, while the handlers stay shared.
			ProcessingGroupParameters copy = (ProcessingGroupParameters) super
					.clone();

			if (start != null) {
				copy.start = (HighResolutionTime) start.clone();
			}

			if (period != null) {
				copy.period = (RelativeTime) period.clone();
			}

			if (cost != null) {
				copy.cost = (RelativeTime) cost.clone();
			}

			if (deadline != null) {
				copy.deadline = (RelativeTime) deadline.clone();
			}

			return copy;
		} catch (CloneNotSupportedException e) {
			// should never happen
			return null;
		}
	}

	/**
	 * Get the value of cost.
	 * 
	 * @return the current value of cost.
	 */
	public RelativeTime getCost() {
		return this.cost;
	}

	/**
	 * Get a reference to the object that will handle cost overrun.
	 * 
	 * @return a reference to the current AsyncEventHandler object which this
	 *         program logic associates with cost overrun detection — null if
	 *         none.
	 */
	public AsyncEventHandler getCostOverrunHandler() {
		return this.overrunHandler;
	}

	/**
	 * Get the value of deadline.
	 * 
	 * @return the current value of deadline.
	 */
	public RelativeTime getDeadline() {
		return this.deadline;
	}

	/**
	 * Get a reference to the object that will handle deadline miss.
	 * 
	 * @return a reference to the current AsyncEventHandler object which this
	 *         program logic associates with deadline miss detection — null if
	 *         none.
	 */
	public AsyncEventHandler getDeadlineMissHandler() {
		return this.missHandler;
	}

	/**
	 * Get the value of the period.
	 * 
	 * @return a reference to the current value of period.
	 */
	public RelativeTime getPeriod() {
		return this.period;
	}

	/**
	 * Get the value of start.
	 * 
	 * @return a reference to the current value of start, which is assured not
	 *         to be null.
	 */
	public HighResolutionTime getStart() {
		return this.start;
	}

	/**
	 * Set the value of cost to the supplied argument.
	 * 
	 * @param cost
	 *            the value to assign to cost; must be non—negative.
	 * 
	 * @throws IllegalArgumentException
	 *             if cost is null or negative.
	 */
	public void setCost(RelativeTime cost) {
		// A zero cost is accepted; only null or negative values are rejected.
		if (cost == null || cost._J9_compareToZero() < 0) {
			throw new IllegalArgumentException("cost is null or negative");
		}

		// The caller's object is stored, not copied, so later changes to it change this cost.
		this.cost = cost;

		if (GlobalTracePoints.ProcessingGroupParameters59.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters59,
					this.cost._J9_convertToNanos(), System
							.identityHashCode(this));
		}
	}

	/**
	 * Set the object to be executed when cost overrun is detected. Calling this
	 * method with null argument sets the value to be null.
	 * 
	 * @param handler
	 *            the AsyncEventHandler object with logic that is to be executed
	 *            when cost overrun is detected.
	 */
	public void setCostOverrunHandler(AsyncEventHandler handler) {
		overrunHandler = handler;

		if (GlobalTracePoints.ProcessingGroupParameters60.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters60, System
							.identityHashCode(handler), System
							.identityHashCode(this));
		}
	}

	/**
	 * Set the value of the deadline to the supplied argument.
	 * 
	 * @param deadline
	 *            is a reference to the RelativeTime value assigned to deadline.
	 *            If null, the deadline is set to a copy of the period. Otherwise
	 *            it must be greater than zero.
	 * 
	 * @throws IllegalArgumentException
	 *             if deadline is not null and not greater than zero.
	 */
	public void setDeadline(RelativeTime deadline) {
		if (deadline == null) {
			// The new deadline holds the period's value at this moment, and a later setPeriod does
			// not change it. The period must already be set.
			this.deadline = RelativeTime.allocate(this);
			this.deadline._J9_set(this.period);
		} else {
			// Zero is rejected here, unlike in setCost.
			if (deadline._J9_compareToZero() <= 0)
				throw new IllegalArgumentException("deadline is negative");
			this.deadline = deadline;
		}

		if (GlobalTracePoints.ProcessingGroupParameters61.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters61,
					this.deadline._J9_convertToNanos(), System
							.identityHashCode(this));
		}
	}

	/**
	 * Set the object to be executed when deadline miss is detected. Calling
	 * this method with null argument sets the value to be null.
	 * 
	 * @param handler
	 *            the AsyncEventHandler object to be executed when deadline miss
	 *            handler is detected.
	 */
	public void setDeadlineMissHandler(AsyncEventHandler handler) {
		missHandler = handler;

		if (GlobalTracePoints.ProcessingGroupParameters62.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters62, System
							.identityHashCode(missHandler), System
							.identityHashCode(this));
		}
	}

	/**
	 * Set the period, cost and deadline if the default scheduler is currently
	 * feasible.
	 * 
	 * @param period
	 *            the value to assign to the period.
	 * @param cost
	 *            the value to assign to the cost.
	 * @param deadline
	 *            the value to assign to the deadline.
	 * 
	 * @return true if the change is accepted.
	 */
	public boolean setIfFeasible(RelativeTime period, RelativeTime cost,
			RelativeTime deadline) {
		Scheduler scheduler = Scheduler.getDefaultScheduler();

		// Only the default scheduler's current state is consulted; the new values are not tested
		// for feasibility.
		boolean isFeasible = scheduler.isFeasible();

		if (isFeasible) {
			// Setters run in order and each may throw, so an invalid cost leaves the new period
			// already stored. A null deadline copies the new period because setPeriod runs first.
			setPeriod(period);
			setCost(cost);
			setDeadline(deadline);
		}

		return isFeasible;
	}

	/**
	 * Set the value of period to the supplied non—null, positive argument.
	 * 
	 * @param period
	 *            is the non—null, positive value to be assigned to the period.
	 * 
	 * @throws IllegalArgumentException
	 *             if period is null, zero or negative.
	 */
	public void setPeriod(RelativeTime period) {
		// Zero is rejected as well as null and negative values.
		if (period == null || period._J9_compareToZero() <= 0) {
			throw new IllegalArgumentException("period is null or negative");
		}
		this.period = period;

		if (GlobalTracePoints.ProcessingGroupParameters63.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters63,
					this.period._J9_convertToNanos(), System
							.identityHashCode(this));
		}
	}

	/**
	 * Set the value of start to the supplied argument.
	 * 
	 * @param start
	 *            is a reference to the HighResolutionTime value assigned to
	 *            start if not null, otherwise the start of the time line.
	 * 
	 * @throws IllegalArgumentException
	 *             if start is a negative RelativeTime
	 */
	public void setStart(HighResolutionTime start) {
		if (start == null) {
			this.start = RelativeTime.allocate(this);
		} else {

			// Only a RelativeTime start is checked for sign; an AbsoluteTime of any value is
			// accepted.
			if ((start instanceof RelativeTime)
					&& (start._J9_compareToZero() < 0)) {
				throw new IllegalArgumentException(
						"start is a negative RelativeTime");
			}
			this.start = start;
		}

		// this.start is non-null at this point in both branches.
		if (GlobalTracePoints.ProcessingGroupParameters64.enabled()) {
			RealtimeTrace.threadsLogger.trace(
					GlobalTracePoints.ProcessingGroupParameters64,
					this.start._J9_convertToNanos(), System
							.identityHashCode(this));
		}
	}
}
