package javax.realtime;

/**
 * PriorityScheduler : a Scheduler class that implements a fixed—priority
 * preemptive scheduling policy. The PriorityScheduler enforces temporal
 * separation of threads with high priority from lower priority threads. When
 * CPU cycles are made available to a PriorityScheduler, it respects thread
 * priority, maintaining higher priority threads runnable in preference to any
 * other thread with a lower priority. At the same priority FIFO order is
 * enforced.
 */
public class PriorityScheduler extends Scheduler {
    protected PriorityScheduler() {
        super();
    }

    /**
     * Shared instance returned by instance(), and by getDefaultPriorityScheduler when the default
     * scheduler is of another type.
     */
    private static PriorityScheduler baseScheduler = new PriorityScheduler();

    /**
     * Lies inside the MIN_PRIORITY..MAX_PRIORITY range of 11..38, and matches the default of the
     * PriorityParameters no-argument constructor.
     */
    static final int NORM_PRIORITY = 20;

    /**
     * The maximum priority value.
     */
    public static final int MAX_PRIORITY = 38;

    /**
     * The minimum priority value.
     */
    public static final int MIN_PRIORITY = 11;

    /**
     * Thread priorities above this value are capped to it by
     * getRestorePriority.
     */
    final static int SERVER_BASE_PRIORITY = 39;

    /**
     * Get a reference to the PriortrityScheduler
     * 
     * @return A handle to this scheduler, of type Scheduler.
     */
    public static PriorityScheduler instance() {
        return baseScheduler;
    }

    /**
     * Get the maximum priority for this scheduler.
     * 
     * @return Always returns PriorityScheduler.MAX_PRIORITY.
     */
    public int getMaxPriority() {
        return MAX_PRIORITY;
    }

    /**
     * Get the maximum priority for this scheduler that a thread of the
     * specified type can have
     * 
     * @param type
     *            An instance of Thread or RealtimeThread or one of their
     *            subclasses.
     * @return PriorityScheduler.MAX_PRIORITY for null, the maximum priority of
     *         the PriorityScheduler for a RealtimeThread. The maxium priority
     *         for the thread's thread group for any other Thread.
     */
    public static int getMaxPriority(Thread type) {

        // A null type yields MAX_PRIORITY. A RealtimeThread on another scheduler type throws
        // IllegalArgumentException, and a plain Thread is limited by its thread group.
        int maxPriority;

        if (type == null) {
            maxPriority = MAX_PRIORITY;
        } else if (type instanceof RealtimeThread) {
            Scheduler sch = ((RealtimeThread) type).getScheduler();

            if (sch instanceof PriorityScheduler) {
                // Calls the instance method so that a subclass's override of getMaxPriority
                // applies.
                maxPriority = ((PriorityScheduler) sch).getMaxPriority();
            } else {
                throw new IllegalArgumentException(
                        "Scheduler is not a PriorityScheduler");
            }
        } else {
            // The max priority for a Thread is the max priority of its
            // ThreadGroup.
            ThreadGroup tg = type.getThreadGroup();

            // Thread.getThreadGroup returns null once a thread has terminated.
            if (tg != null) {
                maxPriority = tg.getMaxPriority();
            } else {
                // no thread group: use Thread.MAX_PRIORITY
                maxPriority = Thread.MAX_PRIORITY;
            }
        }

        return maxPriority;
    }

    /**
     * Get the minimum priority value this scheduler supports.
     * 
     * @return Always return PriorityScheduler.MIN_PRIORITY.
     */
    public int getMinPriority() {
        return MIN_PRIORITY;
    }

    /**
     * Get the minimum priority for this scheduler that a thread of the
     * specified type can have.
     * 
     * @param type
     *            An instance of Thread or one of the RealtimeThread or one of
     *            their subclasses.
     * @return PriorityScheduler.MIN_PRIORITY for null, the minimum priority of
     *         the PriorityScheduler for a RealtimeThread. Thread.MIN_PRIORITY
     *         for a Thread.
     */
    public static int getMinPriority(Thread type) {
        int minPriority;

        if (type == null) {
            minPriority = MIN_PRIORITY;
        } else if (type instanceof RealtimeThread) {
            Scheduler sch = ((RealtimeThread) type).getScheduler();

            if (sch instanceof PriorityScheduler) {
                minPriority = ((PriorityScheduler) sch).getMinPriority();
            } else {
                throw new IllegalArgumentException(
                        "Scheduler is not a PriorityScheduler");
            }
        } else {
            minPriority = Thread.MIN_PRIORITY;
        }

        return minPriority;
    }

