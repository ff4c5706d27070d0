/*
 * Runs logic inside LTMemory and VTMemory scopes on realtime threads and checks what the scopes
 * report while the logic runs and after the last thread leaves. Each test makes fresh scopes,
 * enters them through inRealtimeThread, and then asserts on the scope once enter has returned,
 * when it must be empty again. The tests also cover failed allocations, finalizers, nested scopes,
 * server threads, portals, executeInArea and the thread's memory area stack. The static fields
 * kept and finalized are shared by all the tests in the class.
 */
package javax.realtime;

import static javax.realtime.MemoryAreaTest.areaOfNew;
import static javax.realtime.MemoryAreaTest.current;
import static javax.realtime.MemoryAreaTest.inRealtimeThread;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ScopedMemoryTest {

	@Test
	void ltAndVtMemoryCountWhatTheirLogicAllocates() {
		// The slots are: [0] bytes consumed on entry, [1] growth from one allocation, [2] the
		// matching drop in remaining bytes. An array is used so the lambda can write results that
		// the loop reads afterwards.
		long[] seen = new long[3];
		Runnable logic = () -> {
			MemoryArea area = current();
			seen[0] = area.memoryConsumed();
			seen[2] = area.memoryRemaining();
			// One hundred longs hold at least 800 bytes of data, which is the lower bound checked
			// after each run.
			Object o = new long[100];
			seen[1] = area.memoryConsumed() - seen[0];
			seen[2] -= area.memoryRemaining();
		};
		SizeEstimator estimate = new SizeEstimator();
		// An array of 1000 longs needs at least 8000 bytes, which is why every scope's size is
		// expected to be at least 8000.
		estimate.reserveArray(1000, long.class);
		// The four scopes cover each way of sizing a scope: an initial and a maximum size, a
		// single size, one estimator, and an estimator for both bounds.
		ScopedMemory[] scopes = { new LTMemory(4096, 8192, logic), new VTMemory(8192, logic),
				new LTMemory(estimate, logic), new VTMemory(estimate, estimate, logic) };
		assertTrue(scopes[0].toString().startsWith("(LTMemory) Scoped memory # "));
		assertTrue(scopes[1].toString().startsWith("(VTMemory) Scoped memory # "));
		assertEquals(8192, scopes[0].getMaximumSize());
		assertEquals(estimate.getEstimate(), scopes[3].getMaximumSize());
		for (ScopedMemory scope : scopes) {
			assertTrue(scope.size() >= 8000, scope + " " + scope.size());
			// Clearing the slot keeps a scope whose logic never ran from passing on the previous
			// scope's result.
			seen[1] = 0;
			inRealtimeThread(scope::enter);
			// The growth in consumed bytes must equal the drop in remaining bytes exactly.
			assertTrue(seen[1] >= 800 && seen[2] == seen[1], scope + " " + seen[1] + " " + seen[2]);
			// Once enter returns, the scope has been emptied, and its remaining bytes are back to
			// its full size.
			assertEquals(0, scope.memoryConsumed());
			assertEquals(scope.size(), scope.memoryRemaining());
		}
		// An initial size larger than the maximum, a negative size and a null estimator are each
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> new LTMemory(8192, 4096));
		assertThrows(IllegalArgumentException.class, () -> new VTMemory(-1));
		assertThrows(IllegalArgumentException.class, () -> new LTMemory(null));
	}

	/**
	 * Allocations are written here so that their results are not discarded.
	 */
	static Object kept;
	/**
	 * Counts finalizer runs. It is static so that finalize can reach it.
	 */
	static int finalized;

	/**
	 * The first finalize call allocates one more Finalizable, so a scope that finalizes everything
	 * it holds before reset ends with a count of 2.
	 */
	static class Finalizable {
		@Override
		protected void finalize() {
			// The first finalizer allocates another finalizable object in the scope.
			if (++finalized == 1) {
				new Finalizable();
			}
		}
	}

	@Test
	void anAllocationThatDoesNotFitThrowsOutOfMemoryError() throws InterruptedException {
		// 4096 bytes, far less than the 16384-byte array that is tried first.
		LTMemory scope = new LTMemory(4096);
		long[] remaining = new long[1];
		inRealtimeThread(() -> scope.enter(() -> {
			assertThrows(OutOfMemoryError.class, () -> kept = new byte[16384]);
			// A thousand small objects are expected to exceed 4096 bytes, so the loop stops at the
			// first object that does not fit.
			assertThrows(OutOfMemoryError.class, () -> {
				for (int i = 0; i < 1000; i++) {
					kept = new Object();
				}
			});
			// Read while still inside, because leaving the scope resets it.
			remaining[0] = scope.memoryRemaining();
		}));
		// Full, and the refused objects are not counted.
		assertTrue(remaining[0] >= 0 && remaining[0] < 16, "remaining " + remaining[0]);
		assertEquals(0, scope.memoryConsumed());

		// Wherever the making of a nested scope runs out of room, other threads can still enter.
		for (int spare = 0; spare <= 1024; spare += 8) {
			LTMemory full = new LTMemory(16384);
			int s = spare;
			inRealtimeThread(() -> full.enter(() -> {
				// The array is sized from the current remaining bytes minus s and 16, so each pass
				// leaves a different small amount of room.
				kept = new byte[(int) (full.memoryRemaining() - s - 16)];
				try {
					// The OutOfMemoryError is ignored. The check is only whether the scope can
					// still be entered afterwards.
					kept = new LTMemory(1024);
				} catch (OutOfMemoryError e) {
				}
			}));
			// A second realtime thread enters the same scope with empty logic. It can only end if
			// the failed construction left the scope enterable.
			RealtimeThread other = new RealtimeThread(null, null, null, null, null, () -> full.enter(() -> {
			}));
			// Daemon, so that a thread stuck in enter does not keep the JVM alive.
			other.setDaemon(true);
			other.start();
			// The join is limited to 5 s. A thread that is still alive afterwards is treated as
			// blocked.
			other.join(5000);
			assertFalse(other.isAlive(), "blocked with " + spare + " bytes spare");
		}
	}

	@Test
	void finalizersOfTheScopesObjectsRunOnceBeforeItIsReset() {
		LTMemory scope = new LTMemory(1 << 16);
		int[] seen = new int[1];
		inRealtimeThread(() -> {
			// The scope is left when enter returns, so its finalizers must already have run by the
			// time finalized is read.
			scope.enter(() -> new Finalizable());
			seen[0] = finalized;
		});
		// The count is 2: the object made by the logic plus the one its finalizer allocated.
		assertEquals(2, seen[0]);
		// A forced collection and finalization afterwards must not run any finalizer a second
		// time.
		System.gc();
		System.runFinalization();
		assertEquals(2, finalized);
	}

	@Test
	void nestedScopesAreReclaimedWhenTheLastThreadLeaves() {
		LTMemory outer = new LTMemory(1 << 16);
		LTMemory inner = new LTMemory(1 << 16);
		inRealtimeThread(() -> {
			outer.enter(() -> {
				Object kept = new Object();
				// The portal is set on outer while outer is still occupied.
				outer.setPortal(kept);
				inner.enter(() -> {
					assertSame(inner, areaOfNew());
					assertSame(inner, current());
					assertTrue(inner.memoryConsumed() > 0);
				});
				// inner is emptied as soon as its only thread leaves, while outer stays in use.
				assertEquals(0, inner.memoryConsumed());
				assertSame(kept, outer.getPortal());
				assertSame(outer, areaOfNew());
			});
			// Emptying outer also clears its portal, and allocation falls back to the heap.
			assertEquals(0, outer.memoryConsumed());
			assertNull(outer.getPortal());
			assertSame(HeapMemory.instance(), areaOfNew());

			// An exception made inside reaches the caller as a ThrowBoundaryError made outside.
			ThrowBoundaryError e = assertThrows(ThrowBoundaryError.class,
					() -> outer.enter(() -> inner.enter(() -> { throw new IllegalStateException("in"); })));
			assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(e));
			assertEquals("in", e.getCause().getCause().getMessage());
			// An exception allocated on the heap passes out of the scope unchanged, and the scope
			// is still emptied.
			RuntimeException onHeap = new RuntimeException();
			assertSame(onHeap, assertThrows(RuntimeException.class, () -> outer.enter(() -> { throw onHeap; })));
			assertEquals(0, outer.memoryConsumed());

			// Both a null logic and a plain enter() on a scope built without logic are refused.
			assertThrows(IllegalArgumentException.class, () -> outer.enter(null));
			assertThrows(IllegalArgumentException.class, () -> outer.enter());
			// inner's parent is outer while outer holds it; entering it from elsewhere breaks that.
			outer.enter(() -> inner.enter(() -> {
				HeapMemory.instance().executeInArea(
						() -> assertThrows(ScopedCycleException.class, () -> inner.enter(() -> {})));
				assertThrows(ScopedCycleException.class, () -> inner.enter(() -> {}));
			}));
		});
		// Entering a scope from a thread that is not realtime is refused.
		assertThrows(IllegalThreadStateException.class, () -> outer.enter(() -> {}));
	}

	@Test
	void scopeWithServerThreadsIsReclaimedWhenTheLastThreadLeaves() throws InterruptedException {
		LTMemory scope = new LTMemory(1 << 16);
		AsyncEvent event = new AsyncEvent();
		// Copy-on-write, because server threads add to the list while the test thread reads it.
		List<Thread> servers = new CopyOnWriteArrayList<>();
		Semaphore runs = new Semaphore(0);
		inRealtimeThread(() -> scope.enter(() -> {
			// The handler is made inside the scope, so its server threads are tied to the scope.
			AsyncEventHandler handler = new AsyncEventHandler(() -> {
				servers.add(Thread.currentThread());
				runs.release();
			});
			event.addHandler(handler);
			// The second release takes the server parked in the scope's pool after the first.
			for (int i = 0; i < 2; i++) {
				event.fire();
				try {
					assertTrue(runs.tryAcquire(20, TimeUnit.SECONDS));
					Thread.sleep(100);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
			event.removeHandler(handler);
			// A bound handler gets a server thread of its own, which is added as the third entry.
			servers.add(new BoundAsyncEventHandler().boundServer.thread);
		}));
		// After the only thread leaves, the scope must have no references and no consumed bytes.
		// Both fires must have been served by the same pooled thread.
		assertEquals(0, scope.getReferenceCount());
		assertEquals(0, scope.memoryConsumed());
		assertEquals(3, servers.size());
		assertSame(servers.get(0), servers.get(1));
		// Each server thread must end within 20 s once the scope is reclaimed.
		for (Thread server : servers) {
			server.join(20000);
			assertFalse(server.isAlive());
		}
	}

	@Test
	void executeInAreaReachesOnlyScopesOnTheStack() {
		LTMemory a = new LTMemory(1 << 16);
		LTMemory b = new LTMemory(1 << 16);
		LTMemory elsewhere = new LTMemory(1 << 16);
		inRealtimeThread(() -> a.enter(() -> b.enter(() -> {
			// The three entries are heap, a and b.
			assertEquals(3, RealtimeThread.getMemoryAreaStackDepth());
			a.executeInArea(() -> {
				assertSame(a, current());
				assertSame(a, areaOfNew());
				// Running in a cuts the stack back to heap and a, so b is no longer reachable from
				// inside it.
				assertEquals(2, RealtimeThread.getMemoryAreaStackDepth());
				assertSame(a, RealtimeThread.getOuterMemoryArea(1));
				assertThrows(InaccessibleAreaException.class, () -> b.executeInArea(() -> {}));
			});
			assertSame(b, areaOfNew());
			assertEquals(3, RealtimeThread.getMemoryAreaStackDepth());
			// A scope that was never entered on this thread cannot be reached.
			assertThrows(InaccessibleAreaException.class, () -> elsewhere.executeInArea(() -> {}));
			// Running on the heap leaves a stack of depth 1, from which a is not reachable.
			HeapMemory.instance().executeInArea(() -> {
				assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
				assertThrows(InaccessibleAreaException.class, () -> a.executeInArea(() -> {}));
			});
			assertSame(b, areaOfNew());
		})));
		// executeInArea on a scope is refused from a thread that is not realtime.
		assertThrows(IllegalThreadStateException.class, () -> a.executeInArea(() -> {}));
	}

	@Test
	void portalIsSharedWithOtherThreadsInTheScope() {
		LTMemory scope = new LTMemory(1 << 16);
		Object[] seen = new Object[1];
		inRealtimeThread(() -> scope.enter(() -> {
			Object portal = new Object();
			scope.setPortal(portal);
			// Passing null leaves the portal in place, as the other thread below still reads it.
			scope.setPortal(null);
			// A thread made here has the scope on its stack.
			inRealtimeThread(() -> seen[0] = scope.getPortal());
			assertSame(portal, seen[0]);
			HeapMemory.instance().executeInArea(() -> {
				// From the heap, reading the portal fails with IllegalAssignmentError and setting
				// it fails with InaccessibleAreaException.
				assertThrows(IllegalAssignmentError.class, scope::getPortal);
				assertThrows(InaccessibleAreaException.class, () -> scope.setPortal(portal));
			});
			// seen was allocated outside the scope, and storing it as the portal is refused.
			assertThrows(IllegalAssignmentError.class, () -> scope.setPortal(seen));
		}));
	}

	@Test
	void memoryAreaStackFollowsNestedScopes() throws InterruptedException {
		LTMemory a = new LTMemory(1 << 16);
		LTMemory b = new LTMemory(1 << 16);
		inRealtimeThread(() -> {
			// On an ordinary realtime thread the initial area is the heap, at index 0.
			assertEquals(0, RealtimeThread.getInitialMemoryAreaIndex());
			a.enter(() -> b.enter(() -> {
				assertSame(b, RealtimeThread.getCurrentMemoryArea());
				assertEquals(3, RealtimeThread.getMemoryAreaStackDepth());
				assertSame(HeapMemory.instance(), RealtimeThread.getOuterMemoryArea(0));
				assertSame(a, RealtimeThread.getOuterMemoryArea(1));
				assertSame(b, RealtimeThread.getOuterMemoryArea(2));
				// An index past the top of the stack gives null.
				assertNull(RealtimeThread.getOuterMemoryArea(3));
				assertEquals(0, RealtimeThread.getInitialMemoryAreaIndex());
			}));
		});
		// A thread whose initial area is a scope starts inside it and holds it until it ends.
		RealtimeThread t = new RealtimeThread(null, null, null, a, null, () -> {
			assertEquals(1, RealtimeThread.getInitialMemoryAreaIndex());
			assertSame(a, areaOfNew());
			b.enter(() -> {
				assertEquals(3, RealtimeThread.getMemoryAreaStackDepth());
				assertEquals(1, RealtimeThread.getInitialMemoryAreaIndex());
			});
			// Inside immortal memory the thread's initial area is off the stack, so asking for its
			// index fails.
			ImmortalMemory.instance().executeInArea(() -> assertThrows(IllegalStateException.class,
					RealtimeThread::getInitialMemoryAreaIndex));
		});
		Object[] failed = new Object[1];
		// Assertion failures inside t would otherwise be lost. They are recorded here and checked
		// after join.
		t.setUncaughtExceptionHandler((th, e) -> failed[0] = e);
		t.start();
		t.join();
		assertNull(failed[0]);
		// When t ends, its hold on a is released, and a is emptied.
		assertEquals(0, a.getReferenceCount());
		assertEquals(0, a.memoryConsumed());
	}
}
