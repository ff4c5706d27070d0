package javax.realtime;

/**
 * A convenience package-protected class for firing a timed AIE.
 * 
 *
 */
class J9TimedAieHandler extends AsyncEventHandler {
	/**
	 * Set once by the constructor. Every firing of this handler fires the same AIE instance.
	 */
	AsynchronouslyInterruptedException timedAIE;

	/**
	 * This is the only constructor for this class.  It takes an AIE to fire,
	 * and a scheduling parameters object.
	 * 
	 * @param aie - the AIE which will be fired
	 * @param scheduling - the SchedulingParameters for this handler
	 */
	public J9TimedAieHandler(AsynchronouslyInterruptedException aie, 
			SchedulingParameters scheduling, boolean nonheap) {
		super(scheduling, null, null, null, null, nonheap);
		timedAIE = aie;
	}
	
	/** 
	 * This method simply fires the AIE, throwing it to the appropriate thread.
	 */
	public void handleAsyncEvent() {
		timedAIE.fire();
	}
}
