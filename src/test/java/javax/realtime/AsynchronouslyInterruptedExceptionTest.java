/*
 * Checks AsynchronouslyInterruptedException delivery in realtime threads: firing it ends a
 * computation or a sleep, an outer AIE takes over from an inner one, delivery waits for
 * synchronized blocks and static initializers, and a fire made while disabled stays pending until
 * enable. Logic records what its run and interruptAction saw. doInterruptibleFiredOnStart fires
 * the AIE from a second thread once the logic has set started. inRealtimeThread runs each body on
 * a RealtimeThread and rethrows its failure, so assertions made there fail the test.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsynchronouslyInterruptedExceptionTest {

	interface Body {
		/**
		 * Lets test bodies throw checked exceptions and assertion errors, which start stores for
		 * the caller.
		 */
		void run() throws Throwable;
	}

	/** Starts a RealtimeThread that runs body; failure receives what it threw. */
	static RealtimeThread start(Body body, Throwable[] failure) {
		RealtimeThread t = new RealtimeThread() {
			@Override
			public void run() {
				try {
					body.run();
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		};
		t.start();
		return t;
	}

	/** Runs body in a RealtimeThread and rethrows what it threw. */
	static void inRealtimeThread(Body body) throws Throwable {
		Throwable[] failure = new Throwable[1];
		finish(start(body, failure), failure);
	}

	static void finish(RealtimeThread t, Throwable[] failure) throws Throwable {
		// The 30 s join bounds the test; rethrowing the stored failure makes an assertion that
		// failed in the realtime thread fail the test.
		t.join(30000);
		assertFalse(t.isAlive(), "realtime thread still running");
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Sleeps millis in RealtimeThread.sleep, or computes (millis < 0); seen records what happened. */
	static class Logic implements Interruptible {
		final List<Object> seen = new ArrayList<>();
		final long millis;
		volatile boolean started;

		Logic(long millis) {
			this.millis = millis;
		}

		@Override
		public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
			// The first entry is whether the AIE was enabled on entry; an "end" entry or an
			// InterruptedException follows only if the AIE did not cut the logic.
			seen.add(e.isEnabled());
			started = true;
			try {
				if (millis < 0) {
					spin(20000);
				} else {
					RealtimeThread.sleep(new RelativeTime(millis, 0));
				}
				seen.add("end");
			} catch (InterruptedException ie) {
				seen.add(ie);
			}
		}

		@Override
		public void interruptAction(AsynchronouslyInterruptedException e) {
			seen.add(e);
		}

		void awaitStart() {
			long end = System.nanoTime() + 20_000_000_000L;
			// Waits at most 20 s, so a logic that never starts cannot hang the firing thread.
			while (!started && System.nanoTime() < end) {
				Thread.onSpinWait();
			}
		}
	}

	/**
	 * Runs logic under aie while another thread fires aie once started has started; whether that
	 * fire took.
	 */
	static boolean doInterruptibleFiredOnStart(AsynchronouslyInterruptedException aie, Logic logic, Logic started)
			throws InterruptedException {
		boolean[] fired = new boolean[1];
		Thread firer = new Thread(() -> {
			// Firing only after started is set makes the fire land inside the running logic rather
			// than before doInterruptible begins.
			started.awaitStart();
			fired[0] = aie.fire();
		});
		firer.start();
		assertTrue(aie.doInterruptible(logic));
		// The join also makes fired[0], written by the firing thread, visible here.
		firer.join();
		return fired[0];
	}

	/** Computes for millis; interruptible, as it declares the AIE. */
	static void spin(long millis) throws AsynchronouslyInterruptedException {
		// Declaring the AIE in throws makes this loop a place where a fired AIE can be delivered.
		long end = System.nanoTime() + millis * 1_000_000L;
		while (System.nanoTime() < end) {
			Thread.onSpinWait();
		}
	}

	@Test
	void fireEndsAComputationAndASleep() throws Throwable {
		inRealtimeThread(() -> {
			for (long millis : new long[] { -1, 20000 }) {
				AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
				Logic logic = new Logic(millis);
				assertTrue(doInterruptibleFiredOnStart(aie, logic, logic));
				assertEquals(List.of(true, aie), logic.seen);
				// After doInterruptible has returned there is nothing left to interrupt, so a
				// second fire returns false.
				assertFalse(aie.fire());
			}
		});
	}

	@Test
	void anOuterAieReplacesAPendingInnerOne() throws Throwable {
		AsynchronouslyInterruptedException outer = new AsynchronouslyInterruptedException();
		AsynchronouslyInterruptedException inner = new AsynchronouslyInterruptedException();
		Logic innerLogic = new Logic(-1) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				inner.disable();
				assertFalse(inner.fire());
				assertTrue(outer.fire());
				super.run(e);
			}
		};
		Logic outerLogic = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				// outer is already running its doInterruptible, so a nested call on it returns
				// false without running the logic.
				assertFalse(outer.doInterruptible(this));
				assertTrue(inner.doInterruptible(innerLogic));
				AsynchronouslyInterruptedException.propagate();
				seen.add("not propagated");
			}
		};
		inRealtimeThread(() -> assertTrue(outer.doInterruptible(outerLogic)));
		// innerLogic records false because inner was disabled before super.run read it, then outer
		// through interruptAction. propagate rethrows outer in outerLogic, so "not propagated" is
		// never added.
		assertEquals(List.of(false, outer), innerLogic.seen);
		assertEquals(List.of(outer), outerLogic.seen);
	}

	@Test
	void anOuterAieThatCutAnInnerDoInterruptibleIsThrownAgainInTheOuterLogic() throws Throwable {
		AsynchronouslyInterruptedException outer = new AsynchronouslyInterruptedException();
		Logic innerLogic = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				started = true;
				spin(20000);
			}
		};
		Logic outerLogic = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				new AsynchronouslyInterruptedException().doInterruptible(innerLogic);
				spin(20000);
			}
		};
		inRealtimeThread(() -> {
			assertTrue(doInterruptibleFiredOnStart(outer, outerLogic, innerLogic));
			// The outer AIE is delivered twice, first to the inner logic and then to the outer
			// one, and leaves no thread interrupt flag set.
			assertFalse(Thread.currentThread().isInterrupted());
		});
		assertEquals(List.of(outer), innerLogic.seen);
		assertEquals(List.of(outer), outerLogic.seen);
	}

	/**
	 * A logic sets this before it first touches SlowInit, so the static initializer can mark that
	 * logic started.
	 */
	static volatile Logic initializing;

	static class SlowInit {
		static final String VALUE;

		static {
			initializing.started = true;
			long end = System.nanoTime() + 300_000_000L;
			while (System.nanoTime() < end) {
				Thread.onSpinWait();
			}
			VALUE = "initialized";
		}
	}

	@Test
	void anAieWaitsForSynchronizedCodeAndStaticInitializersToEnd() throws Throwable {
		Logic inBlock = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				synchronized (this) {
					started = true;
					spin(300);
					seen.add("block done");
				}
				spin(20000);
			}
		};
		Logic inInitializer = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				initializing = this;
				seen.add(SlowInit.VALUE);
				spin(20000);
			}
		};
		inRealtimeThread(() -> {
			for (Logic logic : List.of(inBlock, inInitializer)) {
				AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
				doInterruptibleFiredOnStart(aie, logic, logic);
				// The entry made at the end of the block or initializer comes before the AIE, so
				// delivery waited for that code to finish.
				assertEquals(List.of(logic == inBlock ? "block done" : "initialized", aie), logic.seen);
			}
		});
		assertEquals("initialized", SlowInit.VALUE);
	}

	@Test
	void doInterruptibleNeedsLogicAndARealtimeThread() throws Throwable {
		AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
		// Outside a realtime thread, both doInterruptible and getGeneric throw
		// IllegalThreadStateException.
		assertThrows(IllegalThreadStateException.class, () -> aie.doInterruptible(new Logic(0)));
		assertThrows(IllegalThreadStateException.class, AsynchronouslyInterruptedException::getGeneric);
		inRealtimeThread(() -> {
			assertThrows(IllegalArgumentException.class, () -> aie.doInterruptible(null));
			assertTrue(aie.doInterruptible(new Logic(0)));
		});
	}

	@Test
	void aFireWhileDisabledStaysPendingUntilEnable() throws Throwable {
		AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
		Logic logic = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				assertTrue(e.disable());
				assertFalse(e.disable());
				assertFalse(e.isEnabled());
				assertFalse(e.fire());
				// The fire while disabled returns false but is kept pending, as happened(false)
				// shows; after enable the spin is cut, which gives seen its aie entry.
				assertTrue(e.happened(false));
				assertFalse(e.clear());
				assertFalse(e.fire());
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					fail(ie);
				}
				seen.add("enable");
				assertTrue(e.enable());
				spin(20000);
			}
		};
		Logic other = new Logic(0) {
			@Override
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				assertFalse(e.happened(true));
				AsynchronouslyInterruptedException.propagate();
				e.disable();
				e.fire();
				// This call ends the logic: other records only aie through interruptAction and
				// never adds "not thrown".
				new AsynchronouslyInterruptedException().happened(true);
				seen.add("not thrown");
			}
		};
		inRealtimeThread(() -> {
			// enable on a fresh AIE returns false, as disable does when the AIE is already
			// disabled.
			assertFalse(aie.enable());
			assertTrue(aie.doInterruptible(logic));
			assertTrue(aie.doInterruptible(other));
		});
		assertEquals(List.of("enable", aie), logic.seen);
		assertEquals(List.of(aie), other.seen);
	}
}
