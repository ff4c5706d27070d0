package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * ReleaseParameters describe the release characteristics for schedulable objects
 * and specific scheduling policies can define a subclass of this class.
 */
public abstract class ReleaseParameters implements Cloneable {

    private RelativeTime cost;

    private RelativeTime deadline;

    /**
     * The deadline in nanoseconds, or -1 when the default maximum deadline is in use.
     */
    long effectiveDeadline;

    private AsyncEventHandler overrunHandler;

    private AsyncEventHandler missHandler;
    
    /**
     * Time of the most recent setDeadlineMissHandler call, taken even when the handler is null.
     */
    long missHandlerLastAssociatedTime;
    
    /**
     * True only for a non-null handler allocated in heap memory.
     */
    boolean missHandlerAllocatedInHeap;

    // Counts of how many schedulable objects have been assigned these
    // release parameters
    long associatedSOCount = 0;

    /**
     * Constructs release parameters associated with null cost and deadline values
     * and that have no handlers.  These values can be set later 
     * using the appropriate <code>set</code> methods.
     */
    protected ReleaseParameters() {
        // A null cost becomes a zero-valued time through setCost.
        this(null, null, null, null);
    }

    /**
     * Constructs release parameters associated with the given cost value
     * and that have the given handlers.
     * @param cost the duration of the operation(s) that will be performed by
     * the associated schedulable object on release.
     * @param deadline relative to the release time that marks a failure if the
     * schedulable object is still executing.
     * @param costOverrunHandler is the handler that is released when the
     * cost of the associated schedulable object is exceeded.
     * @param deadlineMissHandler is the handler that is released when
     * the deadline of the associated schedulable object is exceeded.
     */
    protected ReleaseParameters(RelativeTime cost, RelativeTime deadline, AsyncEventHandler costOverrunHandler, AsyncEventHandler deadlineMissHandler) {
        setCost(cost);
        // A null deadline is left to the subclass, whose default may rest on fields it sets later.
        if (deadline != null) setDeadline(deadline);
        setCostOverrunHandler(costOverrunHandler);
        setDeadlineMissHandler(deadlineMissHandler);
    }

    /**
     * Creates and returns a copy of this instance.  The copy
     * holds its own copies of the <code>RelativeTime</code> objects from
     * which this object is constructed.
     */
    public Object clone() {
        try {
            // super.clone copies field by field. The time values are then replaced with copies so
            // the clone does not share them, while the handlers stay shared. No schedulable object
            // uses the clone yet.
            ReleaseParameters clone = (ReleaseParameters)super.clone();
            clone.cloneTimeValues();
            clone.associatedSOCount = 0;
            return clone;
        } catch(CloneNotSupportedException e) {
            // This class implements Cloneable, so this branch is not expected. If it were reached,
            // the caller would get null.
            return null;
        }
    }

    void cloneTimeValues() {
        // A null cost or deadline stays null in the clone.
        if (cost != null) cost  = (RelativeTime)cost.clone();
        if (deadline != null) deadline  = (RelativeTime)deadline.clone();
    }
    
    /**
     * Returns this instance's value of cost.
     * @return the cost.
     */
    public RelativeTime getCost(){
            return cost;
    }

    /**
    * Returns this instance's value of cost overrun handler.
    * @return the handler
    */
    public AsyncEventHandler getCostOverrunHandler() {
        return overrunHandler;
    }
    
    /**
     * Returns this instance's value of deadline.
     * @return the deadline
     */
    public RelativeTime getDeadline() {
        return deadline;
    }

    /**
     * Returns this instance's value of deadline miss handler.
     * @return the handler
     */
    public AsyncEventHandler getDeadlineMissHandler() {
        return missHandler;
    }

