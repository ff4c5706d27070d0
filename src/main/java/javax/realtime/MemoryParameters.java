package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Aggregates parameters that bound the memory usage and allocation rate of schedulables, and
 * tracks the schedulables that use them so that changes can be checked for feasibility.
 */
public class MemoryParameters implements Cloneable
{
    /** A value that indicates no maximum limit on the specified field. */
    public final static long NO_MAX = -1;
    
    /**
     * NO_MAX (-1) means no limit; values below -1 are rejected everywhere they are set.
     */
    private long maxMemoryArea, maxImmortal, allocationRate;
    
    private static final int CAPACITY_INCREMENT = 5;
    /* Keep track of the Schedulables that execute in heap or non-heap so that we know whether and
     * how to perform a schedulability test. */
    private Schedulable heapUsers[] = new Schedulable[CAPACITY_INCREMENT],
            nonHeapUsers[] = new Schedulable[CAPACITY_INCREMENT];
    /** Useful when evaluating the need to perform feasibility analysis. */
    int numHeapSchedulables;
    
    /**
     * Params may be 0 or greater in order to specify values, or NO_MAX.
     * 
     * @param maxMemoryArea
     * @param maxImmortal
     */
    public MemoryParameters(long maxMemoryArea, long maxImmortal) {
        this(maxMemoryArea, maxImmortal, NO_MAX);
    }
    
