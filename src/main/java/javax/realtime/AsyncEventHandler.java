package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * A schedulable object that is released by the events it is attached to. Each release runs
 * handleAsyncEvent on a realtime server thread, which takes the handler's parameters and runs on
 * the handler's scope stack.
 */
public class AsyncEventHandler implements Schedulable {
    /**
     * fromRef and fromScope describe the memory area current when the handler was created.
     */
    long fromRef;
    boolean fromScope;
    /**
     * A non-heap handler is served by NoHeapRealtimeThreads. Any other handler may touch the heap,
     * which isPolluted records for handlers that do not live in it.
     */
    boolean nonHeapHandler;
    boolean isPolluted;
    boolean hasBeenAttached;
    boolean isInFeasibilitySet;

    /**
     * The server thread processing this handler's releases; null when no event is being processed.
     */
    J9ServerThread associatedServerThread;

    // The AEH we notify when we've missed a deadline
    AsyncEventHandler associatedDeadlineMissHandler;
    boolean associatedDeadlineMissHandlerIsHeap;

    /**
     * Guards the pending fire count, the fireable count and the server association. The handler
     * object itself is not used, so subclasses may wait on it.
     */
    final Object lock = new Object();
    final Object changeDeadlineLock = new Object();

    /**
     * True while handleAsyncEvent runs.
     */
    volatile boolean beingFired;

    /**
     * True while the scope stack holds this handler's contribution to the initial memory area
     * count, so the scope cannot be finalized from under a release.
     */
    boolean decIMACount;

    J9ScopeStack scopeStack;

    private volatile int pendingFireCount;
    private int fireableCount;
    private final Runnable logic;
    private boolean daemon;
    private final MemoryArea initialMemoryArea;
    private J9AsyncEventQueue queue;

    private SchedulingParameters schedulingParms;
    private ReleaseParameters releaseParms;
    private MemoryParameters memoryParms;
    private ProcessingGroupParameters procGroupParms;
    private Scheduler scheduler;

    /**
     * Allocates server threads in the scope chain current at construction.
     */
    final J9ServerThreadAllocator allocator;

    public AsyncEventHandler() {
        this(null, null, null, null, null, false, null);
    }

    public AsyncEventHandler(boolean nonheap) {
        this(null, null, null, null, null, nonheap, null);
    }

    public AsyncEventHandler(boolean nonheap, Runnable logic) {
        this(null, null, null, null, null, nonheap, logic);
    }

    public AsyncEventHandler(Runnable logic) {
        this(null, null, null, null, null, false, logic);
    }

    public AsyncEventHandler(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
            MemoryArea area, ProcessingGroupParameters group, Runnable logic) {
        this(scheduling, release, memory, area, group, false, logic);
    }

    public AsyncEventHandler(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
            MemoryArea area, ProcessingGroupParameters group, boolean nonheap) {
        this(scheduling, release, memory, area, group, nonheap, null);
    }

    /**
     * Null arguments get defaults, as for RealtimeThread: scheduling is cloned from a creating
     * RealtimeThread, the scheduler is the creator's or the default one, and a null area means the
     * current memory area. The handler is a daemon handler when the creating thread is a daemon.
     */
    public AsyncEventHandler(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
            MemoryArea area, ProcessingGroupParameters group, boolean nonheap, Runnable logic) {
        MemoryArea currentArea = RealtimeThread.getCurrentMemoryArea();
        fromScope = currentArea instanceof ScopedMemory;
        fromRef = currentArea.memorySpaceRef;
        if (GlobalTracePoints.AsyncEventHandler0.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler0, fromRef, nonheap ? 1L : 0L, System.identityHashCode(this));
        }
        nonHeapHandler = nonheap;
        isPolluted = !nonheap;
        this.logic = logic;

        Thread currentThread = Thread.currentThread();
        daemon = currentThread.isDaemon();
        if (currentThread instanceof RealtimeThread) {
            RealtimeThread rtThread = (RealtimeThread) currentThread;
            scheduler = rtThread.getScheduler();
            if (scheduling == null) {
                scheduling = (SchedulingParameters) rtThread.getSchedulingParameters().clone();
            }
        } else {
            scheduler = Scheduler.getDefaultScheduler();
        }
        setSchedulingParameters(scheduling);
        setReleaseParameters(release);
        setMemoryParameters(memory);
        setProcessingGroupParameters(group);

