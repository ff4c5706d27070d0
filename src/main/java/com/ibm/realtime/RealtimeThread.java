package com.ibm.realtime;

/**
 * Class which contains the native method used to start a RealtimeThread.
 */
public class RealtimeThread  {
    
    /**
     * Native method which starts the given RealtimeThread.
     * @param rt
     * @param depth
     * @param immortal
     * @param preemptable
     * @param memoryToUse 
     */
    public static native int startRealtimeThreadImpl(
            javax.realtime.RealtimeThread rt, int depth, 
            boolean immortal, boolean preemptable, Object memoryToUse);
}
