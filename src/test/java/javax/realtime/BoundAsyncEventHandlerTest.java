/*
 * Checks that a BoundAsyncEventHandler runs every release on one dedicated RealtimeThread of its
 * own, and that a release whose logic throws does not change the memory area the next release
 * starts in. Each test fires an AsyncEvent and then waits until the handler logic has recorded
 * what it saw.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class BoundAsyncEventHandlerTest {

	@Test
	void everyReleaseRunsOnTheHandlersOwnThread() throws Exception {
		List<Thread> aThreads = new CopyOnWriteArrayList<>(), bThreads = new CopyOnWriteArrayList<>();
		// Two handlers on one event, fired three times, give the six count-downs this latch waits
		// for.
		CountDownLatch done = new CountDownLatch(6);
		AsyncEvent event = new AsyncEvent();
		event.addHandler(new BoundAsyncEventHandler(null, null, null, null, null, false, () -> {
			aThreads.add(Thread.currentThread());
			done.countDown();
		}));
		BoundAsyncEventHandler b = new BoundAsyncEventHandler(null, null, null, null, null, false, () -> {
			bThreads.add(Thread.currentThread());
			done.countDown();
		});
		event.addHandler(b);
		for (int i = 0; i < 3; i++) {
			event.fire();
			Thread.sleep(50);
		}
		AsyncEventTest.await(done);
		assertEquals(3, aThreads.size());
		assertEquals(3, bThreads.size());
		// All three releases of each handler must have run on a single thread, and the two
		// handlers must not share it.
		assertEquals(1, aThreads.stream().distinct().count());
		assertEquals(1, bThreads.stream().distinct().count());
		assertNotSame(aThreads.get(0), bThreads.get(0));
		assertTrue(aThreads.get(0) instanceof RealtimeThread && aThreads.get(0).isAlive());
		// The thread that ran b's logic is the one held by its bound server.
		assertSame(b.boundServer.thread, bThreads.get(0));
	}

	@Test
	void aReleaseThatThrowsLeavesTheNextInTheHandlersArea() throws Exception {
		List<MemoryArea> areas = new CopyOnWriteArrayList<>();
		AsyncEvent event = new AsyncEvent();
		event.addHandler(new BoundAsyncEventHandler(null, null, null, ImmortalMemory.instance(), null, false, () -> {
			areas.add(RealtimeThread.getCurrentMemoryArea());
			if (areas.size() == 1) {
				throw new IllegalStateException("first release fails");
			}
		}));
		for (int i = 0; i < 2; i++) {
			event.fire();
			// Polls until release i has recorded its area, so the second fire comes only after the
			// first release has thrown.
			while (areas.size() == i) {
				Thread.sleep(1);
			}
		}
		// Both releases started in immortal memory, the area given to the constructor, so the
		// first release's exception did not leave the thread in another area.
		assertEquals(List.of(ImmortalMemory.instance(), ImmortalMemory.instance()), areas);
	}
}