        initialMemoryArea = (area == null) ? currentArea : area;
        scopeStack = currentArea.createScopeStack();
        scopeStack.setInitialMemoryArea(initialMemoryArea);
        decIMACount = !scopeStack.hasDefaultInitialMemoryArea() && initialMemoryArea instanceof ScopedMemory;
        allocator = new J9ServerThreadAllocator(this);

        J9Utils.initializeClasses();
        if (GlobalTracePoints.AsyncEventHandler1.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler1);
        }
    }

    /**
     * Runs the logic given at construction, if any. Subclasses override this.
     */
    public void handleAsyncEvent() {
        if (GlobalTracePoints.AsyncEventHandler2.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler2, System.identityHashCode(this));
        }
        if (logic != null) {
            logic.run();
        }
        if (GlobalTracePoints.AsyncEventHandler3.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler3);
        }
    }

    /**
     * Runs handleAsyncEvent once for each pending fire. On a server thread each release gets the
     * sporadic delay of the release parameters and its deadline timer, and the deadline is dropped
     * once the release completes.
     */
    public final void run() {
        if (GlobalTracePoints.AsyncEventHandler4.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler4, System.identityHashCode(this));
        }
        J9ServerThread server = associatedServerThread;
        RealtimeThread serverThread = (server != null && server.thread == Thread.currentThread()) ? server.thread : null;
        for (;;) {
            synchronized (lock) {
                if (getAndDecrementPendingFireCount() <= 0) {
                    break;
                }
                beingFired = true;
            }
            try {
                releaseParms.handlePreRelease();
                if (serverThread != null) {
                    serverThread._J9_setAperiodicThreadDeadline();
                }
                handleAsyncEvent();
            } finally {
                beingFired = false;
                if (serverThread != null && serverThread.timer != null) {
                    serverThread.timer._J9_removeFromQueue();
                }
                if (queue != null) {
                    queue.releaseEvent(null);
                }
                notifyWaiters();
            }
        }
        if (GlobalTracePoints.AsyncEventHandler5.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler5);
        }
    }

    protected final int getPendingFireCount() {
        return pendingFireCount;
    }

    /**
     * Releases this handler once.
     */
    protected int getAndIncrementPendingFireCount() {
        return getAndIncrementPendingFireCount(0);
    }

    /**
     * Releases this handler for an arrival at releaseTime (J9RealtimeClock nanoseconds; 0 means
     * now). The release parameters may drop the arrival or throw. A sporadic handler in save mode
     * with a deadline-miss handler gets a deadline timer for each queued arrival. A server is then
     * associated, and woken if it was parked.
     */
    int getAndIncrementPendingFireCount(long releaseTime) {
        int count;
        J9ServerThread server;
        boolean wake;
        synchronized (lock) {
            count = pendingFireCount;
            if (!releaseParms._J9_processArrival(this)) {
                return count;
            }
            pendingFireCount = count + 1;
            AsyncEventHandler missHandler = releaseParms.getDeadlineMissHandler();
            if (releaseParms.isSporadicParametersSaveMode() && missHandler != null && releaseParms.effectiveDeadline >= 0) {
                if (queue == null) {
                    queue = new J9AsyncEventQueue(this);
                }
                if (releaseTime == 0) {
                    releaseTime = J9RealtimeClock.getCurrentTimeNanos();
                }
                queue.addEventArrival(HighResolutionTime.addNanoTime(releaseTime, releaseParms.effectiveDeadline), missHandler);
            }
            wake = associateServerThread(false);
            server = associatedServerThread;
        }
        if (wake) {
            server.wakeUp(false);
        }
        return count;
    }

    /**
     * Never takes the count below 0.
     */
    protected int getAndDecrementPendingFireCount() {
        synchronized (lock) {
            int count = pendingFireCount;
            if (count > 0) {
                pendingFireCount = count - 1;
            }
            return count;
        }
    }

    protected final int getAndClearPendingFireCount() {
        synchronized (lock) {
            int count = pendingFireCount;
            pendingFireCount = 0;
            return count;
        }
    }

    public boolean isDaemon() {
        return daemon;
    }

    /**
     * @throws IllegalThreadStateException once the handler has been attached to an event, since
     * timers count their non-daemon handlers when they are attached.
     */
    public void setDaemon(boolean on) {
        if (hasBeenAttached) {
            throw new IllegalThreadStateException("handler has been attached");
        }
        daemon = on;
    }

    public MemoryArea getMemoryArea() {
        return initialMemoryArea;
    }

    J9AsyncEventQueue getQueue() {
        return queue;
    }

    /**
     * Detaches the handler from the current thread when that thread is its server, and clears the
     * state of the releases in progress.
     */
    void reset() {
        J9ServerThread server = associatedServerThread;
        if (server != null && server.thread == Thread.currentThread()) {
            associatedServerThread = null;
        }
        beingFired = false;
        if (queue != null) {
            queue.reset();
        }
    }

    boolean isBoundHandler() {
        return false;
    }

    /**
     * Called with lock held. Returns true when a parked server was associated and must be woken;
     * false when a server is already associated, or a new one was started that runs at once.
     */
    boolean associateServerThread(boolean waitAtStart) {
        if (associatedServerThread != null) {
            return false;
        }
        return J9ServerThreadPool.getServerThread(this, waitAtStart);
    }

    /**
     * Called after each completed release. Handlers that wait for their releases override it.
     */
    void notifyWaiters() {
    }

    /**
     * A handler is fireable while events, started timers or started threads can release it. When
     * it first becomes fireable it takes on its deadline-miss handler.
     */
    void incFireable() {
        boolean first;
        synchronized (lock) {
            first = (fireableCount++ == 0);
        }
        if (first) {
            incFireableCommon();
        }
    }

    /**
     * Returns true if this call made the handler non-fireable.
     */
    boolean decFireable() {
        boolean last;
        synchronized (lock) {
            last = (--fireableCount == 0);
        }
        if (last) {
            doWentNonFireableWork();
        }
        return last;
    }

    /**
     * A NoHeapRealtimeThread goes through its heap helper when the work may touch the heap.
     */
    private J9NHRTHeapHelper heapHelperFor(boolean heapInvolved) {
        Thread currentThread = Thread.currentThread();
        if (heapInvolved && currentThread instanceof NoHeapRealtimeThread) {
            return ((NoHeapRealtimeThread) currentThread).heapHelper;
        }
        return null;
    }

    void incFireableCommon() {
        J9NHRTHeapHelper helper = heapHelperFor(isPolluted || releaseParms.missHandlerAllocatedInHeap);
        if (helper != null) {
            helper.incFireableCommon(this);
        } else {
            incFireableCommonImpl();
        }
    }

    void incFireableCommonImpl() {
        setAssociatedDeadlineMissHandlerImpl(releaseParms);
    }

    void doWentNonFireableWork() {
        J9NHRTHeapHelper helper = heapHelperFor(isPolluted || associatedDeadlineMissHandlerIsHeap);
        if (helper != null) {
            helper.doWentNonFireableWork(this);
        } else {
            doWentNonFireableWorkImpl();
        }
    }

    /**
     * The deadline-miss handler loses this handler's contribution, and the initial memory area
     * count held since construction is given back.
     */
    void doWentNonFireableWorkImpl() {
        if (associatedDeadlineMissHandler != null) {
            associatedDeadlineMissHandler.decFireable();
        }
        associatedDeadlineMissHandler = null;
        associatedDeadlineMissHandlerIsHeap = false;
        if (decIMACount) {
            decIMACount = false;
            scopeStack.removeContributionToInitialMemoryAreaCount();
        }
    }

    void setAssociatedDeadlineMissHandler(ReleaseParameters parms) {
        J9NHRTHeapHelper helper = heapHelperFor(parms.missHandlerAllocatedInHeap || associatedDeadlineMissHandlerIsHeap);
        if (helper != null) {
            helper.setAssociatedDeadlineMissHandler(this, parms);
        } else {
            setAssociatedDeadlineMissHandlerImpl(parms);
        }
    }

    /**
     * Counts move only when the handler changes: the old one loses one fireable and the new one
     * gains one.
     */
    void setAssociatedDeadlineMissHandlerImpl(ReleaseParameters parms) {
        AsyncEventHandler missHandler = parms.getDeadlineMissHandler();
        if (associatedDeadlineMissHandler != missHandler) {
            if (associatedDeadlineMissHandler != null) {
                associatedDeadlineMissHandler.decFireable();
            }
            if (missHandler != null) {
                missHandler.incFireable();
            }
            associatedDeadlineMissHandler = missHandler;
            associatedDeadlineMissHandlerIsHeap = parms.missHandlerAllocatedInHeap;
        }
    }

    /**
     * The thread serving this handler, if any, while an event is being processed.
     */
    private RealtimeThread serverThread() {
        J9ServerThread server = associatedServerThread;
        return (server == null) ? null : server.thread;
    }

    public MemoryParameters getMemoryParameters() {
        return memoryParms;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
        return procGroupParms;
    }

    public ReleaseParameters getReleaseParameters() {
        return releaseParms;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public SchedulingParameters getSchedulingParameters() {
        return schedulingParms;
    }

    public void setMemoryParameters(MemoryParameters memory) {
        setMemoryParameters(memory, true);
    }

    /**
     * toThread is false when the serving thread changed its own parameters, so the change is not
     * passed back to it.
     */
    void setMemoryParameters(MemoryParameters memory, boolean toThread) {
        if (memory == null) {
            memory = Scheduler.getDefaultMemoryParameters(this);
        }
        if (memory != null) {
            scheduler._J9_compatibilityCheck(memory);
            MemoryArea.compatibilityCheck(fromScope, fromRef, memory);
        }
        if (memoryParms != null) {
            memoryParms.removeSchedulable(this);
        }
        if (memory != null) {
            memory.addSchedulable(this);
        }
        memoryParms = memory;
        RealtimeThread thread = serverThread();
        if (toThread && thread != null) {
            thread.setMemoryParameters(memory);
        }
        if (GlobalTracePoints.AsyncEventHandler6.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler6, System.identityHashCode(memoryParms), System.identityHashCode(this));
        }
    }

    public boolean setMemoryParametersIfFeasible(MemoryParameters memory) {
        if (Scheduler.wouldBeFeasible(this)) {
            setMemoryParameters(memory);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters group) {
        setProcessingGroupParameters(group, true);
    }

    void setProcessingGroupParameters(ProcessingGroupParameters group, boolean toThread) {
        if (group == null) {
            group = Scheduler.getDefaultProcessingGroupParameters(this);
        }
        if (group != null) {
            scheduler._J9_compatibilityCheck(group);
            MemoryArea.compatibilityCheck(fromScope, fromRef, group);
        }
        procGroupParms = group;
        RealtimeThread thread = serverThread();
        if (toThread && thread != null) {
            thread.setProcessingGroupParameters(group);
        }
        if (GlobalTracePoints.AsyncEventHandler11.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler11, System.identityHashCode(procGroupParms), System.identityHashCode(this));
        }
    }

    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group) {
        if (Scheduler.wouldBeFeasible(this)) {
            setProcessingGroupParameters(group);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    public void setReleaseParameters(ReleaseParameters release) {
        setReleaseParameters(release, true);
    }

    /**
     * The handler counts as one schedulable object of its release parameters. Feasibility is
     * recomputed while the old parameters are still installed, and a fireable handler takes on the
     * new deadline-miss handler.
     */
    void setReleaseParameters(ReleaseParameters release, boolean toThread) {
        if (release == null) {
            release = Scheduler.getDefaultReleaseParameters(this);
        }
        scheduler._J9_compatibilityCheck(release);
        MemoryArea.compatibilityCheck(fromScope, fromRef, release);
        synchronized (release) {
            scheduler._J9_compatibilityCheck(release);
            release.incrementSOs();
        }
        if (releaseParms != null) {
            releaseParms.decrementSOs();
        }
        if (isInFeasibilitySet) {
            Scheduler.changeFeasibility(this, release);
        }
        releaseParms = release;
        if (fireableCount > 0) {
            setAssociatedDeadlineMissHandler(release);
        }
        RealtimeThread thread = serverThread();
        if (toThread && thread != null) {
            thread.setReleaseParameters(release);
        }
        if (GlobalTracePoints.AsyncEventHandler7.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler7, System.identityHashCode(releaseParms), System.identityHashCode(this));
        }
    }

    public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
        if (Scheduler.wouldBeFeasible(this, release)) {
            setReleaseParameters(release);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    public void setScheduler(Scheduler scheduler) {
        setScheduler(scheduler, true);
    }

    void setScheduler(Scheduler scheduler, boolean toThread) {
        if (scheduler == null) {
            throw new IllegalArgumentException("Scheduler is null");
        }
        scheduler._J9_compatibilityCheck(schedulingParms, releaseParms, memoryParms, procGroupParms);
        this.scheduler = scheduler;
        RealtimeThread thread = serverThread();
        if (toThread && thread != null) {
            thread.setScheduler(scheduler);
        }
        if (GlobalTracePoints.AsyncEventHandler8.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler8, System.identityHashCode(this.scheduler), System.identityHashCode(this));
        }
    }

    /**
     * The scheduler is replaced first, so each setter is checked against the new one.
     */
    public void setScheduler(Scheduler scheduler, SchedulingParameters scheduling, ReleaseParameters release,
            MemoryParameters memory, ProcessingGroupParameters group) {
        if (scheduler == null) {
            throw new IllegalArgumentException("Scheduler is null");
        }
        if (GlobalTracePoints.AsyncEventHandler9.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler9, System.identityHashCode(scheduler), System.identityHashCode(this));
        }
        this.scheduler = scheduler;
        RealtimeThread thread = serverThread();
        if (thread != null) {
            thread.setScheduler(scheduler);
        }
        setSchedulingParameters(scheduling);
        setReleaseParameters(release);
        setMemoryParameters(memory);
        setProcessingGroupParameters(group);
    }

    public void setSchedulingParameters(SchedulingParameters scheduling) {
        setSchedulingParameters(scheduling, true);
    }

    /**
     * Passing the current instance changes nothing. The new instance gains a reference before the
     * old one loses its own.
     */
    void setSchedulingParameters(SchedulingParameters scheduling, boolean toThread) {
        if (scheduling == null) {
            scheduling = Scheduler.getDefaultSchedulingParameters(this);
        }
        if (scheduling == schedulingParms) {
            return;
        }
        scheduler._J9_compatibilityCheck(scheduling);
        MemoryArea.compatibilityCheck(fromScope, fromRef, scheduling.fromScope, scheduling.fromRef);
        scheduling._J9_incRefCount();
        if (schedulingParms != null) {
            schedulingParms._J9_decRefCount();
        }
        schedulingParms = scheduling;
        RealtimeThread thread = serverThread();
        if (toThread && thread != null) {
            thread.setSchedulingParameters(scheduling);
        }
        if (GlobalTracePoints.AsyncEventHandler10.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEventHandler10, System.identityHashCode(schedulingParms), System.identityHashCode(this));
        }
    }

    public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
        if (Scheduler.wouldBeFeasible(this)) {
            setSchedulingParameters(scheduling);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    public boolean addIfFeasible() {
        if (isInFeasibilitySet) {
            return false;
        }
        boolean feasible = Scheduler.wouldBeFeasible(this);
        if (feasible) {
            addToFeasibility();
        }
        return feasible;
    }

    public boolean addToFeasibility() {
        return scheduler.addToFeasibility(this);
    }

    public boolean removeFromFeasibility() {
        return scheduler.removeFromFeasibility(this);
    }

    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory) {
        return scheduler.setIfFeasible(this, release, memory);
    }

    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group) {
        return scheduler.setIfFeasible(this, release, memory, group);
    }

    public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group) {
        return setReleaseParametersIfFeasible(release) && setProcessingGroupParametersIfFeasible(group);
    }

    public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory) {
        return scheduler.setIfFeasible(this, scheduling, release, memory, procGroupParms);
    }

    public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
            ProcessingGroupParameters group) {
        return scheduler.setIfFeasible(this, scheduling, release, memory, group);
    }
}