    /**
     * Get the normal priority value this scheduler supports.
     * 
     * @return Always returns PriorityScheduler.NORM_PRIORITY.
     */
    public int getNormPriority() {
        return NORM_PRIORITY;
    }

    /**
     * Get the normal priority for this scheduler that a thread of the specified
     * type can have.
     * 
     * @param type
     *            An instance of Thread or one of the RealtimeThread or one of
     *            their subclasses.
     * @return PriorityScheduler.NORM_PRIORITY for null, the normal priority of
     *         the PriorityScheduler for a RealtimeThread. Thread.NORM_PRIORITY
     *         for a Thread.
     */
    public static int getNormPriority(Thread type) {
        int normPriority;

        if (type == null) {
            normPriority = NORM_PRIORITY;
        } else if (type instanceof RealtimeThread) {
            Scheduler sch = ((RealtimeThread) type).getScheduler();

            if (sch instanceof PriorityScheduler) {
                normPriority = ((PriorityScheduler) sch).getNormPriority();
            } else {
                throw new IllegalArgumentException(
                        "Scheduler is not a PriorityScheduler");
            }
        } else {
            normPriority = Thread.NORM_PRIORITY;
        }

        return normPriority;
    }

    /**
     * Is this scheduler's feasibility set currently feasible ?
     * 
     * @return true if this scheduler's feasibility set is currently feasible.
     */
    public boolean isFeasible() {
        // Feasibility is only the counter kept by addToFeasibility and removeFromFeasibility; no
        // analysis runs here.
        return (this.numNonFeasibleSchedulableObjects == 0);
    }

    /**
     * Set the parameters of a Schedulable if the result would be feasible.
     * 
     * @param schedulable
     *            The Schedulable whose feasibility is in question.
     * @param release
     *            A reference to the new values of the ReleaseParameters of the
     *            target schedulable.
     * @param memory
     *            A reference to the new values of the MemoryParameters of the
     *            target Schedulable.
     * @return true if, with schedulable's parameter values replaced, the
     *         system would still be feasible, otherwise false.
     * @throws IllegalArgumentException
     *             if schedulable is null or not associated with this scheduler.
     */
    public boolean setIfFeasible(Schedulable schedulable,
            ReleaseParameters release, MemoryParameters memory) {

        boolean retval = false;
        // A null or foreign schedulable throws. An infeasible change returns false and leaves
        // every parameter untouched.
        if (schedulable != null && schedulable.getScheduler() == this) {
            // Only the new release parameters take part in the feasibility test; the memory
            // parameters do not.
            if (wouldBeFeasible(schedulable, release)) {
                schedulable.setReleaseParameters(release);
                schedulable.setMemoryParameters(memory);
                // The result is true once the change is applied, whatever addToFeasibility
                // reports. addToFeasibility does nothing if the schedulable is already in the set.
                addToFeasibility(schedulable);
                retval = true;
            }
        } else {
            throw new IllegalArgumentException(
                    "Schedulable is null or not associated with this scheduler");
        }

        return retval;
    }

    /**
     * Set the parameters of a Schedulable if the result would be feasible.
     * 
     * @param schedulable
     *            The Schedulable whose feasibility is in question.
     * @param release
     *            A reference to the new values of the ReleaseParameters of the
     *            target schedulable.
     * @param memory
     *            A reference to the new values of the MemoryParameters of the
     *            target Schedulable.
     * @param group
     *            A reference to the new values of the ProcessingGroupParameters
     *            of the target Schedulable.
     * @return true if, with schedulable's parameter values replaced, the
     *         system would still be feasible, otherwise false.
     * @throws IllegalArgumentException
     *             if schedulable is null or not associated with this scheduler.
     */
    public boolean setIfFeasible(Schedulable schedulable,
            ReleaseParameters release, MemoryParameters memory,
            ProcessingGroupParameters group) {

        boolean retval = false;
        if (schedulable != null && schedulable.getScheduler() == this) {
            // As above, the processing group parameters do not take part in the feasibility test.
            if (wouldBeFeasible(schedulable, release)) {
                schedulable.setReleaseParameters(release);
                schedulable.setMemoryParameters(memory);
                schedulable.setProcessingGroupParameters(group);
                addToFeasibility(schedulable);
                retval = true;
            }
        } else {
            throw new IllegalArgumentException(
                    "Schedulable is null or not associated with this scheduler");
        }

        return retval;
    }

