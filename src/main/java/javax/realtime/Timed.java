package javax.realtime;

/**
 * This asynchronously interrupted exception requests that the application logic
 * executed interruptibly be interrupted after a specified clock time (@see
 * RealtimeThread#interrupt) if it is still executing. The timing is achieved
 * with a one-shot timer set at clock time. When time arrives, the fire method
 * of that timer throws this exception with its cause being the
 * ThreadInterruption. Alternatively, if this is used to actually implement an
 * asynchronous interrupted exception, the fire method throws this with a cause
 * of AsynchronouslyInterrruptedException. doInterruptible(Interruptible, object)
 * will throw this on timer expiration, passing on the AIE thrown by the
 * fire method. If, instead, the fire method was cutting into the thread as an
 * interrupt, doInterruptible will throw a Timed exception with the cause set
 * to be a ThreadInterruption exception.
 */
public class Timed extends AsynchronouslyInterruptedException {
	
	/**
	 * Clock time at which this timer expires.
	 */
	private HighResolutionTime time;
	
	/**
	 * Instance of the underlying timer
	 */
	private OneShotTimer timer;
    
    /**
     * An async event handler used for the timer.
     */
    private J9TimedAieHandler timerAEH;
    
    /**
     * Creates a Timed exception which will trigger timeout on the given time.
     * @param time
     * @exception throws IllegalArgumentException is thrown if
     * clock time is null.
     */
    public Timed(HighResolutionTime time) {
    	// A null time is rejected before any timer is created.
    	if (time == null) 
    		throw new IllegalArgumentException("time is null");
    	this.time = time;
    	// The timer and its handler are built once, with the scheduler of the constructing thread,
    	// not of the thread that later calls doInterruptible.
    	createTimer();
    }

    
    /**
     * This causes the logic to be executed until completion, timer expiration,
     * or thread interruption.
     *
     * @return false if the interruptible execution could not be initialized,
     * true otherwise
     * @param logic
     */
    @Override
    public boolean doInterruptible(Interruptible logic) {
        Thread current = Thread.currentThread();        
        if (!doInterruptibleInitialization(this, logic, current))
			return false;
        
        Throwable throwable = null;
        try {
        	// The timer is rescheduled on every run, so a time given to resetTime takes effect on
        	// the next doInterruptible.
        	timer.reschedule(time);
        	timer.start();
        	throwable = doInterruptibleRunLogic(this,logic);
            timer.stop();
        } catch (Throwable t){
            throwable = t;
        }        
 
        // Termination receives the throwable from the logic or the timer, or null after a normal
        // finish.
        doInterruptibleTermination(this, current, throwable);
        // The result is true even when the logic was interrupted or threw; false means only that
        // initialization failed.
        return true;
    }
    
    /**
     * Resets the clock time of the timer. A null time is ignored.
     *
     * @param time
     */
    public void resetTime(HighResolutionTime time){
         // A running timer is not affected until the next doInterruptible.
         if (time != null) this.time = time;        
    }

    /**
     * Create a timer and the handler associated to the timer.
     * The scheduler is the same as the calling thread's; under a PriorityScheduler
     * the handler runs one priority above the calling RealtimeThread so that the
     * timer can preempt it.
     */
    private void createTimer() {
        Thread  current = Thread.currentThread();
        boolean nonheap = current instanceof NoHeapRealtimeThread;
        SchedulingParameters timerScheduling = null;

        Scheduler soScheduler;
        SchedulingParameters soScheduling;
                
        if (current instanceof RealtimeThread) {
            RealtimeThread currentRealtimeThread = (RealtimeThread) current;
            soScheduler = currentRealtimeThread.getScheduler();
            soScheduling = currentRealtimeThread.getSchedulingParameters();
            
            if (soScheduler instanceof PriorityScheduler) {
                // This relies on a PriorityScheduler thread holding PriorityParameters; any other
                // type fails the cast. For example, priority 20 gives a handler at priority 21.
                int soPriority = ((PriorityParameters) soScheduling).getPriority(); 
                timerScheduling = new PriorityParameters(soPriority + 1, true);                
            } else {
                // Under other schedulers, the handler shares the thread's own SchedulingParameters
                // object.
                timerScheduling = soScheduling;
            }   
        } else {
            // A non-realtime thread leaves timerScheduling null, so the handler gets whatever
            // J9TimedAieHandler does with null.
            soScheduler = Scheduler.getDefaultScheduler();
        }
        
        timerAEH = new J9TimedAieHandler(this, timerScheduling, nonheap);
        timerAEH.setScheduler(soScheduler);
        timer = new OneShotTimer(time, timerAEH);
    }
}
