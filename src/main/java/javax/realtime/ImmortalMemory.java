package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * <p>Memory shared among all threads whose objects live until the application ends.</p>
 *
 * <p>The single ImmortalMemory instance can be obtained by calling the instance
 * method.</p>
 */
public final class ImmortalMemory extends MemoryArea
{
	/**
	 * Created during class initialization; the only instance.
	 */
	static private ImmortalMemory instance = new ImmortalMemory();

	private native long initializeImpl0();

	private ImmortalMemory()
	{
		// Native handle to the immortal memory space, used by MemoryArea.
		memorySpaceRef = initializeImpl0();
	}

	public static ImmortalMemory instance()
	{
		return instance;
	}

	/**
	 *<p>Executes logic with ImmortalMemory as the allocation context.</p>
	 *
	 * @throws IllegalArgumentException if logic is null.
	 */
	public void executeInArea(Runnable logic)
	{
		if (GlobalTracePoints.ImmortalMemory64.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.ImmortalMemory64);
		}

		Thread currentThread = Thread.currentThread();

		// With only HeapMemory on a realtime thread's scope stack, the top is switched to
		// ImmortalMemory for the duration of the logic; every other case is MemoryArea's.
		if (logic != null && currentThread instanceof RealtimeThread) {
			RealtimeThread realtimeThread = (RealtimeThread) currentThread;
			J9ScopeStack stack = realtimeThread.scopeStack;
			HeapMemory heapMemory = HeapMemory.instance();
			if (stack.getDepth() == 1 && realtimeThread.getCurrentArea() == heapMemory) {
				try {
					stack.setTop(this);
					activateImpl();
					logic.run();
				} finally {
					stack.setTop(heapMemory);
					heapMemory.activateImpl();
				}
				if (GlobalTracePoints.ImmortalMemory65.enabled()) {
					RealtimeTrace.scopesLogger.trace(GlobalTracePoints.ImmortalMemory65);
				}
				return;
			}
		}

		super.executeInArea(logic);

		if (GlobalTracePoints.ImmortalMemory65.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.ImmortalMemory65);
		}
	}
}
