package com.ibm.realtime.trace;

/**
 * The GlobalTracePoints class contains the generated TracePoint objects for the Java sources
 * in the following groups:
 * <ul>
 *   <li>aeTracePoints
 *   <li>timersTracePoints
 *   <li>threadsTracePoints
 *   <li>scopesTracePoints
 * </ul>
 * <p>
 *
 * @see com.ibm.realtime.trace.TracePoint
 */
public final class GlobalTracePoints {

    
    /**
     * The AsyncEventHandler Trace Points:
     * <ul>
     * <li> AsyncEventHandler0: 2 Entry AsyncEventHandler() allocatedfromArea=0x%llx, nonHeap=%lld, thisObj=0x%llx
     * <li> AsyncEventHandler1: 4 Exit AsyncEventHandler() 
     * <li> AsyncEventHandler2: 2 Entry AsyncEventHandler.handleAsyncEvent() thisObj=0x%llx
     * <li> AsyncEventHandler3: 4 Exit AsyncEventHandler.handleAsyncEvent() 
     * <li> AsyncEventHandler4: 2 Entry AsyncEventHandler.run() thisObj=0x%llx
     * <li> AsyncEventHandler5: 4 Exit AsyncEventHandler.run()
     * <li> AsyncEventHandler6: 0 Event AsyncEventHandler.setMemoryParameters() memory=0x%llx, thisObj=0x%llx
     * <li> AsyncEventHandler7: 0 Event AsyncEventHandler.setReleaseParameters() release=0x%llx, thisObj=0x%llx
     * <li> AsyncEventHandler8: 0 Event AsyncEventHandler.setScheduler() schedule=0x%llx, thisObj=0x%llx
     * <li> AsyncEventHandler9: 0 Event AsyncEventHandler.setScheduler(Scheduler,...) scheduler=0x%llx, thisObj=0x%llx
     * <li> AsyncEventHandler10: 0 Event AsyncEventHandler.setSchedulingParameters() scheduling=0x%llx, thisObj=0x%llx
     * <li> AsyncEventHandler11: 0 Event AsyncEventHandler.setProcessingGroupParameters() group=0x%llx, thisObj=0x%llx
     * <li> BoundAsyncEventHandler12: 2 Entry/Exit BoundAsyncEventHandler() thisObj=0x%llx
     * <li> AsyncEvent13: 2 Entry AsyncEvent() fromScope=%lld, memoryAreaRef=0x%llx, thisObj=0x%llx
     * <li> AsyncEvent14: 4 Exit AsyncEvent()
     * <li> AsyncEvent15: 2 Entry AsyncEvent.addHandler() handler=0x%llx, thisObj=0x%llx
     * <li> AsyncEvent16: 4 Exit AsyncEvent.addHandler()
     * <li> AsyncEvent17: 2 Entry AsyncEvent.removeHandler() handler=0x%llx, thisObj=0x%llx
     * <li> AsyncEvent18: 4 Exit AsyncEvent.removeHandler()
     * <li> AsyncEvent19: 2 Entry setHandler() handler=0x%llx, thisObj=0x%llx
     * <li> AsyncEvent20: 4 Exit setHandler() 
     * <li> AsyncEvent21: 2 Entry AsyncEvent.bindTo() happening=%s, thisObj=0x%llx
     * <li> AsyncEvent22: 4 Exit AsyncEvent.bindTo()
     * <li> AsyncEvent23: 2 Entry AsyncEvent.unbindTo() happening=%s, thisObj=0x%llx
     * <li> AsyncEvent24: 4 Exit AsyncEvent.unbindTo() 
     * <li> AsyncEvent25: 2 Entry AsyncEvent.fire() thisObj=0x%llx
     * <li> AsyncEvent26: 4 Exit AsyncEvent.fire()
     * <li> POSIXSignalHandler27: 2 Entry POSIXSignalHandler.addHandler() signal=%lld, handler=0x%llx
     * <li> POSIXSignalHandler28: 4 Exit POSIXSignalHandler.addHandler()
     * <li> POSIXSignalHandler29: 2 Entry POSIXSignalHandler.removeHandler() signal=%lld, handler=0x%llx
     * <li> POSIXSignalHandler30: 4 Exit POSIXSignalHandler.removeHandler()
     * <li> POSIXSignalHandler31: 2 Entry POSIXSignalHandler.setHandler() signal=%lld, handler=0x%llx
     * <li> POSIXSignalHandler32: 4 Exit POSIXSignalHandler.setHandler()
     * </ul>
     */
    public static final TracePoint 
        AsyncEventHandler0 = new TracePoint(0, (byte) 4, (byte) 2, "2 Entry AsyncEventHandler() allocatedfromArea=0x%llx, nonHeap=%lld, thisObj=0x%llx"),
        AsyncEventHandler1 = new TracePoint(1, (byte) 2, (byte) 2, "4 Exit AsyncEventHandler() "),
        AsyncEventHandler2 = new TracePoint(2, (byte) 4, (byte) 2, "2 Entry AsyncEventHandler.handleAsyncEvent() thisObj=0x%llx"),
        AsyncEventHandler3 = new TracePoint(3, (byte) 2, (byte) 2, "4 Exit AsyncEventHandler.handleAsyncEvent() "),
        AsyncEventHandler4 = new TracePoint(4, (byte) 4, (byte) 2, "2 Entry AsyncEventHandler.run() thisObj=0x%llx"),
        AsyncEventHandler5 = new TracePoint(5, (byte) 2, (byte) 2, "4 Exit AsyncEventHandler.run()"),

        AsyncEventHandler6 = new TracePoint(6, (byte) 1, (byte) 2, "0 Event AsyncEventHandler.setMemoryParameters() memory=0x%llx, thisObj=0x%llx"),
        AsyncEventHandler7 = new TracePoint(7, (byte) 1, (byte) 2, "0 Event AsyncEventHandler.setReleaseParameters() release=0x%llx, thisObj=0x%llx"),
        AsyncEventHandler8 = new TracePoint(8, (byte) 1, (byte) 2, "0 Event AsyncEventHandler.setScheduler() schedule=0x%llx, thisObj=0x%llx"),
        AsyncEventHandler9 = new TracePoint(9, (byte) 1, (byte) 2, "0 Event AsyncEventHandler.setScheduler(Scheduler,...) scheduler=0x%llx, thisObj=0x%llx"),
        AsyncEventHandler10 = new TracePoint(10, (byte) 1, (byte) 2, "0 Event AsyncEventHandler.setSchedulingParameters() scheduling=0x%llx, thisObj=0x%llx"),
        AsyncEventHandler11 = new TracePoint(11, (byte) 1, (byte) 2, "0 Event AsyncEventHandler.setProcessingGroupParameters() group=0x%llx, thisObj=0x%llx"),
        BoundAsyncEventHandler12 = new TracePoint(12, (byte) 4, (byte) 2, "2 Entry/Exit BoundAsyncEventHandler() thisObj=0x%llx"),

