package javax.realtime;

import static javax.realtime.MemoryParameters.NO_MAX;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MemoryParametersTest {

	static Object kept;

	@Test
	void runningThreadsAllocationsCountAgainstItsBudgets() throws Throwable {
		MemoryParameters mp = new MemoryParameters(100000000, 10000000);
		RealtimeThreadTest.inRealtimeThread(() -> {
			RealtimeThread.currentRealtimeThread().setMemoryParameters(mp);
			ImmortalMemory.instance().executeInArea(() -> kept = new byte[100000]);
			kept = new byte[1000000];
			assertFalse(mp.setMaxImmortalIfFeasible(50000));
			assertFalse(mp.setMaxMemoryAreaIfFeasible(500000));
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

		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(-2, NO_MAX));
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(NO_MAX, -2));
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(NO_MAX, NO_MAX, -2));
		assertThrows(IllegalArgumentException.class, () -> mp.setMaxImmortalIfFeasible(-2));
		assertThrows(IllegalArgumentException.class, () -> mp.setMaxMemoryAreaIfFeasible(-2));
		assertThrows(IllegalArgumentException.class, () -> mp.setAllocationRate(-2));
	}
}
