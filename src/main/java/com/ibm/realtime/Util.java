/*
 * Provides static helpers for native thread binding, memory area entry and exit, area tests and
 * thread creation. The memory area methods forward to a single shared MemoryHelper.
 * setMemoryHelperImpl must install that helper before any enter or exit call is made, otherwise
 * those calls throw NullPointerException. The area tests compare by identity with the HeapMemory
 * and ImmortalMemory singletons.
 */
package com.ibm.realtime;

import javax.realtime.HeapMemory;
import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryArea;
import javax.realtime.NoHeapRealtimeThread;

/**
 * Static helpers for thread binding, memory area handling and thread creation.
 * 
 */
public class Util {

    public static native long bindJavaThreads(long mask);
    /**
     * Delegates to bindJavaThread with a null thread argument and returns its result.
     */
    public static long bindCurrentThread(long mask) {
        return bindJavaThread(null , mask);
    }

    public static native long bindJavaThread(Thread toBind, long mask);
    
    /**
     * Shared by every caller; the last helper set wins.
     */
    private static MemoryHelper memHelper;
    
    public static void setMemoryHelperImpl(MemoryHelper helper) {
        memHelper = helper;
    }
    
    public static long enterObjectsMemoryArea(Object o) {
        return memHelper.enterObjectsMemoryArea(o);  
    }
    public static long enterSafeMemoryArea() {
        return memHelper.enterSafeMemoryArea();  
    }
    public static long enterHeapMemoryArea() {
        return memHelper.enterHeapMemoryArea();  
    }
    /**
     * Takes a long of the kind the enter methods return.
     */
    public static void exitLastMemoryArea(long oldMA) {
        memHelper.exitLastMemoryArea(oldMA);
    }

    public static boolean isCurrentThreadNoHeapRealtime() {
        return Thread.currentThread() instanceof NoHeapRealtimeThread;
    }

    public static boolean isObjectOnHeap(Object o) {
        MemoryArea ma = MemoryArea.getMemoryArea(o);
        return ma == HeapMemory.instance();
    }


    public static boolean isObjectOnSafeArea(Object o) {
        MemoryArea ma = MemoryArea.getMemoryArea(o);
        return ma == ImmortalMemory.instance();
    }

    public static boolean isCurrentAreaSafe() {
        return javax.realtime.RealtimeThread.getCurrentMemoryArea() == ImmortalMemory
            .instance();
    }
  
    public static boolean isCurrentAreaHeap() {
        return javax.realtime.RealtimeThread.getCurrentMemoryArea() == HeapMemory
            .instance();
    }

    /**
     * The NoHeapRealtimeThread test must come first, because that class extends RealtimeThread and
     * would otherwise match the second branch. A no-heap parent passes on its scheduling
     * parameters and the current memory area. A realtime parent passes only its scheduling
     * parameters, leaving the other arguments null.
     */
    public static Thread createSafeThread(Runnable logic) {
      Thread parent = Thread.currentThread();
      if (parent instanceof NoHeapRealtimeThread) {
        return new NoHeapRealtimeThread(
                ((NoHeapRealtimeThread)parent).getSchedulingParameters(),
                null, null, javax.realtime.RealtimeThread.getCurrentMemoryArea(), null, logic);
      } else if (parent instanceof javax.realtime.RealtimeThread) {        
        return new javax.realtime.RealtimeThread(
                ((javax.realtime.RealtimeThread)parent).getSchedulingParameters(), 
                  null, null, null, null, logic);
      } 
      // Plain Java parent: create an ordinary thread
      return new Thread(logic);
    }


    public static boolean isCurrentThreadRealtime() {
      return Thread.currentThread() instanceof javax.realtime.RealtimeThread;
    }

}
