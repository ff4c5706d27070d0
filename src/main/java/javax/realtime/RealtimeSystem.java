package javax.realtime;

import com.ibm.realtime.PermissiveSecurity;

/**
 * RealtimeSystem contains several system related activities and is invoked
 * by the runtime system to perform the requested function.
 */
public final class RealtimeSystem {

    /**
     * Constant for a big-endian byte ordering.<br>
     * This constant also indicates the word ordering.
     */
    public final static byte BIG_ENDIAN = (byte) 0;
    
    /**
     * Constant for a little-endian byte ordering.<br>
     * This constant also indicates the word ordering.
     */
    public final static byte LITTLE_ENDIAN = (byte) 1;
    
    /**
     * The system byte ordering (the ordering of bytes within a multi-byte value.<br>
     * It is either one of the constants <code>BIG_ENDIAN</code> or <code>LITTLE_ENDIAN</code>. 
     */
    public final static byte BYTE_ORDER = LITTLE_ENDIAN;
    
    static native int getConcurrentLocksUsedImpl();

    static native int setMaximumConcurrentLocksImpl(int numLocks, boolean hard);

    /**
     * Integer.MAX_VALUE means no limit has been recorded yet.
     */
    private static int maxConcurrentLocks = Integer.MAX_VALUE;

    private static boolean hardConcurrentLockLimit = false;

    /**
     * setSecurityManager compares against this exact instance, so it permits exactly one
     * replacement.
     */
    private static RealtimeSecurity initSecurityManager = new PermissiveSecurity();

    private static RealtimeSecurity securityManager = initSecurityManager;

    RealtimeSystem() {
    }

    /**
     * Returns the currently running garbage collector.
     */
    static public GarbageCollector currentGC() {
        return J9MetronomeGC.instance;
    }

    /**
     * Returns the number of locks currently in use, as reported by the
     * runtime.
     * @return the number of locks in use.
     */
    static public int getConcurrentLocksUsed() {
        return getConcurrentLocksUsedImpl();
    }

    /**
     * Returns the initial monitor policy used by completion objects.
     * @return the initial <code>MonitorControl</code>
     */
    static public MonitorControl getInitialMonitorControl() {
        return MonitorControl.initialPolicy;
    }

    /**
     * Returns the maximum number of locks that may be held concurrently.
     * @return the current concurrent lock limit.
     */
    static public int getMaximumConcurrentLocks() {
        return maxConcurrentLocks;
    }

    /**
     * Set the maximum number of locks that are allowed to be acquired concurrently,
     * keeping the current hard/soft setting of the limit.
     */
    static public void setMaximumConcurrentLocks(int n) {
        // Keeps whichever hard or soft setting was last accepted.
        setMaximumConcurrentLocks(n, hardConcurrentLockLimit);
    }

    /**
     * Set the maximum number of locks that are allowed to be acquired concurrently. 
     * Values less than or equal to zero are ignored, and once a limit has been
     * set it is never lowered. The new limit is only recorded if the runtime
     * accepts it.
     */
    static public void setMaximumConcurrentLocks(int n, boolean hard) {
        // Zero and negative requests are silently ignored.
        if (n <= 0)
            return;
        // A recorded limit is never lowered. For example, with a limit of 100, a request for 50
        // resubmits 100; before any limit is set, any positive value passes.
        if (maxConcurrentLocks != Integer.MAX_VALUE && n < maxConcurrentLocks) {
            n = maxConcurrentLocks;
        }
        int rc = setMaximumConcurrentLocksImpl(n, hard);
        // Only a zero return is treated as accepted. Otherwise the previous limit and hardness
        // remain.
        if (rc == 0) {
            maxConcurrentLocks = n;
            hardConcurrentLockLimit = hard;
        }
    }

    /**
     * Set the RealtimeSecurity manager. The manager can only be replaced once.
     * @param s The new RealtimeSecurity manager
     * @throws SecurityException if the manager has already been replaced
     */
    static public void setSecurityManager(RealtimeSecurity s) throws SecurityException {
        // Once replaced, every later call throws, even one restoring the original. Replacing with
        // null leaves getSecurityManager returning null, so RawMemoryAccess then skips its checks.
        if (securityManager != initSecurityManager) {
            throw new SecurityException();
        }
        securityManager = s;
    }

    /**
     * Returns the RealtimeSecurity manager.
     * @return the RealtimeSecurity manager
     */
    static public RealtimeSecurity getSecurityManager() {
        return securityManager;
    }
}