    /**
     * Sets this instance's value of cost to <code>cost</code>.
     * @param cost of the schedulable object.  If this value is <code>null</code>, then
     * the underlying <code>cost</code> will be set to zero.
     * @throws IllegalArgumentException if <code>cost</code> is negative.
     */
    public void setCost(RelativeTime cost) {
        // A null cost becomes a zero-valued time allocated in this object's memory area. Zero is
        // allowed and negative is rejected. A non-null cost is stored by reference, not copied.
        if (cost == null) 
            this.cost  = RelativeTime.allocate(this);
        else if(cost._J9_compareToZero() < 0)
            throw new IllegalArgumentException("cost is negative");
        else
            this.cost       = cost;
        if (GlobalTracePoints.ReleaseParameters13.enabled())
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.ReleaseParameters13, this.cost._J9_convertToNanos(), System.identityHashCode(this));
    }

    /**
     * Sets this instance's value of cost overrun handler to 
     * <code>handler</code>.
     */
    public void setCostOverrunHandler(AsyncEventHandler handler) {
        overrunHandler = handler;
        if (GlobalTracePoints.ReleaseParameters14.enabled())
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.ReleaseParameters14, System.identityHashCode(overrunHandler), System.identityHashCode(this));
    }

    /**
     * Sets this instance's value of deadline to <code>deadline</code>.
     * @throws IllegalArgumentException if <code>deadline</code> is zero or
     * negative.
     */
    public void setDeadline(RelativeTime deadline) {
        // A null deadline becomes the maximum default, and effectiveDeadline is set to -1. Zero
        // and negative deadlines are rejected.
        if (deadline == null)
            this.deadline = _J9_getDefaultDeadline();
        else if (deadline._J9_compareToZero() <= 0)
            throw new IllegalArgumentException("deadline is zero or negative"); 
        else {
            // Synchronized with incrementSOs and decrementSOs, so the attached count is stable
            // during the check and assignment.
            synchronized(this) {
                // The periodic check runs only once a schedulable object uses these parameters. It
                // runs before the assignment, so if it throws, the previous deadline stays.
                if (isPeriodicParameters() && associatedSOCount > 0) {
                    PriorityScheduler.periodicDeadlineCheck(deadline, (PeriodicParameters)this);
                }
                this.deadline = deadline;
                // Cached in nanoseconds. For example, 2 ms and 500 ns gives 2000500.
                this.effectiveDeadline = deadline._J9_convertToNanos();
            }
        }
        if (GlobalTracePoints.ReleaseParameters15.enabled())
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.ReleaseParameters15, effectiveDeadline, System.identityHashCode(this));
    }

    /**
     * Sets this instance's value of deadline miss handler to 
     * <code>handler</code>.
     */
    public void setDeadlineMissHandler(AsyncEventHandler handler) {
        if (handler == null ) {
            missHandlerAllocatedInHeap = false;
        } else {
            // Records whether the handler lives in heap memory.
            missHandlerAllocatedInHeap = (MemoryArea.getMemoryArea(handler) == HeapMemory.instance());
        }
        missHandlerLastAssociatedTime = J9RealtimeClock.getCurrentTimeNanos();
        missHandler = handler;
        if (GlobalTracePoints.ReleaseParameters16.enabled())
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.ReleaseParameters16, System.identityHashCode(missHandler), System.identityHashCode(this));
    }

    /**
     * Returns true if and only if <code>cost</code> and <code>deadline</code>
     * are both feasible for this release parameters and are accepted.  
     * This method allows the system implementation to reject cost and deadline
     * values for which the implementation cannot guarantee the ability to meet.  
     * For example, a simple system implementation may reject cost and deadline 
     * values which force a CPU utilization of greater than 100%.
     * @param cost specifies the new cost, while allowing the current value of
     * deadline to remain active.
     * @param deadline specifies the new deadline, while permitting the current value of
     * cost to remain active.
     * @return <code>true</code> if the parameters are accepted; <code>false</code> otherwise.
     */
    public boolean setIfFeasible(RelativeTime cost, RelativeTime deadline) {
        // The feasibility checks take no arguments and run before the new values are stored.
        // setCost runs first, so if setDeadline then throws, the new cost has already been kept.
        if (isFeasibleReleaseParameters() && Scheduler.getDefaultScheduler().isFeasible()) {
            setCost(cost);
            setDeadline(deadline);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Subclasses may override
     * @return <code>true</code> if the subclass has feasible parameters; <code>false</code> otherwise.
     */
    boolean isFeasibleReleaseParameters() { return true; }
        
    /**
     * Subclasses may override
     * @return <code>true</code> if the object is an instance of a PeriodicParameters object.
     */
    boolean isPeriodicParameters() { return false; }

    /**
     * Subclasses may override
     * @return <code>true</code> if the object is an instance of a SporadicParameters 
     * object with itsKind set to a minimum-interarrival-time save mode value.
     */
    boolean isSporadicParametersSaveMode() { return false; }
    
    /**
     * Subclasses may override
     */
    void handlePreRelease() {    
    }
    
    /**
     * Returns a default deadline with the maximum time value, allocated in
     * the memory area of this object, and marks the effective deadline as unset.
     */
    RelativeTime _J9_getDefaultDeadline() {
        // -1 marks that no explicit deadline is set.
        effectiveDeadline = -1;
        RelativeTime deadline = null;
        deadline = RelativeTime.allocate(this);
        // Long.MAX_VALUE milliseconds is the value that RelativeTime._J9_isMax tests for.
        deadline.set(Long.MAX_VALUE,999999);
        return deadline;
    }

    boolean _J9_processArrival(AsyncEventHandler handler) {
    	// The base class accepts every arrival.
    	return true;
    }
    
    static boolean isFeasible(ReleaseParameters parms) {
        // Null parameters count as feasible.
        return parms == null || parms.isFeasibleReleaseParameters();
    }
    
    /**
     * Synchronized on this object to match the count check in setDeadline.
     */
    synchronized void decrementSOs() { associatedSOCount--; }

    synchronized void incrementSOs() { associatedSOCount++; }
 }