        AsyncEvent13 = new TracePoint(13, (byte) 4, (byte) 2, "2 Entry AsyncEvent() fromScope=%lld, memoryAreaRef=0x%llx, thisObj=0x%llx"),
        AsyncEvent14 = new TracePoint(14, (byte) 2, (byte) 2, "4 Exit AsyncEvent()"),
        AsyncEvent15 = new TracePoint(15, (byte) 4, (byte) 2, "2 Entry AsyncEvent.addHandler() handler=0x%llx, thisObj=0x%llx"),
        AsyncEvent16 = new TracePoint(16, (byte) 2, (byte) 2, "4 Exit AsyncEvent.addHandler()"),
        AsyncEvent17 = new TracePoint(17, (byte) 4, (byte) 2, "2 Entry AsyncEvent.removeHandler() handler=0x%llx, thisObj=0x%llx"),
        AsyncEvent18 = new TracePoint(18, (byte) 2, (byte) 2, "4 Exit AsyncEvent.removeHandler()"),
        AsyncEvent19 = new TracePoint(19, (byte) 4, (byte) 2, "2 Entry setHandler() handler=0x%llx, thisObj=0x%llx"),
        AsyncEvent20 = new TracePoint(20, (byte) 2, (byte) 2, "4 Exit setHandler() "),
        AsyncEvent21 = new TracePoint(21, (byte) 4, (byte) 2, "2 Entry AsyncEvent.bindTo() happening=%s, thisObj=0x%llx"),
        AsyncEvent22 = new TracePoint(22, (byte) 2, (byte) 2, "4 Exit AsyncEvent.bindTo()"),
        AsyncEvent23 = new TracePoint(23, (byte) 4, (byte) 2, "2 Entry AsyncEvent.unbindTo() happening=%s, thisObj=0x%llx"),
        AsyncEvent24 = new TracePoint(24, (byte) 2, (byte) 2, "4 Exit AsyncEvent.unbindTo() "),
        AsyncEvent25 = new TracePoint(25, (byte) 4, (byte) 2, "2 Entry AsyncEvent.fire() thisObj=0x%llx"),
        AsyncEvent26 = new TracePoint(26, (byte) 2, (byte) 2, "4 Exit AsyncEvent.fire()"),

        POSIXSignalHandler27 = new TracePoint(27, (byte) 4, (byte) 3, "2 Entry POSIXSignalHandler.addHandler() signal=%lld, handler=0x%llx"),
        POSIXSignalHandler28 = new TracePoint(28, (byte) 2, (byte) 3, "4 Exit POSIXSignalHandler.addHandler()"),
        POSIXSignalHandler29 = new TracePoint(29, (byte) 4, (byte) 3, "2 Entry POSIXSignalHandler.removeHandler() signal=%lld, handler=0x%llx"),
        POSIXSignalHandler30 = new TracePoint(30, (byte) 2, (byte) 3, "4 Exit POSIXSignalHandler.removeHandler()"),
        POSIXSignalHandler31 = new TracePoint(31, (byte) 4, (byte) 3, "2 Entry POSIXSignalHandler.setHandler() signal=%lld, handler=0x%llx"),
        POSIXSignalHandler32 = new TracePoint(32, (byte) 2, (byte) 3, "4 Exit POSIXSignalHandler.setHandler()");

    public static final TracePoint[]  aeTracePoints = new TracePoint[] {
        AsyncEventHandler0,
        AsyncEventHandler1,
        AsyncEventHandler2,
        AsyncEventHandler3,
        AsyncEventHandler4,
        AsyncEventHandler5,
        AsyncEventHandler6,
        AsyncEventHandler7,
        AsyncEventHandler8,
        AsyncEventHandler9,
        AsyncEventHandler10,
        AsyncEventHandler11,
        BoundAsyncEventHandler12,
        AsyncEvent13,
        AsyncEvent14,
        AsyncEvent15,
        AsyncEvent16,
        AsyncEvent17,
        AsyncEvent18,
        AsyncEvent19,
        AsyncEvent20,
        AsyncEvent21,
        AsyncEvent22,
        AsyncEvent23,
        AsyncEvent24,
        AsyncEvent25,
        AsyncEvent26,
        POSIXSignalHandler27,
        POSIXSignalHandler28,
        POSIXSignalHandler29,
        POSIXSignalHandler30,
        POSIXSignalHandler31,
        POSIXSignalHandler32
    };

    /**
     * The ImportanceParameters Trace Points:
     * <ul>
     * <li> ImportanceParameters0: 2 Entry/Exit ImportanceParameters() priority=%lld, importance=%lld, thisObj=0x%llx
     * <li> ImportanceParameters1: 0 Event ImportanceParameters.setImportance() old=%lld, new=%lld, thisObj=0x%llx
     * </ul>
     */
    public static final TracePoint 
        ImportanceParameters0 = new TracePoint(0, (byte) 4, (byte) 2, "2 Entry/Exit ImportanceParameters() priority=%lld, importance=%lld, thisObj=0x%llx"),
        ImportanceParameters1 = new TracePoint(1, (byte) 1, (byte) 2, "0 Event ImportanceParameters.setImportance() old=%lld, new=%lld, thisObj=0x%llx"), 


        WaitFreeReadQueue2 = new TracePoint(2, (byte) 4, (byte) 2, "2 Entry/Exit WaitFreeReadQueue.WaitFreeReadQueue(int,boolean) maximum=%lld, area=immortal, thisObj=0x%llx"),
        WaitFreeReadQueue3 = new TracePoint(3, (byte) 4, (byte) 2, "2 Entry/Exit WaitFreeReadQueue.WaitFreeReadQueue(int,MemoryArea,boolean) maximum=%lld, area=%lld, thisObj=0x%llx"),
        WaitFreeReadQueue4 = new TracePoint(4, (byte) 4, (byte) 2, "2 Entry/Exit WaitFreeReadQueue.WaitFreeReadQueue(Runnable,Runnable,int,MemoryArea,boolean) maximum=%lld, area=%lld, thisObj=0x%llx"),
        WaitFreeReadQueue5 = new TracePoint(5, (byte) 4, (byte) 3, "2 Entry WaitFreeReadQueue.clear() thisObj=0x%llx"),
        WaitFreeReadQueue6 = new TracePoint(6, (byte) 2, (byte) 3, "4 Exit WaitFreeReadQueue.clear()"),
        WaitFreeReadQueue7 = new TracePoint(7, (byte) 4, (byte) 3, "2 Entry WaitFreeReadQueue.read() thisObj=0x%llx"),
        WaitFreeReadQueue8 = new TracePoint(8, (byte) 2, (byte) 3, "4 Exit WaitFreeReadQueue.read() ret=0x%llx"),
        WaitFreeReadQueue9 = new TracePoint(9, (byte) 4, (byte) 3, "2 Entry WaitFreeReadQueue.waitForData() thisObj=0x%llx"),
        WaitFreeReadQueue10 = new TracePoint(10, (byte) 2, (byte) 3, "4 Exit WaitFreeReadQueue.waitForData()"),
        WaitFreeReadQueue11 = new TracePoint(11, (byte) 4, (byte) 3, "2 Entry WaitFreeReadQueue.write() object=0x%llx, thisObj=0x%llx"),
        WaitFreeReadQueue12 = new TracePoint(12, (byte) 2, (byte) 3, "4 Exit WaitFreeReadQueue.write()"),