    /**
     * Set the parameters of a Schedulable if the result would be feasible.
     * 
     * @param schedulable
     *            The Schedulable whose feasibility is in question.
     * @param sched
     *            A reference to the new values of the SchedulingParameters of
     *            the target schedulable.
     * @param release
     *            A reference to the new values of the ReleaseParameters of the
     *            target schedulable.
     * @param memory
     *            A reference to the new values of the MemoryParameters of the
     *            target Schedulable.
     * @param group
     *            A reference to the new values of the ProcessingGroupParameters
     *            of the target Schedulable.
     * @return true if, with schedulable's parameter values replaced, the
     *         system would still be feasible, otherwise false.
     * @throws IllegalArgumentException
     *             if schedulable is null or not associated with this scheduler.
     */
    public boolean setIfFeasible(Schedulable schedulable,
            SchedulingParameters sched, ReleaseParameters release,
            MemoryParameters memory, ProcessingGroupParameters group) {
        boolean retval = false;
        if (schedulable != null && schedulable.getScheduler() == this) {
            if (wouldBeFeasible(schedulable, release)) {
                schedulable.setReleaseParameters(release);
                schedulable.setMemoryParameters(memory);
                schedulable.setProcessingGroupParameters(group);
                // Scheduling parameters are applied after the other three.
                schedulable.setSchedulingParameters(sched);
                addToFeasibility(schedulable);
                retval = true;
            }
        } else {
            throw new IllegalArgumentException(
                    "Schedulable is null or not associated with this scheduler");
        }

        return retval;
    }

    /**
     * Not supported by this scheduler.
     * 
     * @param schedulable
     *            A reference to the schedulable to fire.
     * @throws UnsupportedOperationException
     *             always.
     */
    public void fireSchedulable(Schedulable schedulable) {
        // Always throws, for any argument including null.
        throw new UnsupportedOperationException();
    }

    /**
     * Report the name of this scheduling policy.
     * 
     * @return the string "Fixed Priority".
     */
    public String getPolicyName() {
        return "Fixed Priority";
    }

