/*
 * A fixed-capacity ring buffer whose write and force take no lock and never block. write returns
 * false when full, while force overwrites the newest element. read locks on the queue and blocks
 * on readNotifySemaphore until an element is present. doWrite posts that semaphore once per stored
 * element. Static helpers, also called by WaitFreeReadQueue, choose the memory area and check that
 * stored objects and the writer and reader runnables may use it.
 */
package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

public class WaitFreeWriteQueue {

	private Object[] queue;

	MemoryArea queueArea;

	private volatile int writeIdx, readIdx;

	/**
	 * Receives one permit per element stored through doWrite; a force that overwrites and clear
	 * add none.
	 */
	private J9Semaphore readNotifySemaphore;

	public WaitFreeWriteQueue(int maximum) {
		initQueue(maximum, ImmortalMemory.instance());
	}

	public WaitFreeWriteQueue(int maximum, MemoryArea memory) {
		if (memory == null) {
			throw new IllegalArgumentException("memory is null");
		}

		initQueue(maximum, memory);
	}

	public WaitFreeWriteQueue(Runnable writer, Runnable reader, int maximum, MemoryArea memory) {
		checkRunnable(reader);
		checkRunnable(writer);
		
		if (memory == null) {
			initQueue(maximum, getJointArea(writer, reader, memory));
		} else {
			initQueue(maximum, memory);
			checkMemoryArea(writer, reader, memory);
		}
		
		if(GlobalTracePoints.WaitFreeWriteQueue45.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue45, maximum, memory != null ? memory.memorySpaceRef : 0, System.identityHashCode(this));
		}
	}

	private void initQueue(int maximum, MemoryArea memory) {
		if (maximum <= 0) {
			throw new IllegalArgumentException("maximum is not greater than zero");
		}

		try {
			queue = (Object[]) memory.newArray(Object.class, maximum);
		} catch (IllegalThreadStateException e) {
			InaccessibleAreaException e2 = new InaccessibleAreaException(memory.toString());
			e2.initCause(e);
			throw e2;
		}
		queueArea = memory;
		readNotifySemaphore = new J9Semaphore(0);
	}

	/**
	 * Only a ScopedMemory first argument delegates to its merge; any other first argument yields
	 * immortal memory whatever m2 is.
	 */
	static private MemoryArea merge(MemoryArea m1, MemoryArea m2) {
		if (m1 instanceof ScopedMemory) {
			return ((ScopedMemory) m1).merge(m2);
		} else {
			// any other area falls back to immortal memory
			return ImmortalMemory.instance();
		}
	}

	static MemoryArea getJointArea(Runnable writer, Runnable reader, MemoryArea queueArea) {
		if ((writer == null) || (reader == null)) {
			return ImmortalMemory.instance();
		} else {
			return merge(MemoryArea.getMemoryArea(writer), MemoryArea.getMemoryArea(reader));
		}
	}

	/**
	 * null passes; anything else must be a Thread or an AsyncEventHandler.
	 */
	static void checkRunnable(Runnable arg) {
		if (arg != null && !(arg instanceof Thread) && !(arg instanceof AsyncEventHandler))
			throw new IllegalArgumentException("invalid arg type: " + arg);
	}

	/**
	 * Unlike the read-side queue, clear neither posts nor drains the semaphore, so permits from
	 * earlier writes survive it.
	 */
	public void clear() {
		for (int i = queue.length - 1; i >= 0; i--) {
			queue[i] = null;
		}

		writeIdx = 0;
		readIdx = 0;
	}

	public boolean isEmpty() {
		return queue[readIdx] == null;
	}

	public boolean isFull() {
		return queue[writeIdx] != null;
	}

	public Object read() throws InterruptedException{
		if(GlobalTracePoints.WaitFreeWriteQueue46.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue46, System.identityHashCode(this));
		}
		
		Object o;
		// Permits can outnumber elements, for example after clear, so each wake only leads to a
		// recheck under the monitor. The wait happens outside the synchronized block.
		for(;;) {
			synchronized(this) {
				// if the queue isn't empty
				if(!isEmpty()) {
					int oldIdx = readIdx;
					
					// read this object
					o = queue[oldIdx];
		
					queue[oldIdx] = null;
		
					readIdx = (oldIdx + 1) % queue.length;
					break;
				}
			}
			readNotifySemaphore.waitSemaphore();
		}
		
		if(GlobalTracePoints.WaitFreeWriteQueue47.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue47, System.identityHashCode(o), System.identityHashCode(this));
		}
		
		return o;
	}

	public int size() {
		// Equal indices are resolved by whether the slot at readIdx is empty, e.g. capacity 4 with
		// both indices at 2 gives 0 or 4.
		int diff = writeIdx - readIdx;

		if (diff == 0) {
			if (isEmpty()) {
				return 0;
			} else {// isFull()
				return queue.length;
			}
		} else if (diff < 0) {
			return queue.length + diff;
		} else { // diff > 0
			return diff;
		}
	}

	/**
	 * Returns false when the object went into a free slot and true when it replaced an existing
	 * element.
	 */
	public boolean force(Object object) {
		if(GlobalTracePoints.WaitFreeWriteQueue48.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue48, System.identityHashCode(object), System.identityHashCode(this));
		}
		
		if (object == null) {
			throw new IllegalArgumentException("object is null");
		}

		checkObjectStorage(queueArea, object);
		
		// writeIdx is read once; the free-slot test and doWrite both use this copy.
		int idx = writeIdx;
		
		if (queue[idx] == null) {
			doWrite(object, idx);
			if(GlobalTracePoints.WaitFreeWriteQueue50.enabled()) {
				RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue50);
			}
			return false;
		}

		// queue is full: overwrite the most recently written element
		if (--idx < 0) {
			idx = queue.length - 1;
		}

		queue[idx] = object;

		if(GlobalTracePoints.WaitFreeWriteQueue49.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue49);
		}
		
		return true;
	}

	private void doWrite(Object object, int idx) {
		// Callers pass the index they tested, and writeIdx moves before the store and the post.
		writeIdx = (idx + 1) % queue.length;

		queue[idx] = object;

		readNotifySemaphore.postSemaphore();
	}
	
	public boolean write(Object object) {
			if (object == null) {
			throw new IllegalArgumentException("object is null");
		}
		
		if(GlobalTracePoints.WaitFreeWriteQueue51.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue51, System.identityHashCode(object), System.identityHashCode(this));
		}
		
		checkObjectStorage(queueArea, object);
		
		// A full queue leaves everything unchanged and reports false rather than waiting.
		if(isFull()) {
			if(GlobalTracePoints.WaitFreeWriteQueue52.enabled()){
				RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue52);
			}
			return false;
		}

		doWrite(object, writeIdx);
		
		if(GlobalTracePoints.WaitFreeWriteQueue53.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeWriteQueue53);
		}
		
		return true;
	}

	/**
	 * A heap queue rejects a current thread that is a NoHeapRealtimeThread. An object in scoped
	 * memory needs a scoped queue area that canReference its area; otherwise MemoryScopeException
	 * is thrown.
	 */
	static void checkObjectStorage(MemoryArea queueArea, Object object) {
		// a no-heap thread cannot store into a heap queue
		if (queueArea == HeapMemory.instance()) {
			checkHeapAccess(Thread.currentThread());
		}

		// a scoped object may only go into a scoped queue area
		// that can reference it
		MemoryArea objectArea = MemoryArea.getMemoryArea(object);

		if ((objectArea instanceof ScopedMemory) && (!(queueArea instanceof ScopedMemory) || !(queueArea).canReference(objectArea))) {
			throw new MemoryScopeException("cannot insert object in memory area " + queueArea);
		}
	}

	/**
	 * Other areas, such as immortal memory, are not checked here.
	 */
	static void checkMemoryArea(Runnable writer, Runnable reader, MemoryArea queueArea) {
		// cannot use heap with non-heap enabled type
		if (queueArea == HeapMemory.instance()) {
			checkHeapAccess(reader);
			checkHeapAccess(writer);
			// scoped memory needs realtime schedulables
		} else if (queueArea instanceof ScopedMemory) {
			checkScopeAccess(reader);
			checkScopeAccess(writer);
		}
	}

	private static void checkScopeAccess(Runnable runnable) {
		// A null runnable passes; otherwise it must be a RealtimeThread or an AsyncEventHandler.
		if ((runnable != null && !(runnable instanceof RealtimeThread)) && !(runnable instanceof AsyncEventHandler))
			throw new MemoryScopeException("only realtime schedulables can used scoped memory");
	}

	private static void checkHeapAccess(Runnable runnable) {
		if (runnable instanceof NoHeapRealtimeThread) {
			throw new MemoryScopeException("cannot use heap memory with NoHeapRealtimeThread");
		}
	}
}
