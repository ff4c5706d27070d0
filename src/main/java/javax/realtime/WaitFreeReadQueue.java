/*
 * A fixed-capacity ring buffer of objects allocated in a chosen memory area. read never locks or
 * blocks: it returns null when empty. write locks on the queue and blocks on
 * writerNotifierSemaphore until a slot is free. read and clear post that semaphore as slots free
 * up. When notify is set, each write also posts readerNotifierSemaphore, so waitForData can block
 * until an element is present.
 */
package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

public class WaitFreeReadQueue {

	/**
	 * A free slot holds null. A non-null slot at writeIdx means full and a null slot at readIdx
	 * means empty, so no element count is stored.
	 */
	private Object[] queue;

	MemoryArea queueArea;

	/**
	 * writeIdx is the next slot to fill and readIdx the next slot to take; both wrap modulo
	 * queue.length.
	 */
	private volatile int writeIdx, readIdx;

	private boolean isNotify = false;
	
	private J9Semaphore writerNotifierSemaphore;
	/**
	 * Created only when notify is true, so waitForData checks isNotify before touching it.
	 */
	private J9Semaphore readerNotifierSemaphore;

	public WaitFreeReadQueue(int maximum, boolean notify) {
		initQueue(maximum, ImmortalMemory.instance(), notify);
		
		if(GlobalTracePoints.WaitFreeReadQueue2.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue2, maximum, System.identityHashCode(this));
		}
	}

	public WaitFreeReadQueue(int maximum, MemoryArea memory, boolean notify) {
		if (memory == null) {
			throw new IllegalArgumentException("memory is null");
		}

		if(GlobalTracePoints.WaitFreeReadQueue3.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue3, maximum, memory.memorySpaceRef, System.identityHashCode(this));
		}
		
		initQueue(maximum, memory, notify);
	}

	public WaitFreeReadQueue(Runnable writer, Runnable reader, int maximum, MemoryArea memory) {
		this(writer, reader, maximum, memory, false);
	}

	/**
	 * With a null memory the area comes from getJointArea: immortal memory if either runnable is
	 * null, otherwise a merge of their areas. With a given memory the runnables are checked
	 * against it only after the array has been allocated.
	 */
	public WaitFreeReadQueue(Runnable writer, Runnable reader, int maximum, MemoryArea memory, boolean notify) {
		WaitFreeWriteQueue.checkRunnable(reader);
		WaitFreeWriteQueue.checkRunnable(writer);
		
		if (memory == null) {
			initQueue(maximum, WaitFreeWriteQueue.getJointArea(writer, reader, memory), notify);
		} else {
			initQueue(maximum, memory, notify);
			WaitFreeWriteQueue.checkMemoryArea(writer, reader, memory);
		}
		
		if(GlobalTracePoints.WaitFreeReadQueue4.enabled()){
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue4, maximum, memory != null ? memory.memorySpaceRef : 0, System.identityHashCode(this));
		}
	}

	/**
	 * maximum must be at least 1. An IllegalThreadStateException from allocation is rethrown as
	 * InaccessibleAreaException with the original as cause. Both semaphores start with zero
	 * permits.
	 */
	private void initQueue(int maximum, MemoryArea memory, boolean notify) {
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
		writerNotifierSemaphore = new J9Semaphore(0);
		
		if(notify) {
			readerNotifierSemaphore = new J9Semaphore(0);
		}
		isNotify = notify;
	}

	public void clear() {
		if(GlobalTracePoints.WaitFreeReadQueue5.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue5);
		}
		
		for (int i = queue.length - 1; i >= 0; i--) {
			queue[i] = null;
		}

		writeIdx = 0;
		readIdx = 0;

		// Posts one permit per slot, e.g. four for capacity 4, so blocked writers wake and recheck
		// now that every slot is empty.
		for(int i = queue.length - 1; i >= 0; i--) {
			writerNotifierSemaphore.postSemaphore();
		}
		
		if(GlobalTracePoints.WaitFreeReadQueue6.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue6);
		}
	}

	public boolean isEmpty() {
		return queue[readIdx] == null;
	}

	public boolean isFull() {
		return queue[writeIdx] != null;
	}

	public Object read() {
		if(GlobalTracePoints.WaitFreeReadQueue7.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue7);
		}
		
		Object o = null;
		
		// readIdx is read once so the slot nulled and the index advanced are the same one.
		int oldIdx = readIdx;
		
		// if the queue isn't empty

		// read this object
		if(!isEmpty()) {
			o = queue[oldIdx];

			queue[oldIdx] = null;

			// Wraps around, e.g. capacity 3 and oldIdx 2 gives readIdx 0; the following post lets
			// one blocked writer retry.
			readIdx = (oldIdx + 1) % queue.length;
			writerNotifierSemaphore.postSemaphore();

			return o;
		} else if(GlobalTracePoints.WaitFreeReadQueue8.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue8);
		}

		return null;
	}

	public int size() {
		// Equal indices mean either full or empty, and slot occupancy decides which. Otherwise the
		// gap wraps, e.g. capacity 5, writeIdx 1, readIdx 3 gives -2 and a size of 3.
		int diff = writeIdx - readIdx;

		if (diff == 0) {
			if (isFull()) {
				return queue.length;
			} else {// isEmpty()
				return 0;
			}
		} else if (diff < 0) {
			return queue.length + diff;
		} else { // diff > 0
			return diff;
		}
	}
	
	public void waitForData() throws InterruptedException {
		if(GlobalTracePoints.WaitFreeReadQueue9.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue9);
		}
		
		if(!isNotify) {
			throw new UnsupportedOperationException("Notification is not enabled");
		}
		
		// read never takes permits from this semaphore, so permits from earlier writes can remain;
		// the loop rechecks emptiness after each wake.
		while(isEmpty()) {
			readerNotifierSemaphore.waitSemaphore();
		}
		
		if(GlobalTracePoints.WaitFreeReadQueue10.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue10);
		}
	}

	/**
	 * Writes the given object to the queue blocking if the queue is full.
	 */
	public void write(Object object) throws InterruptedException {
		if(GlobalTracePoints.WaitFreeReadQueue11.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue11);
		}
		
		if (object == null) {
			throw new IllegalArgumentException("object is null");
		}

		WaitFreeWriteQueue.checkObjectStorage(queueArea, object);
		
		// The slot is claimed by advancing writeIdx under the monitor before the object is stored.
		// When full, the wait happens after leaving the synchronized block, so the monitor is not
		// held while blocked, and the loop retries after each permit.
		for(;;) {
			synchronized(this) {
				if(!isFull()) {
					int idx = writeIdx;

					writeIdx = (idx + 1) % queue.length;

					queue[idx] = object;

					if(isNotify) {
						readerNotifierSemaphore.postSemaphore();
					}
					break;
				}
			}
			writerNotifierSemaphore.waitSemaphore();
		}
		
		if(GlobalTracePoints.WaitFreeReadQueue12.enabled()) {
			RealtimeTrace.threadsLogger.trace(GlobalTracePoints.WaitFreeReadQueue12);
		}
	}
	
}
