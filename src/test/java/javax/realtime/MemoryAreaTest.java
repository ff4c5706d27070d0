/*
 * Checks that executeInArea, enter, newInstance and newArray allocate in the memory area asked for
 * and restore the previous area afterward, also when the logic throws. inRealtimeThread runs a
 * body on a fresh RealtimeThread and rethrows what the body threw. current reports the area
 * allocation goes to now, and areaOfNew reports the area a fresh object lands in. Other tests in
 * the package reuse these helpers.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class MemoryAreaTest {

	/**
	 * Like Runnable but may throw checked exceptions, so test bodies can call reflective or
	 * blocking code directly.
	 */
	public interface Body {
		void run() throws Exception;
	}

	/** Runs body on a new RealtimeThread, created in the current area, and rethrows what it threw. */
	public static void inRealtimeThread(Body body) {
		// A one-element array lets the thread's lambda hand its throwable back to the caller.
		Throwable[] thrown = new Throwable[1];
		RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
			try {
				body.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		try {
			// Joining before reading thrown[0] ensures the body has finished; an interrupt while
			// joining is reported the same way.
			t.join();
		} catch (InterruptedException e) {
			thrown[0] = e;
		}
		// Errors and runtime exceptions, AssertionError included, are rethrown unchanged so JUnit
		// reports the body's own failure; checked exceptions are wrapped.
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] instanceof RuntimeException) {
			throw (RuntimeException) thrown[0];
		} else if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	static MemoryArea current() {
		return RealtimeThread.getCurrentMemoryArea();
	}

	public static MemoryArea areaOfNew() {
		// The new object is allocated in the current area, so this returns where allocation goes
		// right now.
		return MemoryArea.getMemoryArea(new Object());
	}

	@Test
	void heapExecuteInAreaRunsOnTheHeapAndRestoresTheArea() {
		HeapMemory heap = HeapMemory.instance();
		ImmortalMemory immortal = ImmortalMemory.instance();
		Object[] seen = new Object[2];
		// Run while immortal memory is current: heap.executeInArea must switch to the heap and
		// come back to immortal memory, even when its logic throws ArithmeticException.
		Runnable onHeapAndBack = () -> {
			heap.executeInArea(() -> {
				seen[0] = current();
				seen[1] = areaOfNew();
			});
			assertSame(heap, seen[0]);
			assertSame(heap, seen[1]);
			assertSame(immortal, current());
			assertSame(immortal, areaOfNew());
			assertThrows(ArithmeticException.class, () -> heap.executeInArea(() -> seen[0] = 1 / 0));
			assertSame(immortal, areaOfNew());
		};
		immortal.executeInArea(() -> {
			onHeapAndBack.run();
			// A thread made here has immortal memory as its only area.
			inRealtimeThread(() -> {
				assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
				onHeapAndBack.run();
			});
		});
		// enter pushes immortal memory on a fresh thread, which then runs the same checks; the
		// test thread itself is still on the heap afterward.
		inRealtimeThread(() -> immortal.enter(onHeapAndBack));
		assertSame(heap, current());
		assertThrows(IllegalArgumentException.class, () -> heap.executeInArea(null));
	}

	@Test
	void immortalExecuteInAreaAndEnterAllocateInImmortalMemory() {
		ImmortalMemory immortal = ImmortalMemory.instance();
		Object[] made = new Object[3];
		long before = immortal.memoryConsumed();
		immortal.executeInArea(() -> made[0] = new long[1000]);
		// long[1000] holds 8000 bytes of data, so consumption grows by at least that much.
		assertTrue(immortal.memoryConsumed() >= before + 8000);
		inRealtimeThread(() -> {
			immortal.executeInArea(() -> made[1] = new Object());
			immortal.enter(() -> made[2] = new Object());
			// Once both calls return, the thread allocates on the heap again.
			assertSame(HeapMemory.instance(), areaOfNew());
			assertThrows(IllegalArgumentException.class, () -> immortal.enter());
		});
		for (Object o : made) {
			assertSame(immortal, MemoryArea.getMemoryArea(o));
		}
		assertSame(HeapMemory.instance(), areaOfNew());
		// Unlike executeInArea, enter is refused on the test thread with
		// IllegalThreadStateException.
		assertThrows(IllegalThreadStateException.class, () -> immortal.enter(() -> {}));
		assertThrows(IllegalArgumentException.class, () -> MemoryArea.getMemoryArea(null));
	}

	@Test
	void newInstanceAndNewArrayAllocateInTheAreaAsked() {
		// The thread enters a 64 KiB scope, so the scope is current while each call targets
		// another area; allocation must stay in the scope.
		LTMemory scope = new LTMemory(1 << 16);
		MemoryArea[] areas = { HeapMemory.instance(), ImmortalMemory.instance(), scope };
		inRealtimeThread(() -> scope.enter(() -> {
			try {
				for (MemoryArea area : areas) {
					assertSame(area, MemoryArea.getMemoryArea(area.newInstance(Object.class)));
					Object b = area.newInstance(StringBuilder.class.getConstructor(String.class), new Object[] { "ab" });
					assertEquals("ab", b.toString());
					assertSame(area, MemoryArea.getMemoryArea(b));
					assertEquals(3, ((int[]) area.newArray(int.class, 3)).length);
					assertSame(area, MemoryArea.getMemoryArea(area.newArray(String.class, 2)));
					assertSame(scope, areaOfNew());
				}
				// A constructor that throws, here Integer("x"), is reported as
				// InvocationTargetException, and the scope stays current.
				assertThrows(java.lang.reflect.InvocationTargetException.class, () -> HeapMemory.instance()
						.newInstance(Integer.class.getConstructor(String.class), new Object[] { "x" }));
				assertSame(scope, areaOfNew());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}));
	}
}