        ReleaseParameters13 = new TracePoint(13, (byte) 1, (byte) 3, "0 Event ReleaseParameters.setCost() cost=%lld, thisObj=0x%llx"),
        ReleaseParameters14 = new TracePoint(14, (byte) 1, (byte) 3, "0 Event ReleaseParameters.setCostOverrunHandler() handler=0x%llx, thisObj=0x%llx"),
        ReleaseParameters15 = new TracePoint(15, (byte) 1, (byte) 3, "0 Event ReleaseParameters.setDeadline() deadline=%lld, thisObj=0x%llx"),
        ReleaseParameters16 = new TracePoint(16, (byte) 1, (byte) 3, "0 Event ReleaseParameters.setDeadlineMissHandler() handler=0x%llx, thisObj=0x%llx"),
        

        PriorityParameters17 = new TracePoint(17, (byte) 4, (byte) 2, "2 Event PriorityParameters(int,boolean) priority=%lld allowNonUserPriorities=%lld thisObj=0x%llx"),

        RealtimeThread18 = new TracePoint(18, (byte) 4, (byte) 1, "2 Entry RealtimeThread() fromScope=%lld, fromRef=%lld thisObj=0x%llx"),
        RealtimeThread19 = new TracePoint(19, (byte) 2, (byte) 1, "4 Exit RealtimeThread.RealtimeThread()"),
        RealtimeThread20 = new TracePoint(20, (byte) 4, (byte) 2, "2 Entry RealtimeThread.sleep() time=%lld"),
        RealtimeThread21 = new TracePoint(21, (byte) 2, (byte) 2, "4 Exit RealtimeThread.sleep()"),
        RealtimeThread22 = new TracePoint(22, (byte) 4, (byte) 2, "2 Entry RealtimeThread.waitForNextPeriod()"),
        RealtimeThread23 = new TracePoint(23, (byte) 2, (byte) 2, "4 Exit RealtimeThread.waitForNextPeriod()"),
        RealtimeThread24 = new TracePoint(24, (byte) 4, (byte) 2, "2 Entry RealtimeThread.waitForNextPeriodInterruptible()"),
        RealtimeThread25 = new TracePoint(25, (byte) 2, (byte) 2, "4 Exit RealtimeThread.waitForNextPeriodInterruptible()"),
        RealtimeThread26 = new TracePoint(26, (byte) 4, (byte) 3, "2 Entry/Exit RealtimeThread.addIfFeasible() feasible=%lld, thisObj=0x%llx"),
        RealtimeThread27 = new TracePoint(27, (byte) 4, (byte) 3, "2 Entry/Exit RealtimeThread.addToFeasibility() feasible=%lld, thisObj=0x%llx"),
        RealtimeThread28 = new TracePoint(28, (byte) 4, (byte) 3, "2 Entry/Exit RealtimeThread.deschedulePeriodic() descheduled=%lld, thisObj=0x%llx"),
        RealtimeThread29 = new TracePoint(29, (byte) 4, (byte) 1, "2 Entry RealtimeThread.interrupt() thisObj=0x%llx"),
        RealtimeThread30 = new TracePoint(30, (byte) 2, (byte) 1, "4 Exit RealtimeThread.interrupt()"),
        RealtimeThread31 = new TracePoint(31, (byte) 4, (byte) 2, "2 Entry RealtimeThread.schedulePeriodic() thisObj=0x%llx"),
        RealtimeThread32 = new TracePoint(32, (byte) 2, (byte) 2, "4 Exit RealtimeThread.schedulePeriodic()"),
        RealtimeThread33 = new TracePoint(33, (byte) 1, (byte) 3, "0 Event RealtimeThread.setMemoryParameters() memory=0x%llx, thisObj=0x%llx"),
        RealtimeThread34 = new TracePoint(34, (byte) 1, (byte) 3, "0 Event RealtimeThread.setProcessingGroupParameters() group=0x%llx, thisObj=0x%llx"),
        RealtimeThread35 = new TracePoint(35, (byte) 1, (byte) 3, "0 Event RealtimeThread.setReleaseParameters() release=0x%llx, thisObj=0x%llx"),
        RealtimeThread36 = new TracePoint(36, (byte) 1, (byte) 3, "0 Event RealtimeThread.setScheduler() scheduler=0x%llx, thisObj=0x%llx"),
        RealtimeThread37 = new TracePoint(37, (byte) 1, (byte) 3, "0 Event RealtimeThread.setScheduler(Scheduler,SchedulingParameters,...) scheduler=0x%llx, thisObj=0x%llx"),
        RealtimeThread38 = new TracePoint(38, (byte) 1, (byte) 2, "0 Event RealtimeThread.setSchedulingParameters() scheduling=0x%llx, thisObj=0x%llx"),
        RealtimeThread39 = new TracePoint(39, (byte) 4, (byte) 1, "2 Entry RealtimeThread.start() thisObj=0x%llx"),
        RealtimeThread40 = new TracePoint(40, (byte) 2, (byte) 1, "4 Exit RealtimeThread.start()"),

        AperiodicParameters41 = new TracePoint(41, (byte) 1, (byte) 2, "0 Entry AperiodicParameters() thisObj=0x%llx"),
        AperiodicParameters42 = new TracePoint(42, (byte) 4, (byte) 2, "2 Entry AperiodicParameters(RelativeTime, RelativeTime, AsyncEventHandler,AsyncEventHandler) thisObj=0x%llx"),
        AperiodicParameters43 = new TracePoint(43, (byte) 1, (byte) 3, "0 Event AperiodicParameters.setArrivalTimeQueueOverflowBehavior() behavior=%s, thisObj=0x%llx"),
        AperiodicParameters44 = new TracePoint(44, (byte) 1, (byte) 3, "0 Event AperiodicParameters.setInitialArrivalTimeQueueLength() initial=%lld, thisObj=0x%llx"),

        WaitFreeWriteQueue45 = new TracePoint(45, (byte) 4, (byte) 3, "2 Entry/Exit WaitFreeWriteQueue(Runnable,Runnable,maximum,memory) maximum=%lld, area=%lld, thisObj=0x%llx"),
        WaitFreeWriteQueue46 = new TracePoint(46, (byte) 4, (byte) 3, "2 Entry WaitFreeWriteQueue.read() thisObj=0x%llx"),
        WaitFreeWriteQueue47 = new TracePoint(47, (byte) 2, (byte) 3, "4 Exit WaitFreeWriteQueue.read() ret=0x%llx, thisObj=0x%llx"),
        WaitFreeWriteQueue48 = new TracePoint(48, (byte) 4, (byte) 3, "2 Entry WaitFreeWriteQueue.force() object=0x%llx, thisObj=0x%llx"),
        WaitFreeWriteQueue49 = new TracePoint(49, (byte) 2, (byte) 3, "4 Exit WaitFreeWriteQueue.force() replaced most recent"),
        WaitFreeWriteQueue50 = new TracePoint(50, (byte) 2, (byte) 3, "4 Exit WaitFreeWriteQueue.force() found a vacant place"),
        WaitFreeWriteQueue51 = new TracePoint(51, (byte) 4, (byte) 3, "2 Entry WaitFreeWriteQueue.write() object=0x%llx, thisObj=0x%llx"),
        WaitFreeWriteQueue52 = new TracePoint(52, (byte) 2, (byte) 3, "4 Exit WaitFreeWriteQueue.write() Queue full"),
        WaitFreeWriteQueue53 = new TracePoint(53, (byte) 2, (byte) 3, "4 Exit WaitFreeWriteQueue.write() write sucess"),

