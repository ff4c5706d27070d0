package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * <p>Provides access to the Java heap from a Realtime thread.</p>
 *
 * <p>The single HeapMemory instance can be obtained by calling the instance
 * method.</p>
 */ 

public final class HeapMemory extends MemoryArea
{
	/**
	 * Created during class initialization; the only instance.
	 */
	static private HeapMemory instance = new HeapMemory();

	private native long initializeImpl0();

	private HeapMemory()
	{
		// Native handle to the heap memory space, used by MemoryArea.
		memorySpaceRef = initializeImpl0();
	}

	public static HeapMemory instance()
	{
		return instance;
	}
	
	/**
	 * The name returned by toString, taken from MemoryArea.toString at construction.
	 */
	private final String name = super.toString();	
	public String toString() {
		return name;
	}
	
	/**
	*<p>Executes logic with HeapMemory as the allocation context.</p>
	*
	* @throws IllegalArgumentException if logic is null.
	*/
	
	public void executeInArea(Runnable logic)
	{
        if (GlobalTracePoints.HeapMemory0.enabled()) {
            RealtimeTrace.scopesLogger.trace(GlobalTracePoints.HeapMemory0);
        }

		if(logic == null){
			throw new IllegalArgumentException("Null logic");
		}
		
		Thread currentThread = Thread.currentThread();
		
		// Plain threads have no scope stack; the logic runs through activateNewArea from the
		// current area.
		if (!(currentThread instanceof RealtimeThread)) {
			activateNewArea(MemoryArea.getCurrentMemoryArea(), logic);
			return;
		}
		
		RealtimeThread realtimeThread = (RealtimeThread) currentThread;
		// Checked before any area switch.
		realtimeThread.checkNHRTHeapUse();
		
		MemoryArea old = realtimeThread.getCurrentArea();
		J9ScopeStack stack = realtimeThread.scopeStack;
		
		/*  With only one area on the scope stack: if it is already HeapMemory, just run the logic;
		 *  if it is ImmortalMemory, switch the top to HeapMemory for the duration of the logic.
		 */
		if (stack.getDepth() == 1) {
			if (old == this) {
				logic.run();
				return;
			}
			
			ImmortalMemory immortalMemory = ImmortalMemory.instance();
			if (old == immortalMemory) {
				// The finally restores both the stack top and the ImmortalMemory activation, even
				// when logic throws.
				try {
					stack.setTop(this);
					activateImpl();
					logic.run();
				} finally {
					stack.setTop(immortalMemory);
					immortalMemory.activateImpl();
				}
				
				return;
			}
		}
		
		// Covers a stack deeper than one and a single area that is neither heap nor immortal.
		executeInNonScope(old, logic, realtimeThread);
        // Only this path records the exit trace point; the early returns above skip it.
        if (GlobalTracePoints.HeapMemory1.enabled()) {
            RealtimeTrace.scopesLogger.trace(GlobalTracePoints.HeapMemory1);
        }
		
		return;
	}
}
