/*
 * Extends Thread with real-time scheduling, release, memory and processing-group parameters, plus
 * a scope stack of memory areas that decides where allocations go. The constructor works in this
 * order: it records the memory area current at creation, inherits the scheduler from a calling
 * RealtimeThread, installs each parameter object, and builds the scope stack; it rolls back memory
 * and release registrations if any step fails. start() takes references on the scopes, and
 * runImpl() starts a periodic or aperiodic timer, activates the top memory area, runs the logic,
 * and then undoes the registrations. waitForNextPeriod() works with the periodic timer under
 * timer.lock, using pendingReleases, missCount, blockedForReleaseEvent and descheduled. Async
 * event handlers can borrow the thread: their scope stack is swapped in, and the thread's own
 * stack is kept in originalScopeStack and restored afterwards.
 */
package javax.realtime;

import com.ibm.jvm.InterruptibleIOContext;
import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * Implements Schedulable so the scheduler's feasibility and setIfFeasible methods can take this
 * thread. Every parameter setter below also forwards the new value to handler when one is
 * attached, passing false as the second argument.
 */
public class RealtimeThread extends Thread implements Schedulable 
{
    // exitedAllocationScope indicates whether the thread has left its allocation
    // scope.  It is used together with exitAllocatedScopeLock by
    // waitForExitedAllocationScope() and exitAllocatedScope().
    // exitAllocatedScope() sets it to true (if it isn't already true) and
    // notifies one waiting thread; waitForExitedAllocationScope() blocks until
    // it is true.
    boolean exitedAllocationScope = false;
    //
    // exitAllocatedScopeLock coordinates threads calling
    // waitForExitedAllocationScope() with the thread that sets
    // exitedAllocationScope.
    Object exitAllocatedScopeLock = new Object();
  
    static final boolean useSuspendResume = true;
    
    /**
     * Smallest wake-up latency in nanoseconds measured by any periodic thread, because the field
     * is static. Integer.MAX_VALUE means nothing has been measured yet, and in that case periodic
     * threads sleep right up to the release time.
     */
    private static int latency = Integer.MAX_VALUE;
    /**
     * When false, waitForNextRelease neither wakes early by latency nor records new latency
     * measurements.
     */
    private static boolean enableLatency = true;

    /**
     * Supplies the numeric suffix of the default "RTThread-" thread name. It is incremented once
     * per constructed thread.
     */
    private static J9SynchronizedCounter rtCount = new J9SynchronizedCounter(0);
    /**
     * Per-thread allocation accounting. Its limits are rebuilt by setupMemParms whenever the
     * memory parameters or the current area change, and setMemoryTotals/getMemoryTotals swap it
     * out.
     */
    private J9MemoryTotals memoryTotals = new J9MemoryTotals();

    /**
     * Area chosen at construction, either the area argument or the creator's current area, and
     * checked against the creator's scope stack.
     */
    private MemoryArea initialMemoryArea;
    /**
     * Scope stack position of the initial area, computed as depth minus one once the area is on
     * the stack. getInitialMemoryAreaIndex validates it against initialMemorySpaceRef before
     * returning it.
     */
    private int initialMemoryAreaIndex;
    /**
     * Reference of the initial area. getMemoryArea resolves it on demand, and several checks
     * compare it with the current area's reference to bypass memory limits.
     */
    private long initialMemorySpaceRef;

    private MemoryParameters memoryParms;
    private SchedulingParameters schedulingParms;
    private ReleaseParameters releaseParms;
    private ProcessingGroupParameters procGroupParms;
    private Scheduler scheduler;

    /**
     * Set true by interrupt() when the thread is alive and no fire-related
     * AIE is pending, in which case AIE0 is posted.
     */
    boolean interruptCalled;

    // IOC stuff
    private static InterruptibleIOContext dummyIOC;
    /**
     * Interruptible I/O context created by allocateIOContext when the thread runs. It stays null
     * if creation failed, and interrupt() then skips the unblock step.
     */
    InterruptibleIOContext IOC;
    /**
     * Exception posted by interrupt() and thrown by waitForNextPeriodInterruptible when it is
     * enabled.
     */
    AsynchronouslyInterruptedException pendingAIE;
    
    /**
     * Nesting depth recorded with pendingAIE: the fire-related AIE's own doInterruptibleNesting,
     * or 0 for the generic AIE0.
     */
    int pendingAIENesting;
    boolean pendingAIEDisabled;
    /**
     * When non-null, interrupt() posts this exception instead of the generic AIE0 and keeps its
     * nesting level.
     */
    AsynchronouslyInterruptedException fireRelatedAIE;
    int doInterruptibleNesting;
    /**
     * Native lock object fetched in the constructor. interrupt() holds it while it sets pendingAIE
     * and its companion fields.
     */
    Object threadLock;

    // Asynch stuff
    boolean isAsyncEventHandlerThread;

    //Periodic stuff
    Timer timer;
    /**
     * Periodic releases signalled but not yet consumed by waitForNextPeriod. It is read and
     * changed under timer.lock, and schedulePeriodic zeroes it for a blocked thread.
     */
    int pendingReleases;
    /**
     * Deadline misses still to be reported. Each one makes one waitForNextPeriod call return false
     * before any normal release is consumed.
     */
    int missCount;
    /**
     * Time in nanoseconds of the last successful return from waitForNextPeriod. It starts at
     * Long.MAX_VALUE until the first period.
     */
    long lastReleaseTime = Long.MAX_VALUE;
    /**
     * Set by deschedulePeriodic and cleared by schedulePeriodic. While it is set,
     * waitForNextPeriod keeps waiting instead of consuming releases.
     */
    boolean descheduled;

    /**
     * Result of the previous waitForNextPeriod call. After a false return, each further miss
     * report also consumes one pending release.
     */
    boolean lastReturn = true;
    /**
     * Set under timer.lock when waitForNextPeriod finds no pending release. It blocks a change to
     * aperiodic parameters and lets schedulePeriodic drop the backlog.
     */
    boolean blockedForReleaseEvent;
    /**
     * When true, interrupt() still posts the AIE but does not call Thread.interrupt, so the thread
     * picks the AIE up later.
     */
    boolean uninterruptible;

    /**
     * Read by addIfFeasible, which returns false when it is already set, and by
     * setReleaseParameters to decide whether feasibility must be recomputed.
     */
    boolean isInFeasibilitySet;

    /**
     * Stack of memory areas the thread allocates in; its top is the current area. While a handler
     * runs, this holds the handler's stack.
     */
    J9ScopeStack scopeStack;
    /**
     * The thread's own scope stack, saved while a handler's stack is installed. It is non-null
     * only between _J9_prepareScopeStack or _J9_runHandler and _J9_initializeScopeStack.
     */
    private J9ScopeStack originalScopeStack;

    /**
     * True when the area current at construction was a ScopedMemory. It feeds every
     * MemoryArea.compatibilityCheck made by the setters.
     */
    final boolean fromScope;
    /**
     * Starts equal to fromScope and is passed to ScopedMemory.popStackAreas. popStackAreas then
     * clears it, so only the first pop uses it.
     */
    private boolean protectScope;
    
    // Set to the memory area that was current when the thread was constructed.
    long fromRef;
    boolean started; // Set true in start()
    /**
     * Async event handler currently bound to this thread. Parameter setters forward changes to it,
     * and it is reset and cleared after run or reinitialisation.
     */
    AsyncEventHandler handler;
    
    // The AEH we notify when we've missed a deadline
    AsyncEventHandler associatedDeadlineMissHandler = null;
    /**
     * Copied from releaseParms.missHandlerAllocatedInHeap when the miss handler is bound. A true
     * value makes a NoHeapRealtimeThread caller route changes through its heapHelper.
     */
    boolean associatedDeadlineMissHandlerIsHeap;
    
    // Whether this RTT is counting against the total fireability of its
    // deadline miss handler.  This flag is set during start.
    boolean contributingToAEHFireability;
    