        NoHeapRealtimeThread54 = new TracePoint(54, (byte) 4, (byte) 1, "2 Entry/Exit NoHeapRealtimThread() thisObj=0x%llx"), 

        MemoryParameters55 = new TracePoint(55, (byte) 4, (byte) 2, "2 Entry/Exit MemoryParameters() maxMemoryArea=%lld, maxImmortal=%lld, thisObj=0x%llx"),
        MemoryParameters56 = new TracePoint(56, (byte) 1, (byte) 3, "0 Event MemoryParameters.setAllocationRate() allocationRate=%lld, thisObj=0x%llx"),

        ProcessingGroupParameters57 = new TracePoint(57, (byte) 4, (byte) 2, "2 Entry ProcessingGroupParameters.() thisObj=0x%llx"),
        ProcessingGroupParameters58 = new TracePoint(58, (byte) 2, (byte) 2, "4 Exit ProcessingGroupParameters()"),
        ProcessingGroupParameters59 = new TracePoint(59, (byte) 1, (byte) 3, "0 Event ProcessingGroupParameters.setCost() cost=%lld, thisObj=0x%llx"),
        ProcessingGroupParameters60 = new TracePoint(60, (byte) 1, (byte) 3, "0 Event ProcessingGroupParameters.setCostOverrunHandler() handler=0x%llx, thisObj=0x%llx"),
        ProcessingGroupParameters61 = new TracePoint(61, (byte) 1, (byte) 3, "0 Event ProcessingGroupParameters.setDeadline() deadline=%lld, thisObj=0x%llx"),
        ProcessingGroupParameters62 = new TracePoint(62, (byte) 1, (byte) 3, "0 Event ProcessingGroupParameters.setDeadlineMissHandler() handler=0x%llx, thisObj=0x%llx"),
        ProcessingGroupParameters63 = new TracePoint(63, (byte) 1, (byte) 3, "0 Event ProcessingGroupParameters.setPeriod() period=%lld, thisObj=0x%llx"),
        ProcessingGroupParameters64 = new TracePoint(64, (byte) 1, (byte) 3, "0 Event ProcessingGroupParameters.setStart() start=%lld, thisObj=0x%llx");

    /**
     * Holds 65 points with ids 0 to 64, in the order ImportanceParameters, WaitFreeReadQueue,
     * ReleaseParameters, PriorityParameters, RealtimeThread, AperiodicParameters,
     * WaitFreeWriteQueue, NoHeapRealtimeThread, MemoryParameters and ProcessingGroupParameters. It
     * is row 1 of mappings. Ids run on across those types without restarting: WaitFreeReadQueue2
     * is at index 2 and ProcessingGroupParameters64 at index 64. A point added to one type in the
     * middle would therefore force every later id in this group to shift. Appending at the end
     * with id 65 leaves existing ids alone. Some methods have more than one exit point, each text
     * naming its path: WaitFreeWriteQueue.force() exits through id 49 or 50, and
     * WaitFreeWriteQueue.write() through 52 or 53. Both ids of each pair have to stay listed.
     * Points whose text says Entry/Exit, such as RealtimeThread26 to RealtimeThread28, use one id
     * for the whole call.
     */
    public static final TracePoint[]  threadsTracePoints = new TracePoint[] {
       ImportanceParameters0,
       ImportanceParameters1, 

       WaitFreeReadQueue2,
       WaitFreeReadQueue3,
       WaitFreeReadQueue4,
       WaitFreeReadQueue5,
       WaitFreeReadQueue6,
       WaitFreeReadQueue7,
       WaitFreeReadQueue8,
       WaitFreeReadQueue9,
       WaitFreeReadQueue10,
       WaitFreeReadQueue11,
       WaitFreeReadQueue12,

       ReleaseParameters13,
       ReleaseParameters14,
       ReleaseParameters15,
       ReleaseParameters16,

       PriorityParameters17,

       RealtimeThread18,
       RealtimeThread19,
       RealtimeThread20,
       RealtimeThread21,
       RealtimeThread22,
       RealtimeThread23,
       RealtimeThread24,
       RealtimeThread25,
       RealtimeThread26,
       RealtimeThread27,
       RealtimeThread28,
       RealtimeThread29,
       RealtimeThread30,
       RealtimeThread31,
       RealtimeThread32,
       RealtimeThread33,
       RealtimeThread34,
       RealtimeThread35,
       RealtimeThread36,
       RealtimeThread37,
       RealtimeThread38,
       RealtimeThread39,
       RealtimeThread40,
       AperiodicParameters41,
       AperiodicParameters42,
       AperiodicParameters43,
       AperiodicParameters44,
       WaitFreeWriteQueue45,
       WaitFreeWriteQueue46,
       WaitFreeWriteQueue47,
       WaitFreeWriteQueue48,
       WaitFreeWriteQueue49,
       WaitFreeWriteQueue50,
       WaitFreeWriteQueue51,
       WaitFreeWriteQueue52,
       WaitFreeWriteQueue53,
       NoHeapRealtimeThread54,
       MemoryParameters55,
       MemoryParameters56,
       ProcessingGroupParameters57,
       ProcessingGroupParameters58,
       ProcessingGroupParameters59,
       ProcessingGroupParameters60,
       ProcessingGroupParameters61,
       ProcessingGroupParameters62,
       ProcessingGroupParameters63,
       ProcessingGroupParameters64
    };


