/*
 * Release parameters for aperiodic work, adding a policy for what happens when a handler's queue
 * of pending arrivals is full. The policy is one of four interned string constants and the limit
 * is a non-negative initial queue length. Both are checked in their setters and default to SAVE
 * and 0. _J9_processArrival applies the two together under the handler's changeDeadlineLock each
 * time an arrival is processed.
 */
package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

public class AperiodicParameters extends ReleaseParameters {

    /**
     * Interned so the identity checks in setArrivalTimeQueueOverflowBehavior and
     * _J9_processArrival work: a string literal such as "SAVE" is the same object, but a string
     * built at runtime matches only after intern().
     */
    public static final String arrivalTimeQueueOverflowExcept = "EXCEPT".intern();
    public static final String arrivalTimeQueueOverflowIgnore = "IGNORE".intern();
    public static final String arrivalTimeQueueOverflowReplace = "REPLACE".intern();
    public static final String arrivalTimeQueueOverflowSave = "SAVE".intern();

    private String arrivalTimeQueueOverflowBehavior;
    private int initialQueueLength;

    private static final int DEFAULT_INITIAL_QUEUE_LENGTH = 0;

    public AperiodicParameters() {
        this(null, null, null, null);
        if (GlobalTracePoints.AperiodicParameters41.enabled()) {
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.AperiodicParameters41, System.identityHashCode(this));
        }
    }

    public AperiodicParameters(RelativeTime cost, RelativeTime deadline,
    AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
        this(cost, deadline, overrunHandler, missHandler, false);
        if (GlobalTracePoints.AperiodicParameters42.enabled()) {
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.AperiodicParameters42, System.identityHashCode(this));
        }
    }


    /**
     * The isSporadic flag lets a subclass skip the deadline call here; otherwise the deadline is
     * passed again to setDeadline after the superclass has stored it.
     */
    AperiodicParameters(RelativeTime cost, RelativeTime deadline,
    AsyncEventHandler overrunHandler, AsyncEventHandler missHandler, boolean isSporadic) {
        super(cost, deadline, overrunHandler, missHandler);
        
        if (!isSporadic) {
            setDeadline(deadline);
        }

        //default queueing behavior
        arrivalTimeQueueOverflowBehavior = arrivalTimeQueueOverflowSave;
        initialQueueLength = DEFAULT_INITIAL_QUEUE_LENGTH;
    }

    boolean isFeasibleReleaseParameters() {
        return false;
    }

    public String getArrivalTimeQueueOverflowBehavior() {
        return arrivalTimeQueueOverflowBehavior;
    }

    public int getInitialArrivalTimeQueueLength() {
        return initialQueueLength;
    }

    public void setArrivalTimeQueueOverflowBehavior(String behavior) {
        // Uses == rather than equals, so only the constants themselves or identical interned
        // strings are accepted.
        if (behavior == arrivalTimeQueueOverflowSave ||
            behavior == arrivalTimeQueueOverflowIgnore ||
            behavior == arrivalTimeQueueOverflowReplace ||
            behavior == arrivalTimeQueueOverflowExcept) {
            arrivalTimeQueueOverflowBehavior = behavior;
            if (GlobalTracePoints.AperiodicParameters43.enabled()) {
                RealtimeTrace.threadsLogger.trace(GlobalTracePoints.AperiodicParameters43, behavior, System.identityHashCode(this));
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported behavior");
        }
    }

    public void setInitialArrivalTimeQueueLength(int initial) {
        if (initial >= 0) {
            initialQueueLength = initial;
            if (GlobalTracePoints.AperiodicParameters44.enabled()) {
                RealtimeTrace.threadsLogger.trace(GlobalTracePoints.AperiodicParameters44, initial, System.identityHashCode(this));
            }
        }
        else {
            throw new IllegalArgumentException("Initial number of elements is negative");
        }
    }

    static AperiodicParameters allocate(Object inThisArea) {
        try {
            return (AperiodicParameters) MemoryArea.getMemoryArea(inThisArea).newInstance(AperiodicParameters.class);
        } catch (InstantiationException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch (IllegalAccessException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
    }


    /**
     * Produces the largest representable deadline, Long.MAX_VALUE ms and 999999 ns, allocated in
     * this object's memory area, after setting effectiveDeadline to -1.
     */
    RelativeTime _J9_getDefaultDeadline() {
        effectiveDeadline = -1;
        RelativeTime deadline = null;

        deadline = RelativeTime.allocate(this);
        deadline.set(Long.MAX_VALUE, 999999);
        return deadline;
    }


    boolean _J9_processArrival(AsyncEventHandler handler) {
        synchronized(handler.changeDeadlineLock) {
            int fireCount;

            fireCount = handler.getPendingFireCount();
            // Counts queued fires plus one for a fire in progress. With the default length 0 every
            // arrival overflows; with length 2, one pending fire plus one in progress already
            // reaches the limit.
            if ((fireCount + (handler.beingFired ? 1 : 0)) >= initialQueueLength) {
                if (arrivalTimeQueueOverflowBehavior == arrivalTimeQueueOverflowExcept) {
                    throw new ArrivalTimeQueueOverflowException();
                }
                else if (arrivalTimeQueueOverflowBehavior == arrivalTimeQueueOverflowSave) {
                    // SAVE accepts the arrival despite the limit.
                    return true;
                }
                else if (arrivalTimeQueueOverflowBehavior == arrivalTimeQueueOverflowReplace) {
                    //replace: take the server thread's pending timer off the queue
                    //and reset its aperiodic deadline
                    J9ServerThread server = handler.associatedServerThread;
                    // The timer is touched only when a server thread and its timer exist, and the
                    // deadline is reset only if removal from the queue succeeded.
                    if (server != null && server.thread.timer != null) {
                        if (server.thread.timer._J9_removeFromQueue()) {
                            server.thread._J9_setAperiodicThreadDeadline();
                      
                        }
                    }
                }
                // IGNORE and REPLACE both report false.
                return false;
            }
            return true;
        }
    }
}
