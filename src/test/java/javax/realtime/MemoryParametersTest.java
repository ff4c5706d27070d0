/*
 * Checks that allocations by a thread with MemoryParameters count against its budgets. A setter
 * that would put a maximum below the current usage returns false and keeps the old value, and an
 * allocation that crosses a budget throws OutOfMemoryError. The static field kept holds each
 * allocation, so the arrays stay reachable while the usage is measured.
 */
package javax.realtime;

import static javax.realtime.MemoryParameters.NO_MAX;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MemoryParametersTest {

	static Object kept;

	@Test
	void runningThreadsAllocationsCountAgainstItsBudgets() throws Throwable {
		// A memory-area budget of 100,000,000 bytes and an immortal budget of 10,000,000, as
		// getMaxImmortal confirms below.
		MemoryParameters mp = new MemoryParameters(100000000, 10000000);
		RealtimeThreadTest.inRealtimeThread(() -> {
			RealtimeThread.currentRealtimeThread().setMemoryParameters(mp);
			ImmortalMemory.instance().executeInArea(() -> kept = new byte[100000]);
			kept = new byte[1000000];
			// 100,000 immortal bytes and 1,000,000 heap bytes are already used, so limits of
			// 50,000 and 500,000 are infeasible.
			assertFalse(mp.setMaxImmortalIfFeasible(50000));
			assertFalse(mp.setMaxMemoryAreaIfFeasible(500000));
			// A refused setter leaves the old maximum in place.
			assertEquals(10000000, mp.getMaxImmortal());
			assertTrue(mp.setMaxImmortalIfFeasible(5000000));
			assertTrue(mp.setMaxMemoryAreaIfFeasible(NO_MAX));
		});
		assertEquals(5000000, mp.getMaxImmortal());
		assertEquals(NO_MAX, mp.getMaxMemoryArea());
		assertTrue(mp.setAllocationRateIfFeasible(4096));
		assertEquals(4096, mp.getAllocationRate());
		MemoryParameters copy = (MemoryParameters) mp.clone();
		assertEquals(5000000, copy.getMaxImmortal());

		// -2 is refused by each constructor and setter.
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(-2, NO_MAX));
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(NO_MAX, -2));
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(NO_MAX, NO_MAX, -2));
		assertThrows(IllegalArgumentException.class, () -> mp.setMaxImmortalIfFeasible(-2));
		assertThrows(IllegalArgumentException.class, () -> mp.setMaxMemoryAreaIfFeasible(-2));
		assertThrows(IllegalArgumentException.class, () -> mp.setAllocationRate(-2));
	}

	@Test
	void anAllocationThatCrossesABudgetThrowsOutOfMemoryError() throws Throwable {
		// 100,000 bytes for the area and 11,000 for immortal memory.
		MemoryParameters mp = new MemoryParameters(100000, 11000);
		// Made here, so that no call site is linked in the thread while its usage is measured.
		Executable tooBig = () -> kept = new byte[200000];
		Executable pastImmortal = () -> kept = new byte[1000];
		Runnable inImmortal = () -> {
			// 10,000 bytes fit under the 11,000 immortal budget; the next 1,000 cross it.
			kept = new byte[10000];
			assertThrows(OutOfMemoryError.class, pastImmortal);
		};
		// Results are recorded here and asserted only after the thread has ended.
		boolean[] feasible = new boolean[2];
		RealtimeThreadTest.inRealtimeThread(() -> {
			RealtimeThread.currentRealtimeThread().setMemoryParameters(mp);
			// 200,000 bytes exceed the 100,000 area budget on the first allocation.
			assertThrows(OutOfMemoryError.class, tooBig);
			ImmortalMemory.instance().executeInArea(inImmortal);
			// byte[10000] takes 10016 bytes (compressed class pointers), and that is the usage.
			feasible[0] = mp.setMaxImmortalIfFeasible(10015);
			feasible[1] = mp.setMaxImmortalIfFeasible(10016);
		});
		// Usage is exactly 10,016 bytes: a limit one byte below it is refused, and a limit equal
		// to it is accepted.
		assertFalse(feasible[0]);
		assertTrue(feasible[1]);
	}
}