     /**
     * The Scopes Trace Points:
     * <ul>
     * <li> HeapMemory0: 2 Entry HeapMemory.executeInArea()
     * <li> HeapMemory1: 4 Exit HeapMemory.executeInArea()
     * <li> VTMemory2: 2 Entry/Exit VTMemory(long) size=%lld, thisObj=0x%llx
     * <li> VTMemory3: 2 Entry/Exit VTMemory(long,Runnable) size=%lld, thisObj=0x%llx
     * <li> VTMemory4: 2 Entry/Exit VTMemory(long,long) initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> VTMemory5: 2 Entry/Exit VTMemory(long,long,Runnable) initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> VTMemory6: 2 Entry/Exit VTMemory(SizeEstimator) size=%lld, thisObj=0x%llx
     * <li> VTMemory7: 2 Entry/Exit VTMemory(SizeEstimator,Runnable) size=%lld, thisObj=0x%llx
     * <li> VTMemory8: 2 Entry/Exit VTMemory(SizeEstimator,SizeEstimator) initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> VTMemory9: 2 Entry/Exit VTMemory(SizeEstimator,SizeEstimator,Runnable) initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> LTPhysicalMemory10: 2 Entry LTPhysicalMemory() size=%lld, thisObj=0x%llx
     * <li> LTPhysicalMemory11: 4 Exit LTPhysicalMemory()
     * <li> LTPhysicalMemory12: 0 Entry LTPhysicalMemory(Object,long,Runnable) size=%lld, thisObj=0x%llx
     * <li> LTPhysicalMemory13: 4 Exit LTPhysicalMemory(Object,long,Runnable)
     * <li> LTPhysicalMemory14: 2 Entry LTPhysicalMemory(Object,long,long) base=%lld, size=%lld, thisObj=0x%llx
     * <li> LTPhysicalMemory15: 4 Exit LTPhysicalMemory(Object,long,long)
     * <li> LTPhysicalMemory16: 2 Entry LTPhysicalMemory(Object,long,long,Runnable) size=%lld, thisObj=0x%llx
     * <li> LTPhysicalMemory17: 4 Exit LTPhysicalMemory(Object,long,long,Runnable)
     * <li> ImmortalPhysicalMemory18: 2 Entry/Exit ImmortalPhysicalMemory() size=%lld, thisObj=%llx
     * <li> ImmortalPhysicalMemory19: 2 Entry/Exit ImmortalPhysicalMemory(Object,long,Runnable) size=%lld, thisObj=%llx
     * <li> ImmortalPhysicalMemory20: 2 Entry/Exit ImmortalPhysicalMemory(Object,long,long) base=%lld, size=%lld, thisObj=%llx
     * <li> ImmortalPhysicalMemory21: 2 Entry/Exit ImmortalPhysicalMemory(Object,long,long,Runnable) base=%lld, size=%lld, thisObj=%llx
     * <li> MemoryArea22: 2 Entry MemoryArea.enter() thisObj=0x%llx
     * <li> MemoryArea23: 4 Exit MemoryArea.enter()
     * <li> MemoryArea24: 2 Entry MemoryArea.enter(Runnable) thisObj=0x%llx
     * <li> MemoryArea25: 4 Exit MemoryArea.enter(Runnable)
     * <li> MemoryArea26: 2 Entry MemoryArea.newArray() size=%lld, type=0x%llx, thisObj=0x%llx
     * <li> MemoryArea27: 4 Exit 1 MemoryArea.newArray() ret=0x%llx
     * <li> MemoryArea28: 4 Exit 2 MemoryArea.newArray() ret=0x%llx
     * <li> MemoryArea29: 2 Entry MemoryArea.newInstance() type=0x%llx, thisObj=0x%llx
     * <li> MemoryArea30: 4 Exit MemoryArea.newInstance() ret=0x%llx
     * <li> MemoryArea31: 2 Entry MemoryArea.newInstance(Constructor,Object[]) constructor=0x%llx, thisObj=0x%llx
     * <li> MemoryArea32: 4 Exit MemoryArea.newInstance(Constructor,Object[]) ret=0x%llx
     * <li> MemoryArea33: 2 Entry MemoryArea.executeInArea() thisObj=0x%llx
     * <li> MemoryArea34: 4 Exit MemoryArea.executeInArea()
     * <li> VTPhysicalMemory35: 2 Entry/Exit VTPhysicalMemory(Object,long) size=%lld, thisObj=0x%llx
     * <li> VTPhysicalMemory36: 2 Entry/Exit VTPhysicalMemory(Object,long,Runnable) size=%lld, thisObj=0x%llx
     * <li> VTPhysicalMemory37: 2 Entry/Exit VTPhysicalMemory(Object,long,long) base=%lld, size=%lld, thisObj=0x%llx
     * <li> VTPhysicalMemory38: 2 Entry/Exit VTPhysicalMemory(Object,long,long,Runnable) base=%lld, size=%lld, thisObj=0x%llx
     * <li> ScopedMemory39: 2 Entry/Exit ScopedMemory() initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> ScopedMemory40: 2 Entry ScopedMemory.enter() thisObj=0x%llx
     * <li> ScopedMemory41: 4 Exit ScopedMemory.enter()
     * <li> ScopedMemory42: 2 Entry ScopedMemory.enter(Runnable) thisObj=0x%llx
     * <li> ScopedMemory43: 4 Exit ScopedMemory.enter(Runnable)
     * <li> ScopedMemory44: 2 Entry ScopedMemory.executeInArea() thisObj=0x%llx
     * <li> ScopedMemory45: 4 Exit ScopedMemory.executeInArea()
     * <li> ScopedMemory46: 2 Entry ScopedMemory.join() thisObj=0x%llx
     * <li> ScopedMemory47: 4 Exit ScopedMemory.join()
     * <li> ScopedMemory48: 2 Enter ScopedMemory.join(HighResolutionTime) time=%lld, thisObj=0x%llx
     * <li> ScopedMemory49: 4 Exit ScopedMemory.join(HighResolutionTime)
     * <li> ScopedMemory50: 2 Entry ScopedMemory.joinAndEnter() waitTime=%lld, thisObj=0x%llx
     * <li> ScopedMemory51: 4 Exit ScopedMemory.joinAndEnter()
     * <li> ScopedMemory52: 2 Entry ScopedMemory.joinAndEnter(Logic) thisObj=0x%llx
     * <li> ScopedMemory53: 4 Exit ScopedMemory.joinAndEnter(Logic)
     * <li> ScopedMemory54: 2 Entry ScopedMemory.joinAndEnter(Runnable, HighResolutionTime) time=%lld, thisObj=0x%llx
     * <li> ScopedMemory55: 4 Exit ScopedMemory.joinAndEnter(Runnable, HighResolutionTime) 
     * <li> LTMemory56: 2 Entry/Exit LTMemory(long) size=%lld, thisObj=0x%llx
     * <li> LTMemory57: 2 Entry/Exit LTMemory(long,Runnable) size=%lld, thisObj=0x%llx
     * <li> LTMemory58: 2 Entry/Exit LTMemory(long,long) initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> LTMemory59: 2 Entry/Exit LTMemory(long,long,Runnable) initial=%lld, maximum=%lld, thisObj=0x%llx
     * <li> LTMemory60: 2 Entry/Exit LTMemory(SizeEstimator) size=%lld, thisObj=0x%llx
     * <li> LTMemory61: 2 Entry/Exit LTMemory(SizeEstimator,Runnable) size=%lld, thisObj=0x%llx
     * <li> LTMemory62: 2 Entry/Exit LTMemory(SizeEstimator,SizeEstimator) initial=%lld, maximum=%lld thisObj=0x%llx
     * <li> LTMemory63: 2 Entry/Exit LTMemory(SizeEstimator,SizeEstimator,Runnable) initial=%lld, maximum=%lld thisObj=0x%llx 
     * <li> ImmortalMemory64: 2 Entry ImmortalMemory.executeInArea()
     * <li> ImmortalMemory65: 4 Exit ImmortalMemory.executeInArea()
     * </ul>
     */
    public static final TracePoint
        HeapMemory0 = new TracePoint(0, (byte) 4, (byte) 2, "2 Entry HeapMemory.executeInArea()"),
        HeapMemory1 = new TracePoint(1, (byte) 2, (byte) 2, "4 Exit HeapMemory.executeInArea()"),
        