    /**
     * Params may be 0 or greater (for feasible values), or NO_MAX.
     * 
     * @param maxMemoryArea
     * @param maxImmortal
     */
    public MemoryParameters(long maxMemoryArea, long maxImmortal, long allocationRate) {
        if (maxMemoryArea < NO_MAX) {
            throw new IllegalArgumentException("maxMemoryArea is negative");
        }
        this.maxMemoryArea = maxMemoryArea;
        if (maxImmortal < NO_MAX) {
            throw new IllegalArgumentException("maxImmortal is negative");
        }
        this.maxImmortal = maxImmortal;
        if (GlobalTracePoints.MemoryParameters55.enabled()) {
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.MemoryParameters55, maxMemoryArea,
                    maxImmortal, System.identityHashCode(this));
        }
        // Validation of the allocation rate happens here, after the trace point has already fired.
        setAllocationRate(allocationRate);
    }
    
    public Object clone() {
        
        try {
            MemoryParameters ret = (MemoryParameters) super.clone();
            // The clone gets its own user arrays rather than sharing the original's.
            ret.heapUsers = new Schedulable[CAPACITY_INCREMENT];
            ret.nonHeapUsers = new Schedulable[CAPACITY_INCREMENT];
            
            return ret;
        } catch (CloneNotSupportedException e) {
            // Not reached in practice, because this class implements Cloneable.
            return null;
        }
    }
    
    /**
     * @return the allocation rate
     */
    public long getAllocationRate() {
        
        return allocationRate;
    }
    
    /**
     * @return the maximum allowed immortal memory
     */
    public long getMaxImmortal() {
        
        return maxImmortal;
    }
    
    /**
     * @return the maximum amount of memory for the memory area
     */
    public long getMaxMemoryArea() {
        
        return maxMemoryArea;
    }
    
    /**
     * @param allocationRate new maximum allocation rate in bytes/second
     * @throws IllegalArgumentException if allocationRate is less than NO_MAX
     */
    public void setAllocationRate(long allocationRate) {
        
        if (allocationRate < NO_MAX) {
            throw new IllegalArgumentException("allocationRate is negative");
        }
        if (GlobalTracePoints.MemoryParameters56.enabled()) {
            // Logs the previous rate, since the field is only overwritten afterwards.
            RealtimeTrace.threadsLogger.trace(GlobalTracePoints.MemoryParameters56,
                    this.allocationRate, System.identityHashCode(this));
        }
        this.allocationRate = allocationRate;
    }
    
    /**
     * Set the maximum allowed allocation rate if it is feasible.
     * 
     * @param allocationRate
     * @throws IllegalArgumentException if allocationRate is less than NO_MAX
     * @return true if the rate was changed, false if the rate was unchanged.
     */
    public boolean setAllocationRateIfFeasible(long allocationRate) {
        if (allocationRate < NO_MAX) {
            throw new IllegalArgumentException("allocationRate is negative");
        }
        // Feasibility is not checked; the value is always set.
        this.allocationRate = allocationRate;
        return true;
    }
    
    /**
     * Sets the new maximum immortal memory area.
     * 
     * @param maximum
     * @throws IllegalArgumentException -- if maximum is less than NO_MAX
     * @return true if the value was changed, or false if the value was unchanged.
     */
    public boolean setMaxImmortalIfFeasible(long maximum) {
        if (maximum < NO_MAX) {
            throw new IllegalArgumentException("maximum is negative");
        }
        if (isMaxImmortalFeasible(maximum)) {
            maxImmortal = maximum;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sets the new maximum managed memory area.
     * 
     * @param maximum
     * @throws IllegalArgumentException -- if maximum is less than NO_MAX
     * @return true if the value was changed, or false if the value was unchanged.
     */
    public boolean setMaxMemoryAreaIfFeasible(long maximum) {
        if (maximum < NO_MAX) {
            throw new IllegalArgumentException("maximum is negative");
        }
        if (isMaxMemoryAreaFeasible(maximum)) {
            maxMemoryArea = maximum;
            return true;
        } else {
            return false;
        }
    }
    
    // Returns true if the replacement was made.
    private boolean changeSchedulable(Schedulable old, Schedulable rep, Schedulable[] users) {
        // Only the first match is replaced. Passing null as old finds the first free slot, and
        // passing null as rep clears one occurrence.
        for (int i = 0; i < users.length; i++) {
            if (users[i] == old) {
                users[i] = rep;
                return true;
            }
        }
        return false;
    }
    
    void removeSchedulable(Schedulable schedulable) {
        // Remove the thread from the array it is found in.
        MemoryArea area = MemoryArea.getMemoryArea(schedulable);
        boolean isHeapSchedulable = area == HeapMemory.instance();
        Schedulable[] users = isHeapSchedulable ? heapUsers : nonHeapUsers;
        // The heap count drops only if the schedulable was actually found and cleared.
        if (changeSchedulable(schedulable, null, users) && isHeapSchedulable) {
            numHeapSchedulables--;
        }
    }
    
    void addSchedulable(Schedulable schedulable) {
        // Put the schedulable in a free slot of the array, if there is one.
        MemoryArea area = MemoryArea.getMemoryArea(schedulable);
        boolean isHeapSchedulable = area == HeapMemory.instance();
        Schedulable[] users = isHeapSchedulable ? heapUsers : nonHeapUsers;
        // A schedulable added twice takes two slots and is counted twice.
        if (!changeSchedulable(null, schedulable, users)) {
            // Must expand.
            MemoryArea usersArea = MemoryArea.getMemoryArea(users);
            // The larger array is allocated in the same memory area as the old one, so storing it
            // back into the field keeps the same reference rules. For example, a full array of 5
            // becomes 10, the new entry goes at index 5, and slots 6 to 9 stay free.
            Schedulable[] newUsers = (Schedulable[])
                    usersArea.newArray(Schedulable.class, users.length+CAPACITY_INCREMENT);
            System.arraycopy(users, 0, newUsers, 0, users.length);
            newUsers[users.length] = schedulable;
            if (isHeapSchedulable) {
                heapUsers = newUsers;
            } else {
                nonHeapUsers = newUsers;
            }
        }
        
        if (isHeapSchedulable) {
            numHeapSchedulables++;
        }
    }
    
    private boolean isMaxImmortalFeasible(long newImmortal) {
        // The current memory-area maximum is kept; only the immortal value changes.
        return isMaxFeasible(newImmortal, maxMemoryArea);
    }
    
    private boolean isMaxFeasible(long newImmortal, long newInitial) {
        // Check the non-heap users first.
        if (!checkFeasibility(newImmortal, newInitial, nonHeapUsers)) {
            return false;
        }
        
        // With no heap users there is nothing to check on the heap, and no helper thread is
        // started.
        if (numHeapSchedulables > 0) {
            // A NoHeapRealtimeThread must not touch heap objects, so the heap users are checked on
            // a separate RealtimeThread instead.
            if (Thread.currentThread() instanceof NoHeapRealtimeThread) {
                try {
                    MemoryArea area = MemoryArea.getMemoryArea(heapUsers);
                    FeasibleRunnable runnable;
                    // The runnable is created in the same scope as the array it references, so its
                    // field may legally point at it.
                    if (area instanceof ScopedMemory) {
                        // The parameter types must match the FeasibleRunnable constructor exactly:
                        // two longs and Schedulable[].
                        Constructor constructor = FeasibleRunnable.class.getDeclaredConstructor(long.class, long.class, heapUsers.getClass());
                        runnable = (FeasibleRunnable) area.newInstance(constructor, new Object[] { new Long(newImmortal), new Long(newInitial), heapUsers });
                    } else {
                        runnable = new FeasibleRunnable(newImmortal, newInitial, heapUsers);
                    }
                    RealtimeThread thread = new RealtimeThread(null,null,null,null,null,runnable);
                    thread.start();
                    // join() makes the result in runnable.feasible final before it is read.
                    thread.join();
                    return runnable.feasible;
                } catch (InstantiationException e) {
                    // Reflection failures are rethrown unchecked, with the original exception kept
                    // as the cause.
                    throw (RuntimeException) new RuntimeException().initCause(e);
                } catch (InvocationTargetException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                } catch (IllegalAccessException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                } catch (NoSuchMethodException e) {
                    throw (RuntimeException) new RuntimeException().initCause(e);
                } catch (InterruptedException e) {
                    // Tolerable; fall back to checking from the current thread.
                }
            }
            // Check feasibility from current thread.
            return checkFeasibility(newImmortal, newInitial, heapUsers);
        }
        return true;
    }
    
    private static class FeasibleRunnable implements Runnable {
        // Constructor parameters.
        long newImmortal;
        long newInitial;
        Schedulable[] users;
        // Computed field.
        boolean feasible = true;

        FeasibleRunnable(long newImmortal, long newInitial, Schedulable[] users) {
            this.newImmortal = newImmortal;
            this.newInitial = newInitial;
            this.users = users;
        }
        public void run() {
            feasible = checkFeasibility(newImmortal, newInitial, users);
        }
    }
    
    private static boolean checkFeasibility(long newImmortal, long newInitial, Schedulable[] users) {
        for (int i = 0; i < users.length; i++) {
            // Null slots and schedulables that are not RealtimeThreads are skipped. An array with
            // no such entries is therefore feasible.
            if (users[i] instanceof RealtimeThread) {
                // Stops at the first infeasible user.
                if (!((RealtimeThread) users[i]).areMemoryParametersFeasible(newImmortal, newInitial)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isMaxMemoryAreaFeasible(long newInitial) {
        // The current immortal maximum is kept; only the memory-area value changes.
        return isMaxFeasible(maxImmortal, newInitial);
    }
    
}
