package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * <p>An AsyncEventHandler that is permanently bound to its own
 * server thread, obtained when the handler is constructed.</p>
 */
public class BoundAsyncEventHandler extends AsyncEventHandler
{
	/**
	 * The server thread kept for the whole life of the handler.
	 */
	J9ServerThread boundServer;
	Object cleanupWrapper;

	public BoundAsyncEventHandler()
	{
		this(null, null, null, null, null, false, null);
	}

	/**
	 * Create a new BoundAsyncEventHandler and obtain the server thread
	 * it is bound to. The thread is released when the handler is finalized,
	 * or, for a handler created in a scope, when the scope is cleaned up.
	 *
	 * @param scheduling is as in the base class
	 * @param release is as in the base class
	 * @param memory is as in the base class
	 * @param area is as in the base class
	 * @param group is as in the base class
	 * @param nonheap true if the handler is not to get any heap references
	 * @param logic the behavior object associated with the handler (may be <i>null</i>)
	 */
	public BoundAsyncEventHandler(SchedulingParameters scheduling,
			ReleaseParameters release,
			MemoryParameters memory,
			MemoryArea area,
			ProcessingGroupParameters group,
			boolean nonheap,
			Runnable logic)
	{
		super(scheduling, release, memory, area, group, nonheap, logic);

        // getServerThread stores into associatedServerThread. Moving it to boundServer and
        // resetting the field keeps null meaning "no event being processed".
        J9ServerThreadPool.getServerThread(this, true, false);
		boundServer = associatedServerThread;
		associatedServerThread = null;

		/* release the bound thread when the handler goes away */
		if (!fromScope) {
			// Held only by this handler, so it becomes unreachable with it, and its finalizer
			// returns the thread.
			cleanupWrapper = new Object() {
				protected void finalize() throws Throwable {
					releaseThread();
				}				
			};			
		} else {
			/* a scoped handler is cleaned up through the scope's final cleanup list */
			cleanupWrapper = new BAEHCleanupWrapper();
			((ScopedMemory) RealtimeThread.getCurrentMemoryArea()).addToFinalCleanupList((J9ScopeFinalCleanupWrapper) cleanupWrapper);
		}

		if (GlobalTracePoints.BoundAsyncEventHandler12.enabled()) {
			RealtimeTrace.aeLogger
					.trace(GlobalTracePoints.BoundAsyncEventHandler12,
					System.identityHashCode(this));
		}
	}

	/**
	 * <p>Sets the scheduling parameters of the handler. When no event is
	 * being processed, they are also applied to the bound server thread.</p>
	 *
	 * @param scheduling is a reference to the new (or existing) scheduling
	 * parameters.
	 */
	public void setSchedulingParameters(SchedulingParameters scheduling) {
		super.setSchedulingParameters(scheduling);
        synchronized (lock) {	
        	/* if we're not processing an event, then go ahead and update the bound server thread */
        	if (associatedServerThread == null) {
    			if (null != boundServer) {
        			boundServer.thread.setSchedulingParameters(scheduling);    				
    			}
        	}
        }
	}

	boolean isBoundHandler()
	{
		return true;
	}

	/**
	 * waitAtStart is not used. Returns false when the bound thread is already associated.
	 */
	boolean associateServerThread(boolean waitAtStart) {
		boolean result = false;
		
		if (associatedServerThread == null) {
			associatedServerThread = boundServer;			
			result = true;
		}
		
		return result;
	}
	
	void releaseThread() {
		// Same lock as setSchedulingParameters, so a release does not interleave with a parameter
		// update.
		synchronized (lock) {
			if (null != boundServer) {
				boundServer.wakeUp(true);
			}
		}
	}
	
	/* cleanup run for a scoped BoundAsyncEventHandler */
	class BAEHCleanupWrapper extends J9ScopeFinalCleanupWrapper {
		protected void cleanup() {
			releaseThread();
		}
	}

	
}
