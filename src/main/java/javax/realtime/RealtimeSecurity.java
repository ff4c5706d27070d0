package javax.realtime;

import com.ibm.realtime.DirectMemoryAccess;
import com.ibm.realtime.MemoryMapper;

import java.io.File;

/**
 * Specifies the methods called by an <code>RealtimeSystem</code> object to
 * perform security checking for facilities in the Real-Time Specification for Java.
 *
 */
public class RealtimeSecurity {

    /**
     * Read once when the class initializes, so changing the property later has no effect.
     */
    private static final String bypassVal = J9Utils.getProperty("com.ibm.realtime.bypassPhysicalMemorySecurity");
    /**
     * Only the exact value "yes" bypasses the checks; anything else, or an absent property, keeps
     * them.
     */
    private static final boolean bypassSecurity = bypassVal != null && bypassVal.equals("yes");

    /**
     * Check to determine if access to Physical Memory is allowed.
     *
     * @throws SecurityException if the calling thread is denied access
     */
    public void checkAccessPhysical() throws SecurityException {
        // With the bypass set, no file permission check is made.
        if (bypassSecurity) return;
        File rmem;
        try {
            rmem = new File("/dev/rmem");
        } catch(Throwable e) {
            throw new SecurityException(e);
        }
        // Both read and write permission on the device are required.
        if (!rmem.canRead()) throw new SecurityException("/dev/rmem is not readable");
        if (!rmem.canWrite()) throw new SecurityException("/dev/rmem is not writeable");
    }

    /**
     * Check to determine if access to Physical Memory is allowed.
     * for the specified range of addresses.
     *
     * @throws SecurityException if the calling thread is denied access
     */
    public void checkAccessPhysicalRange(long base, long size) throws SecurityException {
        // Rejects callers without general physical access before probing the range.
        checkAccessPhysical();
        // Still needed here, because the bypass must also skip the probe mapping below.
        if (bypassSecurity) return;
        try {
            MemoryMapper mm = MemoryMapper.instance();
            // The probe mapping is released at once. Any failure to map the range becomes a
            // SecurityException.
            DirectMemoryAccess dma = mm.map("/dev/rmem",base,size);
            mm.unmap(dma);
        } catch(Throwable e) {
            throw new SecurityException(e);
        }
    }

    /**
     * Determine whether the asynchronous event handler may be 
     * a daemon thread. This check always passes.
     */
    public void checkAEHSetDaemon() throws SecurityException {
    }

    /**
     * Determine whether it is possible to assign a filter to 
     * a handler that receives asynchronous output events
     *
     * @throws SecurityException if the calling thread is denied access
     */
    public void checkSetFilter() throws SecurityException {
        // Setting a filter requires the same device access as physical memory.
        checkAccessPhysical();
    }

    /**
     * Check that it is possible to set the monitor control for threads
     * blocked while waiting for an object lock. This check always passes.
     */
    public void checkSetMonitorControl(MonitorControl policy) throws SecurityException {
    }

    /**
     *  Determine if the given thread has permission to set the scheduler.
     *  This check always passes.
     */
    public void checkSetScheduler() throws SecurityException {
    }

}