    // setReleaseParameters can be called after cleanup has begun, which confuses
    // changing from periodic to aperiodic.  This allows that to be overcome.
    boolean cleanUpInProgress;
    
    RealtimeThread nextRealtimeThread;
    
    J9NHRTHeapHelper heapHelper; // only used for NHRT threads

    /**
     * Creates a real-time thread with default parameters.
     */
    public RealtimeThread()
    {
        // Passing null scheduling lets the full constructor either clone the calling
        // RealtimeThread's scheduling parameters or fall back to the scheduler's defaults.
        this(null);
    }

    public RealtimeThread(SchedulingParameters scheduling)
    {
        this(scheduling, null);
    }

    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release)
    {
        this(scheduling, release, null, null, null, null);
    }

    /**
     * Null arguments are replaced by defaults inside the setters, and area null means the
     * creator's current memory area. If construction fails after the memory parameters are
     * installed, the thread is unregistered from its memory parameters and from the release
     * parameters' schedulable-object count before the exception leaves.
     */
    public RealtimeThread(SchedulingParameters scheduling,
                          ReleaseParameters release,
                          MemoryParameters memory,
                          MemoryArea area,
                          ProcessingGroupParameters group,
                          Runnable logic)
    {
        // rtCount.increment() is evaluated before Thread's constructor runs, so every constructed
        // thread, including one whose construction later fails, consumes a name number.
        super(logic, "RTThread-" + rtCount.increment());
        
        threadLock = getThreadLock();
        
        lastReturn = true;

        // Captured before any parameter is installed, because fromScope and fromRef must be fixed
        // before the setters run their compatibility checks against them.
        MemoryArea currentArea = getCurrentMemoryArea();
        fromScope = currentArea instanceof ScopedMemory;
        protectScope = fromScope;
        
        fromRef = currentArea.memorySpaceRef;
        
        if (GlobalTracePoints.RealtimeThread18.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread18,
                fromScope ? 1L : 0L,
                fromRef,
                System.identityHashCode(this)
            );
        }       

        checkNHRTHeapReference(this, "this allocation");

        // A RealtimeThread creator passes on its scheduler. A plain Thread creator gets the
        // scheduler's default instead.
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof RealtimeThread)
        {
            RealtimeThread rtThread = (RealtimeThread)currentThread;
            scheduler = rtThread.getScheduler();
            if (scheduling == null)
            {
                // A clone rather than the creator's object, so the two threads hold separate
                // scheduling parameter objects and reference counts.
                scheduling = (SchedulingParameters)rtThread.getSchedulingParameters().clone();            
            }
        }
        else
        {
            scheduler = Scheduler.getDefaultScheduler();
        }
        
        // If constructing scheduler causes an object reference error, don't continue.
        checkNHRTHeapReference(scheduler, "Scheduler");
        
        // If any *Param object causes an object reference error, don't continue.
        setSchedulingParameters(scheduling);
        setProcessingGroupParameters(group);
        setMemoryParameters(memory);
        
        // Release and memory parameters are rolled back separately if construction fails.
        boolean throwing = true;
        try
        {
            try
            {
                setReleaseParameters(release);
                if (area == null)
                {
                    initialMemoryArea = currentArea;
                    initialMemorySpaceRef = initialMemoryArea.memorySpaceRef;
                }
                else
                {
                    initialMemoryArea = area;
                    initialMemorySpaceRef = area.memorySpaceRef;
                }

                // Built from the creator's current area, so the new thread starts with the same
                // stack of areas as its creator.
                scopeStack = currentArea.createScopeStack();
                // IllegalAssignmentError is thrown if the initial memory area is a
                // scope that is not on the current scope stack.
                if (initialMemoryArea.fromScope &&
                        (scopeStack.findDepth(initialMemoryArea.fromRef) == 0))
                {
                    // initialMemoryArea not in current scope stack.
                    throw new IllegalAssignmentError();
                }
                
                // Save the depth of this scope stack so that the user can properly
                // get the MemoryAreas and only the MemoryAreas they wanted.
                scopeStack.setInitialMemoryArea(initialMemoryArea);
                // Worked example: a creator stack of depth 2, with the initial area placed on top
                // by setInitialMemoryArea, gives depth 3 and an index of 2.
                initialMemoryAreaIndex  = scopeStack.getDepth() - 1;            
                throwing = false;
                
                // Registration with the creating scope happens only after construction can no
                // longer fail, so a failed constructor leaves no entry in the scope's thread list.
                if (fromScope)
                {
                    ScopedMemory sm = (ScopedMemory)currentArea;
                    sm.addToRealtimeThreadList(this);
                }
            }
            finally
            {
                // if anything failed, clean up mem params.
                if (throwing)
                {
                    cleanUpMemParams();
                }
            }
        }
        finally
        {
            // if anything failed, clean up release params.
            if (throwing)
            {
                cleanUpReleaseParams();
            }
            
            if (GlobalTracePoints.RealtimeThread19.enabled())
            {
                RealtimeTrace.threadsLogger.trace(
                    GlobalTracePoints.RealtimeThread19
                );
            } 
        }
    }

    /**
     * Returns the current thread as a RealtimeThread.  If the thread is no
     * longer alive and was created in a scope, null is returned and the
     * thread object area is reset if this was the last reference.
     */
    public static RealtimeThread currentRealtimeThread() 
    {
        // The cast throws ClassCastException when called from a plain Thread. Callers such as
        // sleep and waitForNextPeriod therefore require a RealtimeThread.
        RealtimeThread rt = (RealtimeThread)Thread.currentThread();
        if (!rt.isAlive())
        {
            // RTT not alive anymore.  See if threadobject should be reset,
            // and if so, then return null instead.
            if (rt.fromScope)
            {
                rt = null; // return null instead
            
                // Called only for a dead thread created in a scope, after rt has been set to null.
                // The reset applies only when this was the last reference.
                ScopedMemory.resetThreadObjectAreaIfLast();
            }
        }
        
        return rt;
    }
    
    void exitAllocatedScope()
    {
        // The unlocked read skips the lock once the flag is true. No code here ever sets it back
        // to false, so a set flag stays set.
        if (!exitedAllocationScope)
        {
            synchronized (exitAllocatedScopeLock)
            {
                exitedAllocationScope = true;
                exitAllocatedScopeLock.notify();
            }
        }
    }
    
    /**
     * Blocks until exitAllocatedScope has run on this thread object, and returns at once if it
     * already has.
     */
    void waitForExitedAllocationScope()
    {
        synchronized (exitAllocatedScopeLock)
        {   
            // The flag is rechecked after every wake-up, so a spurious wake or a notify aimed at
            // another waiter does not end the wait early.
            while (!exitedAllocationScope)
            {
                try 
                {
                    exitAllocatedScopeLock.wait();
                } 
                catch (InterruptedException e) {}
            }
        }
    }

    public static MemoryArea getCurrentMemoryArea()
    {
        // A RealtimeThread answers from the top of its own scope stack. Any other thread falls
        // back to MemoryArea's notion of the current area.
        Thread curThread = Thread.currentThread();
        if (curThread instanceof RealtimeThread)
        {
            return ((RealtimeThread)curThread).getCurrentArea();
        }
        
        return MemoryArea.getCurrentMemoryArea();
    }
    
    static long getCurrentMemoryRef()
    {
        Thread curThread = Thread.currentThread();
        if (curThread instanceof RealtimeThread)
        {
            // Note that this is the current area not the initial area
            return ((RealtimeThread)curThread).getCurrentAreaRef();
        }
        
        return MemoryArea.getCurrentAreaRef();
    }

    /**
     * Returns the scope stack index of the initial memory area, or throws
     * IllegalStateException if that area is no longer at the cached index.
     */
    public static int getInitialMemoryAreaIndex()
    {
        // Worked example: with index 2 and a stack depth of 3, it returns 2 if the reference at
        // index 2 still equals initialMemorySpaceRef. If the stack has shrunk to depth 2, the
        // check fails and IllegalStateException is thrown.
        RealtimeThread rtt = RealtimeThread.currentRealtimeThread();
        int cachedIndex = rtt.initialMemoryAreaIndex;
        J9ScopeStack cachedStack = rtt.scopeStack;
        if (cachedIndex < cachedStack.getDepth() &&
                rtt.initialMemorySpaceRef == cachedStack.getMemoryRefAtIndex(cachedIndex))
        {
            // initialIndex in bounds of cache stack and is the memory area that
            // index was set to.
            return cachedIndex;
        }
        
        // RTT's state is not legal at this point, so we throw.
        throw new IllegalStateException();
    }

    public static int getMemoryAreaStackDepth()
    {      
        RealtimeThread t = currentRealtimeThread();
        
        return t.scopeStack.getDepth();
    }

    public static MemoryArea getOuterMemoryArea(int index)
    {        
        RealtimeThread thread = currentRealtimeThread();
        // Index semantics are those of the scope stack's getAreaAtIndex; getInitialMemoryAreaIndex
        // and getMemoryAreaStackDepth give the usable range.
        return thread.scopeStack.getAreaAtIndex(index);
    }

    /**
     * Sleeps at least the requested time, measured on the realtime clock from the moment of entry.
     */
    public static void sleep(Clock clock, HighResolutionTime time)
        throws InterruptedException
    {        
        //-----------------------------------------------------------------------
        // Guarantee a minimum sleep period by re-executing sleep until the 
        // desired time has transpired.
        //-----------------------------------------------------------------------
        long originalSleepTime = J9RealtimeClock.getCurrentTimeNanos();
        clock.getEpochOffset();
        
        if (time == null)
        {
            throw new IllegalArgumentException("time is null");
        }

        if (GlobalTracePoints.RealtimeThread20.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread20,
                time._J9_nanosToWait()
            );
        } 

        currentRealtimeThread();
        
        // A positive value means sleep, zero returns at once, and a negative value is accepted
        // only when time is not a RelativeTime.
        long sleepDuration = time._J9_nanosToWait();
        
        if (sleepDuration > 0)
        {
            long originalSleepDuration = sleepDuration;
            
            do
            {
                // Worked example: splits the nanosecond total for Thread.sleep, so 2,500,000 ns
                // becomes 2 ms plus 500,000 ns.
                Thread.sleep(sleepDuration / 1000000L, (int)(sleepDuration % 1000000L));
                long sleptFor = J9RealtimeClock.getCurrentTimeNanos() - originalSleepTime;
                // Remaining time is recomputed from the entry time rather than subtracted per
                // pass. If the first pass of a 2.5 ms sleep returns after 2.4 ms have passed since
                // entry, the next pass sleeps 0.1 ms, and the loop stops once the remainder is
                // zero or less.
                sleepDuration = originalSleepDuration - sleptFor;
            } while (sleepDuration > 0);
        }
        else if (sleepDuration < 0)
        {
            // A negative value for an absolute time returns without sleeping. Only a negative
            // relative duration is an error.
            if (time instanceof RelativeTime)
            {
                throw new IllegalArgumentException("time is a negative RelativeTime");
            }
        }

        if (GlobalTracePoints.RealtimeThread21.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread21
            );
        }       
    }
    
    public static void sleep(HighResolutionTime time)
        throws InterruptedException
    {
        // Checked here because time.getClock() is called before the two-argument overload can run
        // its own null check.
        if (time == null)
        {
            throw new IllegalArgumentException("time is null");
        }
        sleep(time.getClock(), time);
    }
    
    public static boolean waitForNextPeriod()
    {
        if (GlobalTracePoints.RealtimeThread22.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread22
            );
        }       
        
        // Keeps the value true when the non-interruptible wait throws InterruptedException,
        // because that exception is swallowed below.
        boolean retValue = true;
        
        try
        {
            retValue = currentRealtimeThread().waitForNextPeriod(false);
        }
        catch (InterruptedException e)
        {
        }
        
        if (GlobalTracePoints.RealtimeThread23.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread23
            );
        }       

        return retValue;
    }
    
    public static boolean waitForNextPeriodInterruptible() throws InterruptedException
    {
        if (GlobalTracePoints.RealtimeThread24.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread24
            );
        }       

        RealtimeThread thread = currentRealtimeThread();
        
        // An enabled pending AIE is thrown before any release bookkeeping happens, so the thread
        // never blocks with an interrupt already outstanding.
        if (AsynchronouslyInterruptedException.haveEnabledAiePendingOnThread(thread))
        {
            AsynchronouslyInterruptedException aie = thread.pendingAIE;
            
            // Only generic AIE has interrupted status, clear it before throwing.
            if (AsynchronouslyInterruptedException.isGenericAiePendingOnThread(thread))
            {
                Thread.interrupted();
            }
            
            throw aie;
        }

        // Unlike the non-interruptible form, InterruptedException and AIEs raised during the wait
        // propagate to the caller.
        boolean ret = thread.waitForNextPeriod(true);
        
        if (GlobalTracePoints.RealtimeThread25.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread25
            );
        }       
        
        return ret;
    }
    
    public boolean addIfFeasible()
    {
        // A thread already in the feasibility set returns false without consulting the scheduler.
        if (isInFeasibilitySet) return false;

        // Feasibility is tested with the thread's current parameters. The thread is added only
        // when the test succeeds, and addToFeasibility's own result is not used here.
        boolean feasible = Scheduler.wouldBeFeasible(this);
        if(feasible) addToFeasibility();

        if (GlobalTracePoints.RealtimeThread26.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread26,
                feasible ? 1 : 0,
                System.identityHashCode(this)
            );
        }       

        return feasible;
    }

    public boolean addToFeasibility()
    {
        boolean ret = scheduler.addToFeasibility(this);
        
        if (GlobalTracePoints.RealtimeThread27.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread27,
                ret ? 1 : 0,
                System.identityHashCode(this)
            );
        }       

        return ret;
    }
    
    public void deschedulePeriodic()
    {
        // No op if aperiodic
        if (!isAsyncEventHandlerThread && releaseParms != null && releaseParms.isPeriodicParameters())
        {
            descheduled = true;
        }
        if (GlobalTracePoints.RealtimeThread28.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread28,
                descheduled ? 1L : 0L,
                System.identityHashCode(this)
            );
        }       
    }

    public MemoryArea getMemoryArea()
    {
        // Resolved from the stored reference on every call, rather than returning the
        // initialMemoryArea field.
        return MemoryArea.getMemoryAreaFromRef(initialMemorySpaceRef);
    }

    /**
     * Return the value of the memoryParms field.
     */
    public MemoryParameters getMemoryParameters()
    {
        return memoryParms;
    }

    public ProcessingGroupParameters getProcessingGroupParameters()
    {
        return procGroupParms;
    }
    
    public ReleaseParameters getReleaseParameters()
    {
        return releaseParms;
    }

    public Scheduler getScheduler()
    {
        return scheduler;
    }

    public SchedulingParameters getSchedulingParameters()
    {
        return schedulingParms;
    }

    public void interrupt()
    {
        if (GlobalTracePoints.RealtimeThread29.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread29,
                System.identityHashCode(this)
            );
        }       
        
        // threadLock serialises interrupts, so pendingAIE, pendingAIENesting and
        // pendingAIEDisabled are always set together as one consistent group.
        synchronized (threadLock)
        {
            // Interrupting a thread that is not alive (or never started) is a no-op.
            if (isAlive())
            {
                AsynchronouslyInterruptedException AIE;
                // A fire-related AIE takes precedence and keeps its own nesting level. Otherwise
                // the generic AIE0 is used with nesting 0, and interruptCalled records that this
                // path was taken.
                if (fireRelatedAIE != null)
                {
                    AIE = fireRelatedAIE;
                    pendingAIENesting = AIE.doInterruptibleNesting;
                }
                else
                {
                    interruptCalled = true;
                    AIE = AsynchronouslyInterruptedException.AIE0;
                    pendingAIENesting = 0;
                }

                pendingAIE = AIE;
                // Every new interrupt re-enables the pending AIE, even if an earlier one had been
                // disabled.
                pendingAIEDisabled = false;

                AsynchronouslyInterruptedException.postAieOnVmThread(this, AIE);

                // Wakes a thread blocked in interruptible I/O so it can see the posted AIE.
                if ((IOC != null) && IOC.isBlocked()) IOC.unblock();

                // if the thread is uninterruptible, the pending AIE is left
                // for it to pick up later.
                if (!uninterruptible)
                {
                    super.interrupt();
                }
            }
        }

        if (GlobalTracePoints.RealtimeThread30.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread30
            );
        }
    }
    
    public boolean removeFromFeasibility()
    {
        return scheduler.removeFromFeasibility(this);
    }
    
    /**
     * Counterpart of deschedulePeriodic().
     *
     * Ignored for non-periodic threads and during cleanup.
     */
    public void schedulePeriodic()
    {
        if (GlobalTracePoints.RealtimeThread31.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread31,
                System.identityHashCode(this)
            );
        }       

        // During cleanup, for handler threads and for non-periodic parameters, the call only
        // traces.
        if (!cleanUpInProgress && !isAsyncEventHandlerThread && 
            releaseParms != null && releaseParms.isPeriodicParameters())
        {
            descheduled = false;
            // Under timer.lock, a thread already blocked for a release has its backlog of pending
            // releases dropped to zero. A thread whose periodic timer has not started yet has no
            // backlog.
            if (timer != null)
            {
                synchronized (timer.lock)
                {
                    if (blockedForReleaseEvent)
                    {
                        // Dropping the backlog means a thread that was blocked waits for the next
                        // fresh release, rather than catching up on releases signalled while it
                        // was descheduled.
                        pendingReleases = 0;
                    }
                }
            }
        }
        
        if (GlobalTracePoints.RealtimeThread32.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread32
            );
        }       
    }

    public boolean setIfFeasible(ReleaseParameters release,
                                               MemoryParameters memory)
    {
        return scheduler.setIfFeasible(this, release, memory);
    }

    public boolean setIfFeasible(ReleaseParameters release,
                                               MemoryParameters memory,
                                               ProcessingGroupParameters group)
    {
        return scheduler.setIfFeasible(this, release, memory, group);
    }

    public boolean setIfFeasible(ReleaseParameters release,
                                               ProcessingGroupParameters group)
    {
        // Short-circuits: the group is not tried when the release change is refused. A release
        // change that succeeded stays in place even if the group change is then refused.
        return setReleaseParametersIfFeasible(release) &&
               setProcessingGroupParametersIfFeasible(group);
    }

    public boolean setIfFeasible(SchedulingParameters sched,
                                               ReleaseParameters release,
                                               MemoryParameters memory)
    {
        // Passes the thread's current processing group parameters, so only scheduling, release and
        // memory are candidates for change.
        return scheduler.setIfFeasible(this, sched, release, memory, getProcessingGroupParameters());
    }

    public boolean setIfFeasible(SchedulingParameters sched,
                                               ReleaseParameters release,
                                               MemoryParameters memory,
                                               ProcessingGroupParameters group)
    {
        return scheduler.setIfFeasible(this, sched, release, memory, group);
    }

    public void setMemoryParameters(MemoryParameters memory)
    {
        if (memory == null)
        {
            // The scheduler's default may itself be null, in which case the thread ends up with no
            // memory parameters and no registration.
            memory = Scheduler.getDefaultMemoryParameters(this);
        }
        if (memory != null)
        {
            // could throw exception.  Must do first in case.
            scheduler._J9_compatibilityCheck(memory);
            MemoryArea.compatibilityCheck(fromScope, fromRef, memory);
            checkNHRTHeapReference(memory, "MemoryParameters");
        }
        
        // The old object is unregistered before the new one is registered. When the same object is
        // passed again it is removed and re-added, leaving it registered once.
        if (memoryParms != null) memoryParms.removeSchedulable(this);
        if (memory != null)
        {
            memory.addSchedulable(this);
        }
        memoryParms = memory;
        
        if (handler != null) handler.setMemoryParameters(memoryParms,false);

        // Limits are rebuilt only when a thread sets its own parameters. For other threads, the
        // new limits are applied by later setupMemParms calls made on that thread.
        if (this == Thread.currentThread())
        {
            // limit checks are bypassed if in initial memory area
            boolean inInitialMemoryArea = (getCurrentMemoryRef() == initialMemorySpaceRef);

            // set limits based on current rtt memory parms and whether or not in initial memory area
            memoryTotals.setupMemParms(memory, inInitialMemoryArea);
        }

        if (GlobalTracePoints.RealtimeThread33.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread33,
                System.identityHashCode(memoryParms),
                System.identityHashCode(this)
            );
        }       
    }
    
    public boolean setMemoryParametersIfFeasible(MemoryParameters memory)
    {
        // wouldBeFeasible receives only this thread, so it is evaluated with the memory parameters
        // that are in place before the change. On success the new parameters are installed and the
        // thread is added to the feasibility set.
        if (Scheduler.wouldBeFeasible(this)) 
        {
            setMemoryParameters(memory);
            
            scheduler.addToFeasibility(this);
            
            return true;
        }
        return false;
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters group)
    {
        if (group == null)
        {
            group = Scheduler.getDefaultProcessingGroupParameters(this);
        }
        if (group != null)
        {
            // could throw exception.  Do first in case.
            scheduler._J9_compatibilityCheck(group);
            MemoryArea.compatibilityCheck(fromScope, fromRef, group);
            checkNHRTHeapReference(group, "ProcessingGroupParameters");
        }
        
        // Unlike memory parameters, no registration is made with the group object, so replacing a
        // group needs no unregistering step.
        procGroupParms = group;
        if (handler != null) handler.setProcessingGroupParameters(procGroupParms,false);

        if (GlobalTracePoints.RealtimeThread34.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread34,
                System.identityHashCode(procGroupParms),
                System.identityHashCode(this)
            );
        }       
    }
    
    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group)
    {
        if (Scheduler.wouldBeFeasible(this))
        {
            setProcessingGroupParameters(group);
            
            scheduler.addToFeasibility(this);
            
            return true;
        }
        return false;
    }

    // A periodic thread may not be changed to aperiodic while it is blocked on
    // a release event, because it would not know whether it was blocked or
    // descheduled when it wakes up.
    public void setReleaseParameters(ReleaseParameters releaseparameters)
    {
        if (releaseparameters == null)
        {
            releaseparameters = Scheduler.getDefaultReleaseParameters(this);
        }
        if (releaseparameters != null)
        {
            // could throw exception.  Do first check in case.
            scheduler._J9_compatibilityCheck(releaseparameters);
            MemoryArea.compatibilityCheck(fromScope, fromRef, releaseparameters);
            checkNHRTHeapReference(releaseparameters, "ReleaseParameters");
        }
        // Refuses a blocked periodic thread before any count moves.
        boolean periodicToAperiodic = periodicToAperiodicCheck(releaseparameters);

        if (!isAsyncEventHandlerThread)
        {
            if (releaseparameters != null)
            {
                // The compatibility check is repeated while holding the new parameters' monitor,
                // so the increment is made against the state just checked.
                synchronized (releaseparameters)
                {                                                
                    scheduler._J9_compatibilityCheck(releaseparameters);
                    releaseparameters.incrementSOs();
                }
            }

            // The new object's count is raised before the old one's is lowered. Passing the same
            // object therefore nets to zero without dipping below its previous value.
            if (releaseParms != null)
            {
                releaseParms.decrementSOs();
            }
        }

        // A thread that has not yet started its periodic timer (not started, or no
        // waitForNextPeriod since it became periodic) has nothing to remove.
        if (periodicToAperiodic && timer != null && timer.isPeriodicThreadTimer())
        {
            synchronized (timer.lock)
	    {
                J9PeriodicThreadTimer oldTimer = (J9PeriodicThreadTimer) timer;
    
                timer._J9_removeFromQueue(); // release event never gets to execute
                long deadline = oldTimer.nextDeadline;
    
                // A deadline of -1 means none is outstanding, so the thread is left with no timer
                // at all.
                if (deadline != -1)
                {
                    timer = J9AperiodicThreadTimer.allocate(this);
                    J9AperiodicThreadTimer aTimer = (J9AperiodicThreadTimer)timer;
                    aTimer.setDeadline(deadline, releaseparameters, this);
                    aTimer.start();   
                }
                else
                {
                    timer = null;
                }
            }
        }
        
        // Called while releaseParms still holds the old object, so the scheduler can account for
        // both the old and the new values.
        if (isInFeasibilitySet && !isAsyncEventHandlerThread)
        {
            Scheduler.changeFeasibility(this,releaseparameters);
                
        }
        
        releaseParms = releaseparameters;
        if (handler != null)
        {
            handler.setReleaseParameters(releaseParms, false); 
        }

        if (GlobalTracePoints.RealtimeThread35.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread35,
                System.identityHashCode(releaseParms),
                System.identityHashCode(this)
            );
        }       
    }
    
    public boolean setReleaseParametersIfFeasible(ReleaseParameters release)
    {
        // Unlike the other IfFeasible setters, the proposed release parameters are handed to the
        // feasibility test before anything changes.
        if ( Scheduler.wouldBeFeasible(this, release) )
        {
            setReleaseParameters(release);
            
            scheduler.addToFeasibility(this);
        
            return true;
        }
        return false;
    }
    
    public void setScheduler(Scheduler scheduler)
    {
        if (scheduler == null)
        {
            throw new IllegalArgumentException("Scheduler is null");
        }

        // could throw exceptions.  Must occur before modification.
        scheduler._J9_compatibilityCheck(schedulingParms, releaseParms, memoryParms, procGroupParms);
        checkNHRTHeapReference(schedulingParms, "Scheduler");
        
        this.scheduler = scheduler;

        if (handler != null) handler.setScheduler(scheduler,false);

        if (GlobalTracePoints.RealtimeThread36.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread36,
                System.identityHashCode(this.scheduler),
                System.identityHashCode(this)
            );
        }       
    }
    
    public void setScheduler
        (
            Scheduler sched,
            SchedulingParameters sched_param,
            ReleaseParameters relse_param,
            MemoryParameters m_param,
            ProcessingGroupParameters group
        )
    {
        if (sched == null)
        {
            throw new IllegalArgumentException("Scheduler is null");
        }

        // could throw errors.  Must occur first in case.
        checkNHRTHeapReference(sched, "Scheduler");

        if (GlobalTracePoints.RealtimeThread37.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread37,
                System.identityHashCode(this.scheduler),
                System.identityHashCode(this)
            );
        }       

        // Stored first so that each setter below runs its _J9_compatibilityCheck against the new
        // scheduler. If a later setter throws, the scheduler and any parameters already set stay
        // changed.
        scheduler = sched;
        if (handler != null) handler.setScheduler(sched,false);

        setSchedulingParameters(sched_param);
        setReleaseParameters(relse_param);
        setMemoryParameters(m_param);
        setProcessingGroupParameters(group);
    }

    public void setSchedulingParameters(SchedulingParameters schedulingparameters)
    {
        if (schedulingparameters == null)
        {
            schedulingparameters = Scheduler.getDefaultSchedulingParameters(this);
        }
        // Setting the same object again returns early, so its reference count is not incremented a
        // second time.
        if (schedulingparameters == schedulingParms)
        {
            return;
        }
        
        if (schedulingparameters != null)
        {
            // could generate exceptions.  Must occur before modification.
            scheduler._J9_compatibilityCheck(schedulingparameters);
            MemoryArea.compatibilityCheck(fromScope, fromRef, schedulingparameters.fromScope, schedulingparameters.fromRef);
            checkNHRTUse(schedulingparameters.fromRef);
            // The new object's count is raised before the old one's is lowered, so an object
            // shared by both stays above zero throughout the switch.
            schedulingparameters._J9_incRefCount();
        }
        if (schedulingParms != null)
        {
            schedulingParms._J9_decRefCount();
        }
        schedulingParms = schedulingparameters;
        if (handler != null) handler.setSchedulingParameters(schedulingParms, false);
        
        // Priority is pushed to the native thread only while the thread is alive. Non-priority
        // scheduling parameters change no native state here.
        if (schedulingparameters instanceof PriorityParameters && isAlive())
        {
            int priority = ((PriorityParameters)schedulingparameters).getPriority();
            if (isAlive())
            {
                updateThreadPriority(schedulingparameters, priority);
            }
        }

        if (GlobalTracePoints.RealtimeThread38.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread38,
                System.identityHashCode(schedulingParms),
                System.identityHashCode(this)
            );
        }       
    }
    
    public boolean setSchedulingParametersIfFeasible(SchedulingParameters schedulingparameters)
    {
        if (Scheduler.wouldBeFeasible(this))
        {
            setSchedulingParameters(schedulingparameters);
            
            scheduler.addToFeasibility(this);
            
            return true;
        }
        return false;
    }
    
    public void start()
    {
        if (GlobalTracePoints.RealtimeThread39.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread39,
                System.identityHashCode(this)
            );
        } 

        // Holding this object's monitor keeps the scope reference counting, the miss-handler
        // binding and the removal of the constructor's count together as one step relative to
        // other code that locks this thread.
        synchronized (this) 
        {
            super.start();  

            // set flag
            started = true;

            boolean waitingForPendingFinish = false;
            long topRef = scopeStack.getRefOfTop();
            
            // Applies only when the initial area is not the default and the stack's top reference
            // is its top scope. In other words, the new thread begins inside a scope.
            if (!scopeStack.hasDefaultInitialMemoryArea() &&
                topRef == scopeStack.getRefOfTopScope())
            {
                // The initial memory area is the top scope.  Unless the caller
                // already has that scope on its own scope stack, we have to wait
                // for pending finalization of it.
                Thread t = Thread.currentThread();                

                // A creator that already has the scope on its own stack keeps that scope alive.
                // Only in that case can the wait for pending finalization be skipped.
                if (!(t instanceof RealtimeThread) || 
                    !((RealtimeThread)t).scopeStack.scopeInStack(initialMemorySpaceRef))
                {
                    waitingForPendingFinish = true;
                }
            }
            
            // The boolean is false exactly when the top scope's reference is taken instead by
            // waitForFinalizationAndThenIncReferenceCount just below.
            ScopedMemory.incRefCounts(scopeStack, !waitingForPendingFinish);
            
            if (waitingForPendingFinish)
            {
                ScopedMemory.waitForFinalizationAndThenIncReferenceCount(topRef);
            }

            // Increment fireability for the AEH we'll be notifying.  It is 
            // done *after* incrementing the referenceCount.
            contributingToAEHFireability = true;
            // Only non-handler threads bind their release parameters' miss handler here. The flag
            // is set for every thread, so runImpl's cleanup always calls
            // clearAssociatedDeadlineMissHandler.
            if (!isAsyncEventHandlerThread)
            {
                setAssociatedDeadlineMissHandler( releaseParms );
            }
            
            // Remove the constructor's contribution to the IMA's referenceCount.
            scopeStack.removeContributionToInitialMemoryAreaCount();
        }

        if (GlobalTracePoints.RealtimeThread40.enabled())
        {
            RealtimeTrace.threadsLogger.trace(
                GlobalTracePoints.RealtimeThread40
            );
        }       
    }
    
    void _J9_setAperiodicThreadDeadline()
    {
        if (releaseParms != null)
        {
            // effectiveDeadline is a relative span in nanoseconds. Zero still starts a timer, and
            // only a negative value skips it.
            long deadline = releaseParms.effectiveDeadline;
            
            // A negative effective deadline means no deadline timer is needed.
            if (deadline >= 0)
            {
                // Don't start the deadline timer for sporadic parameters in save
                // mode when the handler already has a queue.
                if (releaseParms.isSporadicParametersSaveMode() 
                       && handler != null 
                       && handler.getQueue() != null)
                {
                    return;
                }
                
                // An existing timer object is reused; a new aperiodic timer is allocated only when
                // none exists.
                if (timer == null)
                {
                    timer = J9AperiodicThreadTimer.allocate(this);
                }

                J9AperiodicThreadTimer timer = (J9AperiodicThreadTimer)this.timer;
                
                // This is an effectiveDeadline relative to 'now'
                deadline = J9RealtimeClock.getFutureTimeNanos(deadline);
                timer.setDeadline(deadline, releaseParms, this);
                timer.start();
            }
        }
    }

    void _J9_initializeScopeStack()
    {
        // Restores the thread's own stack if a handler's stack had been swapped in. Both fields
        // end consistent, with originalScopeStack null.
        if (originalScopeStack != null)
        {
            scopeStack = originalScopeStack;
            originalScopeStack = null;
        }
        
        // Both index and reference are re-derived from the top of the restored stack, so the
        // initial area becomes whatever area is now on top.
        initialMemoryAreaIndex = scopeStack.getDepth() - 1;
        initialMemorySpaceRef = scopeStack.getRefOfTop();
        MemoryArea.activate(scopeStack.getRefOfTop());
    }
    
    /**
     * Returns the thread to a neutral state for reuse. It clears the handler binding, dequeues but
     * keeps the timer, resets memory to the defaults, installs the given scheduling parameters,
     * and zeroes release bookkeeping.
     */
    void _J9_initializeState(SchedulingParameters schedParam)
    {
       // must reset handler associated with thread.
       if (handler != null) handler.reset();
       handler = null;
       
        if (timer != null) 
        {
            timer._J9_removeFromQueue();
        }
       // Passing null installs the scheduler's default memory parameters through the normal
       // registration path.
       setMemoryParameters(null);
       setSchedulingParameters(schedParam);
       releaseParms = null;
       procGroupParms = null;
       pendingReleases = 0;
       missCount = 0;
       if (pendingAIE != null) pendingAIE.clear();
    }

    void _J9_prepareScopeStack(AsyncEventHandler handler)
    {
        // Only the first swap saves the stack. A repeated preparation without a restore keeps the
        // thread's own stack, instead of overwriting it with a handler's stack.
        if (originalScopeStack == null)
        {
            originalScopeStack = scopeStack;            
            scopeStack = null;
        }
    
        _J9_setScopeStack(handler.scopeStack);
    }
    
    void _J9_setScopeStack(J9ScopeStack stack)
    {
        scopeStack = stack;
        initialMemoryAreaIndex = scopeStack.getDepth() - 1;            
        initialMemorySpaceRef  = scopeStack.getRefOfTop();
        // Since scopeStack was just replaced, getCurrentMemoryRef resolves to the new stack's top,
        // which is the same reference stored in initialMemorySpaceRef.
        MemoryArea.activate(getCurrentMemoryRef());
    }
    
    void _J9_prepareToRunHandler(AsyncEventHandler handler)
    {       
        // Release and group parameters are copied straight into the fields, without the setters'
        // compatibility checks or schedulable-object counting. Scheduling goes through its setter
        // so that the thread priority is updated.
        releaseParms = handler.getReleaseParameters();
        procGroupParms = handler.getProcessingGroupParameters();
        this.handler = handler;           
        setSchedulingParameters(handler.getSchedulingParameters());
    }

    private void allocateIOContext()
    {
        try
        {
            // The first context is created in immortal memory and kept in dummyIOC. Every later
            // thread allocates its own context in the area it was constructed in.
            if (dummyIOC == null)
            {
                // the first context is allocated in immortal memory
                dummyIOC = IOC = MemoryArea.newIOC(ImmortalMemory.instance().memorySpaceRef, 
                                                   false, currentRealtimeThread());
            }
            else
            {
                IOC = MemoryArea.newIOC(fromRef, 
                                        fromScope, currentRealtimeThread());
            }
        }
        catch (Exception onNonRealTimeKernel)
        {
            // The thread simply runs without an interruptible IO context.
        }
    }

    private void runImpl()
    {
        // Reset at the start of each run, so a thread reused after cleanup accepts
        // schedulePeriodic again.
        cleanUpInProgress = false;

        synchronized(this)
        {            
            // Totals start with no memory parameters. Limits are installed later, when
            // setupMemParms or setMemoryParameters runs on this thread.
            memoryTotals.setupMemParms(null, false);
        }
        
        // Non-handler threads choose their timer from the release parameters at run time. Periodic
        // threads get a release timer, and others get a deadline timer only when the effective
        // deadline is not negative.
        if (!isAsyncEventHandlerThread)
        {
            if (releaseParms.isPeriodicParameters())
            {
                startPeriodicThread();
            }
            else
            {
                startAperiodicThread();
            }
        }
       
        try
        { 
            long topRef = scopeStack.getRefOfTop();
            
            MemoryArea.activate(topRef);
            
            // The fast scope check is initialised only when the area being entered is a scope
            // rather than heap or immortal memory.
            if (topRef == scopeStack.getRefOfTopScope())
            {
                ScopedMemory.initializeFastScopeCheck(topRef); 
            } 
            
            // Done on the running thread because newIOC is given currentRealtimeThread(), which
            // must be this thread.
            allocateIOContext();
            
            run();
        }
        finally
        {
            // Set before the parameter cleanup, so a concurrent schedulePeriodic is ignored and
            // the periodic-to-aperiodic handling sees cleanup in progress.
            cleanUpInProgress = true;
            
            // Undoes the memory registration and release count taken at construction or by later
            // setters, on both normal and exceptional exit from run().
            cleanUpMemParams();
            cleanUpReleaseParams();
            if (contributingToAEHFireability)
            {
                clearAssociatedDeadlineMissHandler();
            }
        
            if (!isAsyncEventHandlerThread)
            {   
                // Only non-handler threads own their timer. It is destroyed rather than just
                // dequeued, because the run is over.
                if (timer != null)
                {
                    timer.destroy();
                    timer = null;  // help GC
                }
            
            }
            
            if (handler != null) 
            {
                handler.reset();
                
            }
            handler = null;

            // If a handler's stack was still installed when run ended, the thread's own stack is
            // restored.
            if (originalScopeStack != null) _J9_initializeScopeStack();
        }
    }

    private void threadCleanup()
    {
        if (!isAsyncEventHandlerThread)
        {
            // Handler threads skip the pop, since their stack entries belong to the handlers they
            // run.
            popStackAreas();
        }
    }

    void cleanUpMemParams()
    {
        if (memoryParms != null)
        {
            memoryParms.removeSchedulable(this);
        }
    }

    void cleanUpReleaseParams()
    {
        if (!isAsyncEventHandlerThread)
        {
            if (releaseParms != null)
            {
                releaseParms.decrementSOs(); 
            }
        }
    }

    void popStackAreas()
    {
        ScopedMemory.popStackAreas(scopeStack, protectScope, fromRef);
        // Cleared after the first pop, so a later pop does not protect the creating scope again.
        protectScope = false;
    }

    void pushStackAreas(J9ScopeStack stack, boolean incRefCounts)
    {
        // The given stack's areas are placed on top of this thread's stack, and the new top
        // becomes the active allocation area.
        scopeStack.push(stack, true);
        MemoryArea.activate(scopeStack.getRefOfTop());

        if (incRefCounts)
        {
            ScopedMemory.incRefCounts(scopeStack, true);
        }
    }

    MemoryArea safeArea(long ref)
    {
        return MemoryArea.getMemoryAreaFromRef(ref);
    }

    long safeRef(long ref)
    {
        return ref;
    }

    private void startPeriodicThread()
    {
        J9PeriodicThreadTimer pTimer = J9PeriodicThreadTimer.allocate(this);
        // Stored in timer before it starts, so the timer.lock blocks in waitForNextPeriod and
        // schedulePeriodic find it.
        timer = pTimer;
        pTimer.start();
    }
    
    private void startAperiodicThread()
    {
        _J9_setAperiodicThreadDeadline();
    }
    
    // Returns true if the thread is changing from periodic to aperiodic.
    private boolean periodicToAperiodicCheck(ReleaseParameters release)
    {
        // Only a change from periodic to non-periodic returns true. When releaseParms is null, or
        // either side is not periodic in that direction, the result is false.
        if (releaseParms != null)
        {
            if (releaseParms.isPeriodicParameters() && !release.isPeriodicParameters())
            {
                if (blockedForReleaseEvent)
                {
                    throw new IllegalThreadStateException("Thread is changing to aperiodic but is blocked for release");
                }
                return true;
            }
        }
        return false;
    }
    
    private boolean waitForNextPeriod(boolean interruptible) throws InterruptedException
    {   
        if (J9Debug.tracePeriodicThread)
        {
            J9Debug.checkpoint("waitForNextPeriod");   
        }
        if (isAsyncEventHandlerThread || releaseParms == null || !releaseParms.isPeriodicParameters())
        {
            throw new IllegalThreadStateException("Thread is not periodic");
        }
        // The first call after a thread becomes periodic starts the timer and returns true at
        // once. That call therefore counts as the first release without blocking.
        if (this.timer == null || !this.timer.isPeriodicThreadTimer())
        {
            startPeriodicThread();
            lastReleaseTime = J9RealtimeClock.getCurrentTimeNanos();
            lastReturn = true;
            return true;
        }
        
        boolean nextReleaseReady = false;
        AsynchronouslyInterruptedException pendingException = null;
        do
        {
            synchronized (this.timer.lock)
            {
                // Miss reports come before normal releases. Worked example: with missCount 2 and
                // lastReturn true, the first call only decrements missCount and returns false. The
                // second call decrements missCount again and also consumes one pending release,
                // because lastReturn is now false.
                if (missCount > 0)
                {
                    missCount--;
                    if (!lastReturn) pendingReleases--;
                    lastReturn = false;
                    return false;
                }
                // No release is ready, so the thread marks itself blocked while still under
                // timer.lock. The timer therefore sees the flag before it can signal the next
                // release.
                if (pendingReleases == 0)
                {
                    // There is no release ready, so we'll set blocked.
                    timer._J9_removeFromQueue();                    
                    blockedForReleaseEvent = true;                    
                }
                else
                {
                    pendingReleases--;
                    nextReleaseReady = true;
                }
            }
            if (!nextReleaseReady)
            {
                // Wait outside the timer lock.
		try
                {
                    // Blocks outside timer.lock, so the timer can increment pendingReleases while
                    // this thread waits.
                    waitForNextRelease(interruptible);
                }
                catch (AsynchronouslyInterruptedException aie)
                {
                    // An AIE during the wait moves the next release to now and releases the timer.
                    // The exception is held until a release has been consumed, and is thrown after
                    // that.
                    J9PeriodicThreadTimer pTimer = (J9PeriodicThreadTimer) this.timer;
                    pTimer.nextRelease = J9RealtimeClock.getCurrentTimeNanos();
                    pTimer.releaseThread();
                    pendingException = aie;
                } 
                // A release event may have come in between the sleep and
                // the release thread call.
                if (!descheduled)
                {
                    synchronized (this.timer.lock)
                    {
                        if (pendingReleases > 0)
                        {
                            pendingReleases--;
                            nextReleaseReady = true;
                        }
                    }
                }
            }
            else
            {
                // The thread was descheduled before the release event went off
                if (descheduled) nextReleaseReady = false;
            }
        } while (!nextReleaseReady);
        
        // Every path that reaches here has consumed a release. It sets lastReturn true, which the
        // next miss report checks.
        lastReturn = true;
        if (pendingException != null) 
        {
            throw pendingException;
        } 
        // Recorded only on a normal return; the AIE path throws before this point.
        lastReleaseTime = J9RealtimeClock.getCurrentTimeNanos();
        return lastReturn;
    }

    private void waitForNextRelease(boolean interruptible)
        throws InterruptedException
    {
        J9PeriodicThreadTimer pTimer = (J9PeriodicThreadTimer)timer;
    
        long releaseTime = pTimer.nextRelease;
        long sleepTime;
        
        if (J9Debug.tracePeriodicThread)
        {
            J9Debug.checkpoint("wait");
        }
        // Without a latency measurement, the wait targets the release time itself. Otherwise it
        // aims early by the smallest latency seen, so a thread with 30,000 ns latency sleeps until
        // the release time minus 30,000 ns.
        if ((!enableLatency) ||
            (latency == Integer.MAX_VALUE))
        {
            sleepTime = releaseTime;
        }
        else
        {
            // wake up early by the smallest latency measured so far
            sleepTime = releaseTime - latency;
        }
        if (interruptible)
        {
            synchronized (this)
            {
                // waitInterruptible takes a relative span, so the absolute target is converted by
                // subtracting now. It runs while holding this thread's monitor.
                HighResolutionTime.waitInterruptible(this, sleepTime 
                                                     - J9RealtimeClock.getCurrentTimeNanos());
            }
        }
        else
        {
            // The non-interruptible path waits until an absolute time, on the periodic timer.
            HighResolutionTime.sleepOrWaitUntil(sleepTime, true, pTimer);
        }
           
        if (J9Debug.tracePeriodicThread)
        {
            J9Debug.checkpoint("wake");
        }
        pTimer.releaseThread();
        
        // Positive means the thread woke late by that many nanoseconds, and negative means it woke
        // early. The difference is narrowed to int.
        int currentLatency = (int) (J9RealtimeClock.getCurrentTimeNanos() - 
                          releaseTime);

        // Worked example: waking at the release time minus 5,000 ns gives -5,000, so the thread
        // waits out the rest. Waking at plus 12,000 ns with latency 30,000 lowers latency to
        // 12,000.
        if (currentLatency < 0)
        {
            // got an early wakeup; wait out the rest until the release time.
            HighResolutionTime.sleepOrWaitUntil(releaseTime, false, pTimer);
        }
        else if (enableLatency)
        {
            // measure latency
            latency = Math.min(latency, currentLatency);
        }
        
        if (J9Debug.tracePeriodicThread)
        {
            J9Debug.checkpoint("return");
            J9Debug.checkpoint("expected release", releaseTime);
            J9Debug.reportCheckpoints(J9Debug.CHECKPOINTS_ABSOLUTE);
        }
    }    

    //////////////////////////////////////////////////////////////
    // Begin mem param methods
    //////////////////////////////////////////////////////////////

    static void setupMemParms(long memorySpaceRef)
    {
        // Called with the area being entered. Threads that are not RealtimeThreads, and threads
        // without memory parameters, keep their totals unchanged.
        Thread t = Thread.currentThread();
        if (t instanceof RealtimeThread)
        {
            RealtimeThread rt = (RealtimeThread) t;
            MemoryParameters memoryparameters = rt.getMemoryParameters();
            if (memoryparameters != null)
            {
                // limit checks are bypassed if in initial memory area
                rt.memoryTotals.setupMemParms(rt.getMemoryParameters(), 
                                memorySpaceRef == rt.initialMemorySpaceRef);   
            }
        }
    }

    // Installs new memory totals and parameters on the current thread and
    // returns the previous totals.
    static J9MemoryTotals setMemoryTotals(MemoryParameters memory, J9MemoryTotals mt)
    {        
        RealtimeThread rt = currentRealtimeThread();

        // Totals are brought up to date before installation, then limits are set. Limits are
        // bypassed when the current area is the thread's initial area.
        mt.updateTotals();

        J9MemoryTotals old = rt.memoryTotals;

        rt.memoryTotals = mt;
        mt.setLimits(memory, RealtimeThread.getCurrentMemoryRef() == rt.initialMemorySpaceRef);
        
        // Memory parameter registration follows the same order as setMemoryParameters: unregister
        // the old object, register the new one, then store it.
        if (rt.memoryParms != null) rt.memoryParms.removeSchedulable(rt);

        if (memory != null)
        {
            memory.addSchedulable(rt);
        }
        rt.memoryParms = memory; 
        return old;
    }

    static J9MemoryTotals getMemoryTotals()
    {
        // Counterpart of setMemoryTotals. It brings the current totals up to date, detaches and
        // unregisters the thread's memory parameters, and returns the totals object itself.
        RealtimeThread rt = currentRealtimeThread();
        rt.memoryTotals.updateTotals();
        if (rt.memoryParms != null) rt.memoryParms.removeSchedulable(rt);
        rt.memoryParms = null;
        return rt.memoryTotals;
    }

    boolean areMemoryParametersFeasible(long newImmortal, long newInitial)
    {
        // A thread checking itself refreshes its limits first. Other threads are judged against
        // whatever limits were last set up.
        if (this == Thread.currentThread())
        {
            memoryTotals.setupMemParms(memoryParms, getCurrentMemoryRef() == getMemoryArea().memorySpaceRef);
        }
        return memoryTotals.isFeasible(newImmortal, newInitial);
    }
    //////////////////////////////////////////////////////////////
    // End Mem parameters
    //////////////////////////////////////////////////////////////

    // Stubbed out functions
    void checkNHRTHeapReference(Object field, String fieldName) {}
    void checkNHRTHeapUse() {}
    void checkNHRTUse(long ref){}
    void checkNHRTUse(MemoryArea area){checkNHRTUse(area.memorySpaceRef);}

    /**
     * Runs the handler on this thread using the handler's scope stack, then
     * restores the thread's own scope stack.  Any Throwable is printed.
     */
    void _J9_runHandler(AsyncEventHandler handler)
    {
        // Keeps the first saved stack, so the thread's own stack is not overwritten by a handler
        // stack left from an earlier run.
        if (originalScopeStack == null)
        {
            originalScopeStack = scopeStack;  
        }
        scopeStack = handler.scopeStack;

        try
        {                
            long topRef = scopeStack.getRefOfTop();
            if (!scopeStack.hasDefaultInitialMemoryArea() &&
                topRef == scopeStack.getRefOfTopScope())
            {
                // The initial memory area is the top scope; take a reference
                // on it for the duration of the handler.
                if (!handler.decIMACount)
                {
                    ScopedMemory.waitForFinalizationAndThenIncReferenceCount(topRef);
                }
                else
                {
                    ScopedMemory.incReferenceCount(topRef); 
                }
                
                try
                {
                    MemoryArea.activate(topRef);
                    
                    initialMemoryAreaIndex  = scopeStack.getDepth() - 1;
                    initialMemorySpaceRef   = scopeStack.getRefOfTop();
                
                    if (topRef == scopeStack.getRefOfTopScope())
                    {
                        ScopedMemory.initializeFastScopeCheck(topRef);
                    }
                   
                    handler.run();
                }
                finally
                {                                    
                    // Restores the thread's own stack before releasing the handler's reference on
                    // topRef, so popScope receives the restored stack.
                    _J9_initializeScopeStack();
                    ScopedMemory.popScope(topRef, scopeStack); 
                }
            }
            else
            { 
                MemoryArea.activate(topRef);
                if (topRef == scopeStack.getRefOfTopScope())
                {
                    ScopedMemory.initializeFastScopeCheck(topRef); 
                } 
                try
                {
                    handler.run();
                }
                finally
                {
                    // Restore after running the handler, even if it throws
                    _J9_initializeScopeStack();
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable from the handler, including errors, is printed and swallowed, so it
            // does not propagate out of this method.
            e.printStackTrace();
        }
    }
        
    MemoryArea getCurrentArea()
    {
        return scopeStack.getTop();
    }
    
    long getCurrentAreaRef()
    {
        return scopeStack.getRefOfTop();
    }

    void setAssociatedDeadlineMissHandler(ReleaseParameters releaseParms)
    {   
        if (releaseParms == null)
        {
            return;
        }
        
        Thread currThread = Thread.currentThread();
        // The heap helper is used only when the caller is a NoHeapRealtimeThread and either the
        // new or the current miss handler lives in the heap. Every other case binds directly.
        if ((!releaseParms.missHandlerAllocatedInHeap && !associatedDeadlineMissHandlerIsHeap) ||
            !(currThread instanceof NoHeapRealtimeThread))
        {
            setAssociatedDeadlineMissHandlerImpl(releaseParms);
        }
        else
        {
            NoHeapRealtimeThread nhrt = (NoHeapRealtimeThread)currThread;
            nhrt.heapHelper.setAssociatedDeadlineMissHandler(this, releaseParms);
        }
    }
    
    void setAssociatedDeadlineMissHandlerImpl(ReleaseParameters releaseParms)
    {
        AsyncEventHandler handler = releaseParms.getDeadlineMissHandler();
        // An unchanged handler leaves fireability counts alone. Otherwise the old handler loses
        // one count and the new one gains one. For example, switching from handler A to B
        // decrements A and increments B once each.
        if (associatedDeadlineMissHandler != releaseParms.getDeadlineMissHandler())
        {
            if (associatedDeadlineMissHandler != null)
            {
                associatedDeadlineMissHandler.decFireable();
            }
            if (handler != null)
            {
                handler.incFireable();
            }
            
            associatedDeadlineMissHandler = handler;
            associatedDeadlineMissHandlerIsHeap = releaseParms.missHandlerAllocatedInHeap;
        }
    }
        
    void clearAssociatedDeadlineMissHandler()
    {
        Thread currThread = Thread.currentThread();

        // Mirrors setAssociatedDeadlineMissHandler: a heap-allocated handler cleared from a
        // NoHeapRealtimeThread goes through that thread's heapHelper.
        if (!associatedDeadlineMissHandlerIsHeap || !(currThread instanceof NoHeapRealtimeThread))
        {
            clearAssociatedDeadlineMissHandlerImpl();
        }
        else
        {
            NoHeapRealtimeThread nhrt = (NoHeapRealtimeThread)currThread;
            nhrt.heapHelper.clearAssociatedDeadlineMissHandler(this);
        }
    }
    
    void clearAssociatedDeadlineMissHandlerImpl()
    {
        // Removes this thread's single contribution to the handler's fireability, then forgets the
        // handler and its heap flag.
        if (associatedDeadlineMissHandler != null)
        {
            associatedDeadlineMissHandler.decFireable();
        }
        associatedDeadlineMissHandler = null;
        associatedDeadlineMissHandlerIsHeap =  false;
    }
        
    native void setDaemonRealtime(boolean daemonrt);

    static native void clearVMThreadInfo();
    
    static native void clearScopedObjects();

    // Only package level, because its so dangerous
    static native void _J9_suspend();

    // Only package level, because its so dangerous
    static native boolean _J9_resume(Thread thread);
    
    private native void updateThreadPriority(Object scheduling, int priority);
    
    private native Object getThreadLock();
    
     static native long uniqueValueForRunningThread(RealtimeThread thread);
    
     static native RealtimeThread runningThreadForUniqueValue(long unique);

    private static native void putAsyncHandlerClassToThread(Class handlerClass);
    /**
     * Runs once when the class is initialised, handing the J9ServerThread class to the native
     * layer before any instance is created.
     */
    static
    {
        putAsyncHandlerClassToThread(J9ServerThread.class);
    }
}
