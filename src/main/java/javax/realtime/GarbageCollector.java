package javax.realtime;

/**
 * <p>Defines an interface to get Garbage Collector parameters</p>
 *
 */
public abstract class GarbageCollector 
{
    /**
     *  <p>Returns the preemption latency for the garbage collector.</p>
     *
     * @return the preemption latency
     */
    public abstract RelativeTime getPreemptionLatency();
}