    /**
     * Add the argument schedulable to the current feasibility set, if it is
     * not already in it.
     * 
     * @param schedulable
     *            A reference to the Schedulable to be added.
     * @return true if the feasibility set is feasible after the addition,
     *         otherwise false.
     * @throws IllegalArgumentException
     *             if schedulable is null or not associated with this scheduler.
     */
    protected boolean addToFeasibility(Schedulable schedulable) {

        if (schedulable != null && schedulable.getScheduler() == this) {
            // A repeated add is a no-op, so the counter is incremented at most once per
            // membership.
            if (!isInFeasibilitySet(schedulable)) {
                setInFeasibilitySet(schedulable, true);
                // need to update any status flags that are affected...
                if (!isFeasibleObject(schedulable)) {
                    // removeFromFeasibility decrements under the same isFeasibleObject test. The
                    // counter stays balanced only if that test gives the same answer at both
                    // times.
                    ++this.numNonFeasibleSchedulableObjects;
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Schedulable is null or not associated with this scheduler");
        }

        return isFeasible();
    }

    /**
     * Remove this Schedulable from the current feasibilty analysis.
     * 
     * @param schedulable
     *            The subject or participant.
     * @return true if feasibility was indeed changed, otherwise false.
     */
    protected boolean removeFromFeasibility(Schedulable schedulable) {

        // Unlike addToFeasibility, the scheduler of the schedulable is not checked here.
        if (schedulable == null) {
            throw new IllegalArgumentException("Schedulable is null");
        }

        // Check to see if the Schedulable is already in the set
        if (!isInFeasibilitySet(schedulable)) {

            // no change
            return false;
        } else {
            // We need to update any status that is affected on removal....
            setInFeasibilitySet(schedulable, false);
            if (!isFeasibleObject(schedulable)) {
                --this.numNonFeasibleSchedulableObjects;
            }

            return true;
        }
    }

    /**
     * Get the priority of the supplied RealtimeThread.
     * 
     * @param rt
     *            thread, from which to get the priority
     * @return int - the thread priority. If the Scheduling parameters are not
     *         an instance of PriorityParameters, it returns the normal priority
     *         for the thread.
     */
    static int getThreadPriority(RealtimeThread rt) {
        SchedulingParameters sParam = rt.getSchedulingParameters();
        // A null or non-priority parameters object falls back to getNormPriority, which throws
        // IllegalArgumentException when rt's scheduler is not a PriorityScheduler.
        if (sParam != null && sParam instanceof PriorityParameters) {
            return ((PriorityParameters) sParam).getPriority();
        }

        return getNormPriority(rt);
    }

    /**
     * Requests a new fire occurrence of the handler.
     */
    static void schedule(AsyncEventHandler handler) {
        // Passes 0 as the release time, meaning now.
        schedule(handler, 0);
    }

    /**
     * Requests a new fire occurrence of the handler by incrementing its
     * pending fire count.
     */
    static void schedule(AsyncEventHandler handler, long releaseTime) {
        handler.getAndIncrementPendingFireCount(releaseTime);
    }

    static void periodicDeadlineCheck(RelativeTime deadline,
            PeriodicParameters params) {
        RelativeTime period = params.getPeriod();
        // A deadline equal to the period is accepted; only a strictly greater one is rejected.
        if (deadline._J9_compareToBasic(period) > 0) {
            throw new IllegalArgumentException("deadline is greater than period");
        }
    }

    static void periodicPeriodCheck(RelativeTime period,
            PeriodicParameters params) {
        RelativeTime deadline = params.getDeadline();
        // Same comparison as periodicDeadlineCheck, used when the period is the value being
        // changed.
        if (deadline._J9_compareToBasic(period) > 0) {
            throw new IllegalArgumentException("period is less than deadline");
        }
    }

    /*
     * make sure the parameters are Priority or subclass, and also make sure the
     * priority is within the valid range
     */
    void _J9_compatibilityCheck(SchedulingParameters parms) {
        // A null parms also fails instanceof and is rejected.
        if (!(parms instanceof PriorityParameters)) {
            throw new IllegalArgumentException(
                    "SchedulingParameters incompatible with PriorityScheduler");
        } else {
            PriorityParameters p = (PriorityParameters) parms;
            // Parameters created with allowNonUserPriorities bypass the range check.
            if (!p.allowNonUserPriorities) {
                _J9_priorityCheck(p.getPriority());
            }
        }
    }

    void _J9_priorityCheck(int priority) {

        // Inclusive bounds from the overridable getters. With this class's values, 11 and 38 pass,
        // while 10 or 39 throw.
        if (priority < getMinPriority() || priority > getMaxPriority()) {
            throw new IllegalArgumentException(
                    "Priority value out of range for this scheduler");
        }
    }

    /*
     * periodic parameters must not have a deadline greater than the period
     */
    void _J9_compatibilityCheck(ReleaseParameters parms) {

        // Non-periodic release parameters, and null, pass without a check.
        if ((parms instanceof PeriodicParameters)
                && (((PeriodicParameters) parms).getDeadline()
                        ._J9_compareToBasic(((PeriodicParameters) parms)
                                .getPeriod()) > 0)) {
            throw new IllegalArgumentException("deadline is greater than period");
        }
    }

    static PriorityScheduler getDefaultPriorityScheduler() {
        // Falls back to the shared instance rather than failing when the default scheduler is not
        // a PriorityScheduler.
        Scheduler sch = Scheduler.getDefaultScheduler();

        if (sch instanceof PriorityScheduler) {
            return (PriorityScheduler) sch;
        }

        return instance();
    }

    /*
     * @return < 0 means no need to reset the priority.
     */
    static int getRestorePriority() {
        // Only the calling thread is affected. For example, at priority 42 the thread drops to 39
        // and 42 is returned for restoring. At 39 or below nothing changes and -1 is returned.
        Thread thr = Thread.currentThread();
        int priority = thr.getPriority();

        // cap priorities above the server base priority.
        if (priority > SERVER_BASE_PRIORITY) {
            thr.setPriority(SERVER_BASE_PRIORITY);

            return priority;
        }

        return -1;
    }

}