        VTMemory2 = new TracePoint(2, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(long) size=%lld, thisObj=0x%llx"),
        VTMemory3 = new TracePoint(3, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(long,Runnable) size=%lld, thisObj=0x%llx"),
        VTMemory4 = new TracePoint(4, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(long,long) initial=%lld, maximum=%lld, thisObj=0x%llx"),
        VTMemory5 = new TracePoint(5, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(long,long,Runnable) initial=%lld, maximum=%lld, thisObj=0x%llx"),
        VTMemory6 = new TracePoint(6, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(SizeEstimator) size=%lld, thisObj=0x%llx"),
        VTMemory7 = new TracePoint(7, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(SizeEstimator,Runnable) size=%lld, thisObj=0x%llx"),
        VTMemory8 = new TracePoint(8, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(SizeEstimator,SizeEstimator) initial=%lld, maximum=%lld, thisObj=0x%llx"),
        VTMemory9 = new TracePoint(9, (byte) 4, (byte) 2, "2 Entry/Exit VTMemory(SizeEstimator,SizeEstimator,Runnable) initial=%lld, maximum=%lld, thisObj=0x%llx"),

        LTPhysicalMemory10 = new TracePoint(10, (byte) 4, (byte) 2, "2 Entry LTPhysicalMemory() size=%lld, thisObj=0x%llx"),
        LTPhysicalMemory11 = new TracePoint(11, (byte) 2, (byte) 2, "4 Exit LTPhysicalMemory()"),
        LTPhysicalMemory12 = new TracePoint(12, (byte) 1, (byte) 2, "0 Entry LTPhysicalMemory(Object,long,Runnable) size=%lld, thisObj=0x%llx"),
        LTPhysicalMemory13 = new TracePoint(13, (byte) 2, (byte) 2, "4 Exit LTPhysicalMemory(Object,long,Runnable)"),
        LTPhysicalMemory14 = new TracePoint(14, (byte) 4, (byte) 2, "2 Entry LTPhysicalMemory(Object,long,long) base=%lld, size=%lld, thisObj=0x%llx"),
        LTPhysicalMemory15 = new TracePoint(15, (byte) 2, (byte) 2, "4 Exit LTPhysicalMemory(Object,long,long)"),
        LTPhysicalMemory16 = new TracePoint(16, (byte) 4, (byte) 2, "2 Entry LTPhysicalMemory(Object,long,long,Runnable) size=%lld, thisObj=0x%llx"),
        LTPhysicalMemory17 = new TracePoint(17, (byte) 2, (byte) 2, "4 Exit LTPhysicalMemory(Object,long,long,Runnable)"),

        ImmortalPhysicalMemory18 = new TracePoint(18, (byte) 4, (byte) 2, "2 Entry/Exit ImmortalPhysicalMemory() size=%lld, thisObj=%llx"),
        ImmortalPhysicalMemory19 = new TracePoint(19, (byte) 4, (byte) 2, "2 Entry/Exit ImmortalPhysicalMemory(Object,long,Runnable) size=%lld, thisObj=%llx"),
        ImmortalPhysicalMemory20 = new TracePoint(20, (byte) 4, (byte) 2, "2 Entry/Exit ImmortalPhysicalMemory(Object,long,long) base=%lld, size=%lld, thisObj=%llx"),
        ImmortalPhysicalMemory21 = new TracePoint(21, (byte) 4, (byte) 2, "2 Entry/Exit ImmortalPhysicalMemory(Object,long,long,Runnable) base=%lld, size=%lld, thisObj=%llx"),

        MemoryArea22 = new TracePoint(22, (byte) 4, (byte) 2, "2 Entry MemoryArea.enter() thisObj=0x%llx"),
        MemoryArea23 = new TracePoint(23, (byte) 2, (byte) 2, "4 Exit MemoryArea.enter()"),
        MemoryArea24 = new TracePoint(24, (byte) 4, (byte) 2, "2 Entry MemoryArea.enter(Runnable) thisObj=0x%llx"),
        MemoryArea25 = new TracePoint(25, (byte) 2, (byte) 2, "4 Exit MemoryArea.enter(Runnable)"),
        MemoryArea26 = new TracePoint(26, (byte) 4, (byte) 3, "2 Entry MemoryArea.newArray() size=%lld, type=0x%llx, thisObj=0x%llx"),
        MemoryArea27 = new TracePoint(27, (byte) 2, (byte) 3, "4 Exit 1 MemoryArea.newArray() ret=0x%llx"),
        MemoryArea28 = new TracePoint(28, (byte) 2, (byte) 3, "4 Exit 2 MemoryArea.newArray() ret=0x%llx"),
        MemoryArea29 = new TracePoint(29, (byte) 4, (byte) 3, "2 Entry MemoryArea.newInstance() type=0x%llx, thisObj=0x%llx"),
        MemoryArea30 = new TracePoint(30, (byte) 2, (byte) 3, "4 Exit MemoryArea.newInstance() ret=0x%llx"),
        MemoryArea31 = new TracePoint(31, (byte) 4, (byte) 3, "2 Entry MemoryArea.newInstance(Constructor,Object[]) constructor=0x%llx, thisObj=0x%llx"),
        MemoryArea32 = new TracePoint(32, (byte) 2, (byte) 3, "4 Exit MemoryArea.newInstance(Constructor,Object[]) ret=0x%llx"),
        MemoryArea33 = new TracePoint(33, (byte) 4, (byte) 2, "2 Entry MemoryArea.executeInArea() thisObj=0x%llx"),
        MemoryArea34 = new TracePoint(34, (byte) 2, (byte) 2, "4 Exit MemoryArea.executeInArea()"),

        VTPhysicalMemory35 = new TracePoint(35, (byte) 4, (byte) 2, "2 Entry/Exit VTPhysicalMemory(Object,long) size=%lld, thisObj=0x%llx"),
        VTPhysicalMemory36 = new TracePoint(36, (byte) 4, (byte) 2, "2 Entry/Exit VTPhysicalMemory(Object,long,Runnable) size=%lld, thisObj=0x%llx"),
        VTPhysicalMemory37 = new TracePoint(37, (byte) 4, (byte) 2, "2 Entry/Exit VTPhysicalMemory(Object,long,long) base=%lld, size=%lld, thisObj=0x%llx"),
        VTPhysicalMemory38 = new TracePoint(38, (byte) 4, (byte) 2, "2 Entry/Exit VTPhysicalMemory(Object,long,long,Runnable) base=%lld, size=%lld, thisObj=0x%llx"),

        ScopedMemory39 = new TracePoint(39, (byte) 4, (byte) 2, "2 Entry/Exit ScopedMemory() initial=%lld, maximum=%lld, thisObj=0x%llx"),
        ScopedMemory40 = new TracePoint(40, (byte) 4, (byte) 2, "2 Entry ScopedMemory.enter() thisObj=0x%llx"),
        ScopedMemory41 = new TracePoint(41, (byte) 2, (byte) 2, "4 Exit ScopedMemory.enter()"),
        ScopedMemory42 = new TracePoint(42, (byte) 4, (byte) 2, "2 Entry ScopedMemory.enter(Runnable) thisObj=0x%llx"),
        ScopedMemory43 = new TracePoint(43, (byte) 2, (byte) 2, "4 Exit ScopedMemory.enter(Runnable)"),
        ScopedMemory44 = new TracePoint(44, (byte) 4, (byte) 2, "2 Entry ScopedMemory.executeInArea() thisObj=0x%llx"),
        ScopedMemory45 = new TracePoint(45, (byte) 2, (byte) 2, "4 Exit ScopedMemory.executeInArea()"),
        ScopedMemory46 = new TracePoint(46, (byte) 4, (byte) 2, "2 Entry ScopedMemory.join() thisObj=0x%llx"),
        ScopedMemory47 = new TracePoint(47, (byte) 2, (byte) 2, "4 Exit ScopedMemory.join()"),
        ScopedMemory48 = new TracePoint(48, (byte) 4, (byte) 2, "2 Enter ScopedMemory.join(HighResolutionTime) time=%lld, thisObj=0x%llx"),
        ScopedMemory49 = new TracePoint(49, (byte) 2, (byte) 2, "4 Exit ScopedMemory.join(HighResolutionTime)"),
        ScopedMemory50 = new TracePoint(50, (byte) 4, (byte) 2, "2 Entry ScopedMemory.joinAndEnter() waitTime=%lld, thisObj=0x%llx"),
        ScopedMemory51 = new TracePoint(51, (byte) 2, (byte) 2, "4 Exit ScopedMemory.joinAndEnter()"),
        ScopedMemory52 = new TracePoint(52, (byte) 4, (byte) 2, "2 Entry ScopedMemory.joinAndEnter(Logic) thisObj=0x%llx"),
        ScopedMemory53 = new TracePoint(53, (byte) 2, (byte) 2, "4 Exit ScopedMemory.joinAndEnter(Logic)"),
        ScopedMemory54 = new TracePoint(54, (byte) 4, (byte) 2, "2 Entry ScopedMemory.joinAndEnter(Runnable, HighResolutionTime) time=%lld, thisObj=0x%llx"),
        ScopedMemory55 = new TracePoint(55, (byte) 2, (byte) 2, "4 Exit ScopedMemory.joinAndEnter(Runnable, HighResolutionTime) "),

        LTMemory56 = new TracePoint(56, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(long) size=%lld, thisObj=0x%llx"),
        LTMemory57 = new TracePoint(57, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(long,Runnable) size=%lld, thisObj=0x%llx"),
        LTMemory58 = new TracePoint(58, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(long,long) initial=%lld, maximum=%lld, thisObj=0x%llx"),
        LTMemory59 = new TracePoint(59, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(long,long,Runnable) initial=%lld, maximum=%lld, thisObj=0x%llx"),
        LTMemory60 = new TracePoint(60, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(SizeEstimator) size=%lld, thisObj=0x%llx"),
        LTMemory61 = new TracePoint(61, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(SizeEstimator,Runnable) size=%lld, thisObj=0x%llx"),
        LTMemory62 = new TracePoint(62, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(SizeEstimator,SizeEstimator) initial=%lld, maximum=%lld thisObj=0x%llx"),
        LTMemory63 = new TracePoint(63, (byte) 4, (byte) 2, "2 Entry/Exit LTMemory(SizeEstimator,SizeEstimator,Runnable) initial=%lld, maximum=%lld thisObj=0x%llx"),
  
        ImmortalMemory64 = new TracePoint(64, (byte) 4, (byte) 2, "2 Entry ImmortalMemory.executeInArea()"),
        ImmortalMemory65 = new TracePoint(65, (byte) 2, (byte) 2, "4 Exit ImmortalMemory.executeInArea()");

    /**
     * Holds 66 points with ids 0 to 65 and is row 2 of mappings. Several entries share a line, but
     * only the position in the list counts, so VTMemory9 is at index 9 and LTPhysicalMemory10 at
     * index 10. The last entry, ImmortalMemory65, is mappings[2][65]. MemoryArea.newArray() has
     * two exit points, ids 27 and 28, told apart by the 1 and 2 in their texts, and both must stay
     * listed. LTPhysicalMemory12 is an entry point whose text begins with 0, so its second
     * argument is 1 rather than the 4 of the other entry points. The ImmortalPhysicalMemory texts
     * print thisObj with %llx and no 0x before it, unlike the rest of this group.
     */
    public static final TracePoint[]  scopesTracePoints = new TracePoint[] {
        HeapMemory0, HeapMemory1,
        VTMemory2, VTMemory3, VTMemory4, VTMemory5, VTMemory6, VTMemory7, VTMemory8, VTMemory9,
        LTPhysicalMemory10, LTPhysicalMemory11, LTPhysicalMemory12, LTPhysicalMemory13, LTPhysicalMemory14, LTPhysicalMemory15, LTPhysicalMemory16, LTPhysicalMemory17,
        ImmortalPhysicalMemory18, ImmortalPhysicalMemory19, ImmortalPhysicalMemory20, ImmortalPhysicalMemory21,
        MemoryArea22, MemoryArea23, MemoryArea24, MemoryArea25, MemoryArea26, MemoryArea27, MemoryArea28, MemoryArea29, MemoryArea30, MemoryArea31, MemoryArea32, MemoryArea33, MemoryArea34,
        VTPhysicalMemory35, VTPhysicalMemory36, VTPhysicalMemory37, VTPhysicalMemory38,
        ScopedMemory39, ScopedMemory40, ScopedMemory41, ScopedMemory42, ScopedMemory43, ScopedMemory44, ScopedMemory45, ScopedMemory46, ScopedMemory47, ScopedMemory48, ScopedMemory49, ScopedMemory50, ScopedMemory51, ScopedMemory52, ScopedMemory53, ScopedMemory54, ScopedMemory55,
	LTMemory56, LTMemory57, LTMemory58, LTMemory59, LTMemory60, LTMemory61, LTMemory62, LTMemory63,
        ImmortalMemory64, ImmortalMemory65
    };


     /**
     * The Timers Trace Points:
     * <ul>
     * <li> SporadicParameters0: 0 Event SporadicParameters.setMitViolationBehavior() behavior=%s, thisObj=0x%llx
     * <li> SporadicParameters1: 2 Entry SporadicParameters.setIfFeasible() thisObj=0x%llx
     * <li> SporadicParameters2: 4 Exit SporadicParameters.setIfFeasible() feasible=%lld 
     * <li> SporadicParameters3: 0 Event SporadicParameters.setMinimumInterarrival() effectiveMI=%lld, thisObj=0x%llx
     * <li> PeriodicParameters4: 2 Entry PeriodicParameters() thisObj=0x%llx
     * <li> PeriodicParameters5: 4 Exit PeriodicParameters()
     * <li> PeriodicParameters6: 0 Event PeriodicParameters.setPeriod() period=%lld thisObj=0x%llx
     * <li> PeriodicParameters7: 0 Event PeriodicParameters.setStart() start=%lld, thisObj=0x%llx
     * <li> Timer8: 2 Entry Timer.disable() thisObj=0x%llx
     * <li> Timer9: 4 Exit Timer.disable()
     * <li> Timer10: 2 Entry Timer.enable() thisObj=0x%llx
     * <li> Timer11: 4 Exit Timer.enable()
     * <li> Timer12: 2 Enter Timer.destroy() thisObj=0x%llx
     * <li> Timer13: 4 Exit Timer.destroy()
     * <li> Timer14: 2 Enter Timer.reschedule() currentStartTime=%lld, currentFireTime=%lld, thisObj=0x%llx
     * <li> Timer15: 4 Exit Timer.reschedule() newStartTime=%lld, newFireTime=%lld, thisObj=0x%llx
     * <li> Timer16: 2 Enter Timer.start() disabled=%lld, thisObj=0x%llx
     * <li> Timer17: 4 Exit Timer.start()
     * <li> Timer18: 2 Enter Timer.stop() thisObj=0x%llx
     * <li> Timer19: 2 Exit Timer.stop() not active
     * <li> Timer20: 2 Exit Timer.stop()
     * <li> Timer21: 2 Entry Timer.addHandler() handler=0x%llx, isHeapHandler=%lld, thisObj=0x%llx
     * <li> Timer22: 4 Exit Timer.addHandler()
     * <li> Timer23: 2 Entry Timer.removeHandler() handler=0x%llx, isHeapHandler=%lld, thisObj=0x%llx
     * <li> Timer24: 4 Exit Timer.removeHandler()
     * <li> Timer25: 2 Entry Timer.setHandler() handler=0x%llx, thisObj=0x%llx 
     * <li> OneShotTimer26: 2 Entry/Exit OneShotTimer() thisObj=0x%llx
     * <li> PeriodicTimer27: 2 Entry/Exit PeriodicTimer() start=%lld interval=%lld thisObj=0x%llx
     * <li> PeriodicTimer28: 0 Event PeriodicTimer.setInterval() interval=%lld thisObj=0x%llx 
     * </ul>
     */
    public static final TracePoint
        SporadicParameters0 = new TracePoint(0, (byte) 1, (byte) 3, "0 Event SporadicParameters.setMitViolationBehavior() behavior=%s, thisObj=0x%llx"),
 	SporadicParameters1 = new TracePoint(1, (byte) 4, (byte) 3, "2 Entry SporadicParameters.setIfFeasible() thisObj=0x%llx"),
	SporadicParameters2 = new TracePoint(2, (byte) 2, (byte) 3, "4 Exit SporadicParameters.setIfFeasible() feasible=%lld "),
	SporadicParameters3 = new TracePoint(3, (byte) 1, (byte) 3, "0 Event SporadicParameters.setMinimumInterarrival() effectiveMI=%lld, thisObj=0x%llx"),

	PeriodicParameters4 = new TracePoint(4, (byte) 4, (byte) 2, "2 Entry PeriodicParameters() thisObj=0x%llx"),
	PeriodicParameters5 = new TracePoint(5, (byte) 2, (byte) 2, "4 Exit PeriodicParameters()"),
	PeriodicParameters6 = new TracePoint(6, (byte) 1, (byte) 3, "0 Event PeriodicParameters.setPeriod() period=%lld thisObj=0x%llx"),
	PeriodicParameters7 = new TracePoint(7, (byte) 1, (byte) 3, "0 Event PeriodicParameters.setStart() start=%lld, thisObj=0x%llx"),

        Timer8 = new TracePoint(8, (byte) 4, (byte) 2, "2 Entry Timer.disable() thisObj=0x%llx"),
	Timer9 = new TracePoint(9, (byte) 2, (byte) 2, "4 Exit Timer.disable()"),
	Timer10 = new TracePoint(10, (byte) 4, (byte) 2, "2 Entry Timer.enable() thisObj=0x%llx"),
	Timer11 = new TracePoint(11, (byte) 2, (byte) 2, "4 Exit Timer.enable()"),
	Timer12 = new TracePoint(12, (byte) 4, (byte) 2, "2 Enter Timer.destroy() thisObj=0x%llx"),
	Timer13 = new TracePoint(13, (byte) 2, (byte) 2, "4 Exit Timer.destroy()"),
	Timer14 = new TracePoint(14, (byte) 4, (byte) 2, "2 Enter Timer.reschedule() currentStartTime=%lld, currentFireTime=%lld, thisObj=0x%llx"),
	Timer15 = new TracePoint(15, (byte) 2, (byte) 2, "4 Exit Timer.reschedule() newStartTime=%lld, newFireTime=%lld, thisObj=0x%llx"),
	Timer16 = new TracePoint(16, (byte) 4, (byte) 1, "2 Enter Timer.start() disabled=%lld, thisObj=0x%llx"),
	Timer17 = new TracePoint(17, (byte) 2, (byte) 1, "4 Exit Timer.start()"),
	Timer18 = new TracePoint(18, (byte) 4, (byte) 1, "2 Enter Timer.stop() thisObj=0x%llx"),
	Timer19 = new TracePoint(19, (byte) 4, (byte) 1, "2 Exit Timer.stop() not active"),
	Timer20 = new TracePoint(20, (byte) 4, (byte) 1, "2 Exit Timer.stop()"),
	Timer21 = new TracePoint(21, (byte) 4, (byte) 3, "2 Entry Timer.addHandler() handler=0x%llx, isHeapHandler=%lld, thisObj=0x%llx"),
	Timer22 = new TracePoint(22, (byte) 2, (byte) 3, "4 Exit Timer.addHandler()"),
	Timer23 = new TracePoint(23, (byte) 4, (byte) 3, "2 Entry Timer.removeHandler() handler=0x%llx, isHeapHandler=%lld, thisObj=0x%llx"),
	Timer24 = new TracePoint(24, (byte) 2, (byte) 3, "4 Exit Timer.removeHandler()"),
	Timer25 = new TracePoint(25, (byte) 4, (byte) 3, "2 Entry Timer.setHandler() handler=0x%llx, thisObj=0x%llx "),

        OneShotTimer26 = new TracePoint(26, (byte) 4, (byte) 2, "2 Entry/Exit OneShotTimer() thisObj=0x%llx"),


        PeriodicTimer27 = new TracePoint(27, (byte) 4, (byte) 2, "2 Entry/Exit PeriodicTimer() start=%lld interval=%lld thisObj=0x%llx"),
	PeriodicTimer28 = new TracePoint(28, (byte) 1, (byte) 3, "0 Event PeriodicTimer.setInterval() interval=%lld thisObj=0x%llx");

    /**
     * This is row 3 of mappings, because mappings holds the groups in the order ae, threads,
     * scopes, timers, which is not the order of the class comment's list. A row index into
     * mappings picks the group and an id within it picks the point: mappings[3][16] is Timer16,
     * while mappings[0][16] is AsyncEvent16 and mappings[1][16] is ReleaseParameters16. The 29
     * entries run from id 0 to id 28. The blank lines only group entries visually and add no
     * slots, so PeriodicParameters4 is still at index 4. Timer.stop() has two exit points, Timer19
     * with the text "not active" and Timer20 without it, so a trace shows which way stop()
     * returned. Both texts begin with 2, and both keep the second argument 4 that goes with that
     * digit. Timer.reschedule() logs two values on entry and two on exit, plus thisObj each time,
     * so its entry and exit points each take three values. mappings is declared after this array
     * and has to stay there, for the same initialization-order reason as the other group arrays.
     */
    public static final TracePoint[]  timersTracePoints = new TracePoint[] {
        SporadicParameters0,
 	SporadicParameters1,
	SporadicParameters2,
	SporadicParameters3,

	PeriodicParameters4,
	PeriodicParameters5,
	PeriodicParameters6,
	PeriodicParameters7,

        Timer8,
	Timer9,
	Timer10,
	Timer11,
	Timer12,
	Timer13,
	Timer14,
	Timer15,
	Timer16,
	Timer17,
	Timer18,
	Timer19,
	Timer20,
	Timer21,
	Timer22,
	Timer23,
	Timer24,
	Timer25,

        OneShotTimer26,

        PeriodicTimer27,
	PeriodicTimer28
    };
   
    // the pre-defined TracePoint arrays, one per JVM module
    public static final TracePoint[][] mappings = {
        aeTracePoints,
        threadsTracePoints,
        scopesTracePoints,
        timersTracePoints
    };
}
