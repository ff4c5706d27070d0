package javax.realtime;

/**
 * WARNING: THIS IS AN INTERNAL, UNSUPPORTED J9 CLASS, DO NOT USE!!!
 */
class J9InternalTimerBase extends Timer {
	RealtimeThread thread; /* The thread for which this is an implicit handler. */
	AsyncEventHandler missHandler; /* The cached miss handler from the parameters. */
	boolean missHandlerCompatibleWithNoHeapTimerQueue; /* Whether the no-heap timer queue may be used for this timer. */

	boolean _J9_canUseNoHeapTimerQueue()
	{
		// Usable only if the superclass allows it and the cached miss handler is not a heap
		// handler.
		return super._J9_canUseNoHeapTimerQueue() && missHandlerCompatibleWithNoHeapTimerQueue;
	}

	void setAssociatedDeadlineMissHandler(ReleaseParameters parms)
	{
		// Null parameters, or a thread being cleaned up, leave the cached handler unchanged.
		if (parms == null) return;
		if (thread != null && thread.cleanUpInProgress)
			return;
		Thread currentThread = Thread.currentThread();
		// A no-heap thread with a heap-allocated or heap-incompatible miss handler goes through
		// its heap helper when it has one. All other cases update directly.
		if ((!parms.missHandlerAllocatedInHeap && missHandlerCompatibleWithNoHeapTimerQueue)
			|| (!(currentThread instanceof NoHeapRealtimeThread))) {
			setAssociatedDeadlineMissHandlerImpl(parms);
		}
		else {
			if (((NoHeapRealtimeThread)currentThread).heapHelper != null) {
				((NoHeapRealtimeThread)currentThread).heapHelper.setAssociatedDeadlineMissHandler(this, parms);
			}
			else {
				setAssociatedDeadlineMissHandlerImpl(parms);
			}
		}
	}

	void setAssociatedDeadlineMissHandlerImpl(ReleaseParameters parms)
	{
		missHandler = parms.getDeadlineMissHandler();
		if (thread != null) {
			if (! thread.isAsyncEventHandlerThread) {
				// Fireability moves from the old handler to the new one only when the handler
				// actually changed. For a plain thread this also needs the thread to contribute to
				// fireability. A null handler is recorded as non-heap.
				if (thread.associatedDeadlineMissHandler != missHandler /* Dont bother if not changed */
						&& (thread.contributingToAEHFireability)) { /* Dont bother if inactive */
					if (thread.associatedDeadlineMissHandler != null)
						thread.associatedDeadlineMissHandler.decFireable();
					if (missHandler != null)
						missHandler.incFireable();
					thread.associatedDeadlineMissHandlerIsHeap = (missHandler == null) ? false : !missHandler.nonHeapHandler;
					thread.associatedDeadlineMissHandler = missHandler;
				}
			}
			else {
				if (thread.handler.associatedDeadlineMissHandler != missHandler /* Dont bother if not changed */) {
					if (thread.handler.associatedDeadlineMissHandler != null)
						thread.handler.associatedDeadlineMissHandler.decFireable();
					if (missHandler != null)
						missHandler.incFireable();
					thread.handler.associatedDeadlineMissHandlerIsHeap = (missHandler == null) ? false : !missHandler.nonHeapHandler;
					thread.handler.associatedDeadlineMissHandler = missHandler;
				}
			}
		}
		// No handler counts as compatible with the no-heap queue.
		if (missHandler == null)
			missHandlerCompatibleWithNoHeapTimerQueue = true;
		else
			missHandlerCompatibleWithNoHeapTimerQueue = missHandler.nonHeapHandler;
	}
}
