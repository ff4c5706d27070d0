/*
 * Checks join and joinAndEnter on an LTMemory. They wait until no thread is inside the scope; a
 * timed form gives up at its limit, and joinAndEnter then enters anyway. An interrupt ends an
 * untimed wait. After concurrent nested use, both scopes return to zero references and zero
 * consumed memory. Threads start through AsynchronouslyInterruptedExceptionTest.start with the
 * shared failed slot, which each test checks is still null after joining.
 */
package javax.realtime;

import static javax.realtime.MemoryAreaTest.current;
import static javax.realtime.MemoryAreaTest.inRealtimeThread;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class ScopedMemoryJoinTest {

	final Throwable[] failed = new Throwable[1];

	RealtimeThread started(AsynchronouslyInterruptedExceptionTest.Body body) {
		return AsynchronouslyInterruptedExceptionTest.start(body, failed);
	}

	@Test
	void joinAndJoinAndEnterWaitUntilTheScopeIsUnused() throws InterruptedException {
		int[] count = new int[2];
		// The scope's logic records the reference count seen from inside into count[0]; count[1]
		// takes what the joiner sees.
		LTMemory scope = new LTMemory(1 << 16, () -> count[0] = ((ScopedMemory) current()).getReferenceCount());
		CountDownLatch inside = new CountDownLatch(1);
		CountDownLatch leave = new CountDownLatch(1);
		// holder stays inside until leave is counted down, keeping the reference count at 1.
		RealtimeThread holder = started(() -> scope.enter(() -> {
			inside.countDown();
			assertDoesNotThrow(() -> leave.await());
		}));
		inside.await();
		// Waits for holder to leave, then enters.
		RealtimeThread joiner = started(() -> scope.joinAndEnter(() -> count[1] = scope.getReferenceCount()));
		Object[] interrupted = new Object[1];
		RealtimeThread waiter = started(() -> interrupted[0] = assertThrows(InterruptedException.class, scope::join));
		inRealtimeThread(() -> {
			assertEquals(1, scope.getReferenceCount());
			long start = System.nanoTime();
			scope.join(new RelativeTime(100, 0));
			// The 100 ms join times out because holder is still inside; the check allows 10 ms of
			// slack.
			assertTrue(System.nanoTime() - start >= 90_000_000L);
			// Past the time limit the thread enters beside the holder.
			scope.joinAndEnter(new RelativeTime(20, 0));
			// Entering beside holder ran the logic with 2 references; after leaving, only holder's
			// 1 remains.
			assertEquals(2, count[0]);
			assertEquals(1, scope.getReferenceCount());
		});
		waiter.interrupt();
		waiter.join();
		assertNotNull(interrupted[0]);
		// joiner still waits, since holder has not left.
		assertTrue(joiner.isAlive());
		leave.countDown();
		joiner.join();
		holder.join();
		// The joiner entered only after holder left, so it saw a count of 1.
		assertEquals(1, count[1]);
		assertNull(failed[0]);
		inRealtimeThread(() -> {
			// With the scope unused, join returns at once and joinAndEnter enters alone.
			scope.join();
			scope.joinAndEnter();
			assertEquals(1, count[0]);
			assertThrows(IllegalArgumentException.class, () -> scope.join(null));
			assertThrows(IllegalArgumentException.class, () -> scope.joinAndEnter(null, new RelativeTime(1, 0)));
		});
		assertEquals(0, scope.getReferenceCount());
		assertEquals(0, scope.memoryConsumed());
		// Called from the plain test thread, join throws IllegalThreadStateException.
		assertThrows(IllegalThreadStateException.class, scope::join);
	}

	@Test
	void concurrentUsersLeaveNestedScopesEmpty() throws InterruptedException {
		LTMemory outer = new LTMemory(1 << 16);
		LTMemory inner = new LTMemory(1 << 16);
		RealtimeThread[] users = new RealtimeThread[3];
		for (int i = 0; i < users.length; i++) {
			users[i] = started(() -> {
				for (int j = 0; j < 200; j++) {
					// Each pass enters outer then inner, and objects made there land in inner.
					outer.enter(() -> inner.enter(() -> assertSame(inner, MemoryAreaTest.areaOfNew())));
				}
			});
		}
		for (RealtimeThread user : users) {
			user.join();
		}
		assertNull(failed[0]);
		// Once every user has finished, neither scope keeps references or memory.
		assertEquals(0, outer.getReferenceCount() + inner.getReferenceCount());
		assertEquals(0, outer.memoryConsumed() + inner.memoryConsumed());
	}
}
