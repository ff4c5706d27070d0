package javax.realtime;

import com.ibm.realtime.MemoryHelper;

/**
 * The MemoryHelper behind com.ibm.realtime.Util's enter and exit calls. Each enter makes an area
 * the allocation context the way executeInArea does, and returns the area that was current; the
 * matching exitLastMemoryArea takes that point back.
 */
class J9ScopeStackHelper implements MemoryHelper {

	public long enterObjectsMemoryArea(Object obj) {
		return enter(MemoryArea.getMemoryArea(obj));
	}

	public long enterSafeMemoryArea() {
		return enter(ImmortalMemory.instance());
	}

	public long enterHeapMemoryArea() {
		return enter(HeapMemory.instance());
	}

	/**
	 * A realtime thread's stack gets a new part for the area: heap and immortal memory stand alone
	 * in it, and a scope takes the stack up to itself, as in executeInArea. Plain threads only
	 * switch the allocation context.
	 *
	 * @throws InaccessibleAreaException if the area is a scope not on the thread's stack.
	 */
	private static long enter(MemoryArea area) {
		long point = MemoryArea.getCurrentAreaRef();
		Thread current = Thread.currentThread();
		if (current instanceof RealtimeThread) {
			RealtimeThread realtimeThread = (RealtimeThread) current;
			realtimeThread.checkNHRTUse(area);
			if (area instanceof ScopedMemory) {
				if (!realtimeThread.scopeStack.pushNewTruncatedStack((ScopedMemory) area)) {
					throw new InaccessibleAreaException();
				}
			} else {
				realtimeThread.scopeStack.pushNewStack(area);
			}
		}
		MemoryArea.activate(area.memorySpaceRef);
		return point;
	}

	public void exitLastMemoryArea(long point) {
		Thread current = Thread.currentThread();
		if (current instanceof RealtimeThread) {
			((RealtimeThread) current).scopeStack.popStack();
		}
		MemoryArea.activate(point);
	}
}
