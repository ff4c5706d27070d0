/*
 * Checks WaitFreeReadQueue: a blocking writer against a reader that never blocks, the memory area
 * that holds the backing array for each constructor form, the scope rules on writes, and the
 * rejection of invalid arguments. awaitWaiting and start are reused by the dequeue and write-queue
 * tests.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class WaitFreeReadQueueTest {

	/** Waits (up to 10 s) until t is in Object.wait, that is, blocked in a queue. */
	static void awaitWaiting(Thread t) throws InterruptedException {
		// The 10 s deadline fails the test if t never reaches WAITING.
		for (long end = System.nanoTime() + 10_000_000_000L; t.getState() != Thread.State.WAITING;) {
			assertTrue(System.nanoTime() < end, "thread never blocked");
			Thread.sleep(10);
		}
	}

	/**
	 * Daemon, so a writer left blocked does not keep the JVM alive.
	 */
	static Thread start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void writerBlocksWhileFullAndReaderNeverBlocks() throws Exception {
		// Capacity 2, with notify on, so waitForData can be used.
		WaitFreeReadQueue q = new WaitFreeReadQueue(2, true);
		assertNull(q.read());
		assertTrue(q.isEmpty());
		Thread writer = start(() -> {
			try {
				for (int i = 1; i <= 4; i++) {
					q.write(i);
				}
			} catch (InterruptedException e) {
			}
		});
		q.waitForData();
		// The writer has put 1 and 2 and is blocked on 3.
		awaitWaiting(writer);
		assertTrue(q.isFull());
		assertEquals(2, q.size());
		// Reading 1 frees a slot, and the writer fills it with 3. The poll below waits for the
		// queue to be full again.
		assertEquals(1, q.read());
		for (long end = System.nanoTime() + 10_000_000_000L; !q.isFull();) {
			assertTrue(System.nanoTime() < end, "writer never woke");
			Thread.sleep(10);
		}
		// The writer is now blocked on 4. clear empties the queue, so 4 goes in and the writer
		// ends.
		awaitWaiting(writer);
		q.clear();
		writer.join(10_000);
		assertFalse(writer.isAlive());
		assertEquals(1, q.size());
		assertEquals(4, q.read());
		assertNull(q.read());
	}

	@Test
	void writerReaderAndAreaFormsPlaceTheArrayAndCheckTheThreads() throws Exception {
		// The private queue field is read by reflection to find the memory area of the backing
		// array.
		Field array = WaitFreeReadQueue.class.getDeclaredField("queue");
		array.setAccessible(true);
		Thread w = new Thread(() -> {}), r = new Thread(() -> {});
		// The five-argument form with true places the array in immortal memory.
		WaitFreeReadQueue joint = new WaitFreeReadQueue(w, r, 1, null, true);
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(array.get(joint)));
		WaitFreeReadQueue heap = new WaitFreeReadQueue(w, r, 1, HeapMemory.instance());
		assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(array.get(heap)));
		LTMemory lt = new LTMemory(4096, 4096);
		List<Object> got = new CopyOnWriteArrayList<>();
		RealtimeThread rt = new RealtimeThread() {
			public void run() {
				lt.enter(() -> {
					try {
						// Built inside lt with lt as its area, with this thread as writer and no
						// reader.
						WaitFreeReadQueue scoped = new WaitFreeReadQueue(this, null, 3, lt);
						got.add(MemoryArea.getMemoryArea(array.get(scoped)) == lt);
						scoped.write(new Object());
						got.add(scoped.size());
						// joint lives in immortal memory, so writing an object allocated in the
						// scope is refused, and the exception class is recorded.
						joint.write(new Object());
					} catch (Exception e) {
						got.add(e.getClass());
					}
				});
			}
		};
		rt.start();
		rt.join(10_000);
		// a scoped object cannot go into a queue in immortal memory
		assertEquals(List.of(true, 1, MemoryScopeException.class), got);
		// A queue whose area is lt cannot be built from outside that scope.
		assertThrows(MemoryScopeException.class, () -> new WaitFreeReadQueue(w, r, 1, lt));
	}

	@Test
	void badArgumentsAndWaitingWithoutNotify() {
		// Capacity 0 is rejected, and so is a null element.
		assertThrows(IllegalArgumentException.class, () -> new WaitFreeReadQueue(0, false));
		WaitFreeReadQueue q = new WaitFreeReadQueue(1, false);
		assertThrows(IllegalArgumentException.class, () -> q.write(null));
		// waitForData is unsupported on a queue made without notify.
		assertThrows(UnsupportedOperationException.class, q::waitForData);
	}
}
