package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A class representing the system priority values used by the Scheduler to
 * allocate CPU cycles based on the real—time Java platform's fixed priority
 * scheduling policy.
 */
public class PriorityParameters extends SchedulingParameters {
    /**
     * Stored directly by _J9_setPriority; setPriority adds the range check and thread updates on
     * top of this field.
     */
    private int priority;

    /**
     * When true, setPriority and PriorityScheduler._J9_compatibilityCheck skip the
     * MIN_PRIORITY..MAX_PRIORITY range check.
     */
    boolean allowNonUserPriorities;

    static final Constructor constructor;
    static {
        try {
            // The no-argument constructor is cached for allocate, which creates instances
            // reflectively in another object's memory area. Any reflection failure here makes
            // loading the class fail.
            constructor = PriorityParameters.class
                    .getDeclaredConstructor(new Class[0]);

            // Ensure static initializers are run before returning..
            constructor.newInstance(new Object[0]);
        } catch (NoSuchMethodException e) {
            throw (Error) (new ExceptionInInitializerError()).initCause(e);
        } catch (InstantiationException e) {
            throw (Error) (new ExceptionInInitializerError()).initCause(e);
        } catch (IllegalAccessException e) {
            throw (Error) (new ExceptionInInitializerError()).initCause(e);
        } catch (InvocationTargetException e) {
            throw (Error) (new ExceptionInInitializerError()).initCause(e);
        }
    }

    private native Object setPriorityForSingleThread(Object type);

    private native void updateThreadPriorities(int priority);

    /**
     * Used through the cached constructor; allocate overwrites the priority 20 right after
     * creation.
     */
    PriorityParameters() {
        this(PriorityScheduler.NORM_PRIORITY);
    }

    /**
     * Construct a PriorityParameters with the specified priority.
     * 
     * @param priority
     *            the priority to use.
     */
    public PriorityParameters(int priority) {
        this(priority, false);
    }

    // allowNonUserPriorities = true skips the scheduler's priority range check
    PriorityParameters(int priority, boolean allowNonUserPriorities) {

        // Assigns the field directly, so no range check or thread update happens during
        // construction.
        _J9_setPriority(priority);
        this.allowNonUserPriorities = allowNonUserPriorities;

        if (GlobalTracePoints.PriorityParameters17.enabled()) {
            RealtimeTrace.threadsLogger.trace(
                    GlobalTracePoints.PriorityParameters17, priority, allowNonUserPriorities ? 1L
                            : 0L, System.identityHashCode(this));
        }
    }

    /**
     * Get the value of priority. This normally corresponds to the current
     * priority of the thread controlled by scheduling parameters.
     * 
     * @return The priority parameter of this object.
     */
    public int getPriority() {
        return this.priority;
    }

    /**
     * Set the value of priority.
     * 
     * @param priority
     *            The priority to set.
     */
    public void setPriority(int priority) {

        // With refCount zero only the field changes, with no range check and no native update.
        if (refCount > 0) {
            if (!allowNonUserPriorities) {
                PriorityScheduler.getDefaultPriorityScheduler()
                        ._J9_priorityCheck(priority);
            }
            if (refCount > 1) {
                // When the native call returns a thread, only that thread moves to a new object
                // with the new priority, and this object keeps its old value.
                RealtimeThread refThrd = (RealtimeThread) setPriorityForSingleThread(Thread.class);
                if (refThrd == null) {
                    // An unchanged priority skips the native update.
                    if (priority != this.priority) {
                        this.priority = priority;
                        updateThreadPriorities(priority);
                    }
                } else {
                    // only the returned thread gets a new parameters object
                    // with the requested priority
                    PriorityParameters param = allocate(refThrd, priority);
                    refThrd.setSchedulingParameters(param);
                }
            } else if (priority != this.priority) {
                this.priority = priority;
                updateThreadPriorities(priority);
            }
        } else {
            this.priority = priority;
        }
    }

    /**
     * Produce a string representation of this class.
     * 
     * @return priority followed by the priority level as an integer.
     */
    public String toString() {
        StringBuffer strb = new StringBuffer("priority ");
        strb.append(priority);

        return strb.toString();
    }

    /**
     * Creates the object in the memory area of inThisArea and sets the priority without a range
     * check. Checked reflection failures are rethrown as RuntimeException with the cause attached.
     */
    static PriorityParameters allocate(Object inThisArea, int priority) {

        try {
            PriorityParameters ret = (PriorityParameters) MemoryArea
                    .getMemoryArea(inThisArea).newInstance(constructor,
                            new Object[0]);

            ret._J9_setPriority(priority);

            return ret;

        } catch (InstantiationException e) {
            throw (RuntimeException) (new RuntimeException()).initCause(e);
        } catch (IllegalAccessException e) {
            throw (RuntimeException) (new RuntimeException()).initCause(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) (new RuntimeException()).initCause(e);
        }
    }

    void _J9_setPriority(int priority) {
        this.priority = priority;
    }
}
