/*
 * Checks AsyncEvent and AsyncEventHandler: adding, removing and replacing handlers, the order and
 * threads of releases, pending fire counts, the memory area a release runs in, and binding to
 * happenings. await bounds each wait at 20 s, so a lost release fails the test instead of hanging
 * it. counting builds a handler at a given priority that records its thread and counts down a
 * latch.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncEventTest {

	static void await(CountDownLatch latch) throws InterruptedException {
		assertTrue(latch.await(20, TimeUnit.SECONDS), "handler not released in time");
	}

	/** A handler whose releases count down done and record the serving thread. */
	static AsyncEventHandler counting(int priority, List<Thread> threads, CountDownLatch done) {
		return new AsyncEventHandler(new PriorityParameters(priority), null, null, null, null, () -> {
			threads.add(Thread.currentThread());
			done.countDown();
		});
	}

	@Test
	void handlersAreAddedRemovedAndSet() throws Exception {
		AsyncEvent event = new AsyncEvent();
		List<Thread> aRuns = new CopyOnWriteArrayList<>(), bRuns = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		AsyncEventHandler a = counting(20, aRuns, new CountDownLatch(9));
		AsyncEventHandler b = counting(20, bRuns, done);
		assertThrows(IllegalArgumentException.class, () -> event.addHandler(null));
		event.addHandler(a);
		// Adding a twice and removing it once leaves it unhandled, so a duplicate add does not
		// register a second entry.
		event.addHandler(a);
		event.addHandler(b);
		assertTrue(event.handledBy(a) && event.handledBy(b));
		event.removeHandler(a);
		assertFalse(event.handledBy(a));
		assertTrue(event.handledBy(b));
		event.fire();
		await(done);
		event.setHandler(a);
		assertTrue(event.handledBy(a));
		assertFalse(event.handledBy(b));
		// setHandler(null) leaves the event with no handlers, so after the next fire nothing runs:
		// a never ran, and b ran only for the first fire.
		event.setHandler(null);
		assertFalse(event.handledBy(a));
		event.fire();
		Thread.sleep(200);
		assertEquals(List.of(), aRuns);
		assertEquals(1, bRuns.size());
		assertTrue(event.createReleaseParameters() instanceof AperiodicParameters);
	}

	@Test
	void fireReleasesHandlersOncePerFireOnServerThreadsHighestPriorityFirst() throws Exception {
		List<String> order = new CopyOnWriteArrayList<>();
		List<Thread> threads = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(6);
		AsyncEvent event = new AsyncEvent();
		PriorityParameters lowPriority = new PriorityParameters(15);
		for (String name : new String[] { "low", "mid", "high" }) {
			PriorityParameters p = name.equals("low") ? lowPriority : new PriorityParameters(name.equals("mid") ? 20 : 30);
			event.addHandler(new AsyncEventHandler(p, null, null, null, null, () -> {
				threads.add(Thread.currentThread());
				done.countDown();
			}) {
				// Overriding this method records the order in which fire visits the handlers.
				int getAndIncrementPendingFireCount(long releaseTime) {
					order.add(name);
					return super.getAndIncrementPendingFireCount(releaseTime);
				}
			});
		}
		event.fire();
		// Priority is read at each fire through the shared PriorityParameters object, so raising
		// low to 35 puts it first in the second fire's order.
		lowPriority.setPriority(35);
		event.fire();
		await(done);
		assertEquals(List.of("high", "mid", "low", "low", "high", "mid"), order);
		// The pause gives any extra release time to show up as a seventh thread entry.
		Thread.sleep(100);
		assertEquals(6, threads.size());
		for (Thread t : threads) {
			assertTrue(t instanceof RealtimeThread && t != Thread.currentThread());
		}
	}

	/** Releases: the first sees 3 more fires, consumes one, clears two and adds one of its own. */
	@Test
	void pendingFireCountsDriveTheReleases() throws Exception {
		Semaphore firstRunning = new Semaphore(0), firesDone = new Semaphore(0);
		List<Integer> seen = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(2);
		AsyncEventHandler handler = new AsyncEventHandler() {
			public void handleAsyncEvent() {
				if (done.getCount() == 2) {
					firstRunning.release();
					firesDone.acquireUninterruptibly();
					seen.add(getPendingFireCount());
					// The three fires made while the first release blocks leave the count at 3.
					// Decrement returns 3 and leaves 2, clear returns 2 and leaves 0, and
					// increment returns 0 and leaves 1.
					seen.add(getAndDecrementPendingFireCount());
					seen.add(getAndClearPendingFireCount());
					seen.add(getAndIncrementPendingFireCount());
				} else {
					// That one pending fire gives this second release; the count is 0 here, and
					// decrementing it returns 0 and leaves it at 0.
					seen.add(getAndDecrementPendingFireCount());
					seen.add(getPendingFireCount());
				}
				done.countDown();
			}
		};
		AsyncEvent event = new AsyncEvent();
		event.addHandler(handler);
		event.fire();
		assertTrue(firstRunning.tryAcquire(20, TimeUnit.SECONDS));
		event.fire();
		event.fire();
		event.fire();
		firesDone.release();
		await(done);
		// The pause lets any third release appear in seen before it is checked.
		Thread.sleep(200);
		assertEquals(List.of(3, 3, 2, 0, 0, 0), seen);
	}

	/** A no-heap handler in immortal memory runs on a NoHeapRealtimeThread; a scoped one in its scope. */
	@Test
	void handlersRunInTheAreaTheyWereMadeIn() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(3);
		ImmortalMemory.instance().executeInArea(() -> {
			AsyncEvent event = new AsyncEvent();
			event.addHandler(new AsyncEventHandler(true, () -> {
				seen.add(Thread.currentThread() instanceof NoHeapRealtimeThread ? "no-heap" : "heap");
				done.countDown();
			}));
			event.fire();
		});
		LTMemory scope = new LTMemory(100000);
		RealtimeThread thread = new RealtimeThread(null, null, null, scope, null, () -> {
			AsyncEvent event = new AsyncEvent();
			event.addHandler(new AsyncEventHandler(() -> {
				seen.add(RealtimeThread.getCurrentMemoryArea() == scope ? "scoped" : "elsewhere");
				done.countDown();
			}));
			event.fire();
			event.fire();
			try {
				done.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		thread.start();
		thread.join();
		assertEquals(0, done.getCount());
		// The scoped event is fired twice, so two "scoped" entries are expected; the list is
		// sorted because the three releases finish in no fixed order.
		assertEquals(List.of("no-heap", "scoped", "scoped"), seen.stream().sorted().toList());
	}

	@Test
	void happeningsBindAndUnbind() {
		AsyncEvent event = new AsyncEvent();
		// Binding to the same happening twice is accepted; unbinding it twice is not.
		event.bindTo("51");
		event.bindTo("51");
		event.bindTo("52");
		event.unbindTo("51");
		assertThrows(UnknownHappeningException.class, () -> event.unbindTo("51"));
		event.unbindTo("52");
		assertThrows(UnknownHappeningException.class, () -> event.bindTo("53"));
		assertThrows(UnknownHappeningException.class, () -> event.unbindTo("53"));
		assertThrows(IllegalArgumentException.class, () -> event.bindTo(null));
	}
}
