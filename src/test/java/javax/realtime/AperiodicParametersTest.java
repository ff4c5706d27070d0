/*
 * Checks each arrival-time-queue overflow behaviour of AperiodicParameters for an event with two
 * handlers. Holding's first release blocks, so arrivals pile up in its queue, while a counting
 * handler must be released for every fire. A deadline miss handler records when the one miss
 * occurs, and the test compares that time with the moment of the overflowing fire.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AperiodicParametersTest {

	/** Records release start times (ms); the first release holds until gate opens. */
	static class Holding extends AsyncEventHandler {
		final List<Long> starts = new CopyOnWriteArrayList<>();
		final Semaphore running = new Semaphore(0);
		final CountDownLatch gate = new CountDownLatch(1);

		Holding(ReleaseParameters release) {
			super(null, release, null, null, null, null);
		}

		/**
		 * Each release waits on gate for at most 20 s; once gate is open, later releases return at
		 * once.
		 */
		public void handleAsyncEvent() {
			starts.add(System.nanoTime() / 1000000);
			running.release();
			try {
				gate.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		void awaitRunning() throws InterruptedException {
			assertTrue(running.tryAcquire(20, TimeUnit.SECONDS), "not released");
		}
	}

	/** Queue length 2: the arrival while one release runs is queued, the next overflows. */
	@ParameterizedTest
	@ValueSource(strings = { "EXCEPT", "IGNORE", "REPLACE", "SAVE" })
	void overflowBehaviours(String name) throws Exception {
		// Interning lets the == comparisons below match the string literals.
		String behaviour = name.intern();
		AperiodicParameters release = new AperiodicParameters(null, new RelativeTime(400, 0), null, null);
		release.setInitialArrivalTimeQueueLength(2);
		release.setArrivalTimeQueueOverflowBehavior(behaviour);
		List<Long> missed = new CopyOnWriteArrayList<>();
		CountDownLatch missDone = new CountDownLatch(1);
		release.setDeadlineMissHandler(new AsyncEventHandler(() -> {
			missed.add(System.nanoTime() / 1000000);
			missDone.countDown();
		}));
		Holding handler = new Holding(release);
		CountDownLatch other = new CountDownLatch(3);
		AsyncEvent event = new AsyncEvent();
		event.addHandler(handler);
		event.addHandler(new AsyncEventHandler(other::countDown));
		event.fire();
		handler.awaitRunning();
		event.fire();
		Thread.sleep(300);
		long overflowAt = System.nanoTime() / 1000000;
		// With EXCEPT the third fire throws, yet the counting handler's latch of three still has
		// to reach zero.
		if (behaviour == "EXCEPT") {
			assertThrows(ArrivalTimeQueueOverflowException.class, event::fire);
		} else {
			event.fire();
		}
		AsyncEventTest.await(other);
		AsyncEventTest.await(missDone);
		handler.gate.countDown();
		Thread.sleep(300);
		// Only SAVE keeps the overflowing arrival as a third release; the other behaviours end
		// with two.
		assertEquals(behaviour == "SAVE" ? 3 : 2, handler.starts.size());
		assertEquals(1, missed.size());
		// REPLACE must put the recorded miss at least 400 ms (the deadline) after the overflowing
		// fire, while the other behaviours report it earlier.
		if (behaviour == "REPLACE") {
			assertTrue(missed.get(0) >= overflowAt + 400, "deadline not moved by the replacing arrival");
		} else {
			assertTrue(missed.get(0) < overflowAt + 400, "deadline moved");
		}
		assertThrows(IllegalArgumentException.class, () -> release.setArrivalTimeQueueOverflowBehavior("DROP"));
		assertThrows(IllegalArgumentException.class, () -> release.setInitialArrivalTimeQueueLength(-1));
	}
}
