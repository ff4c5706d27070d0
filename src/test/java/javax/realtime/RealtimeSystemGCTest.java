/*
 * Checks that currentGC returns the same collector on each call and that its preemption latency is
 * the maximum relative time, Long.MAX_VALUE ms, which converts to Long.MAX_VALUE nanoseconds
 * instead of wrapping.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RealtimeSystemGCTest {

	@Test
	void currentGCGivesItsPreemptionLatency() {
		GarbageCollector gc = RealtimeSystem.currentGC();
		assertSame(gc, RealtimeSystem.currentGC());
		RelativeTime latency = gc.getPreemptionLatency();
		assertEquals(new RelativeTime(Long.MAX_VALUE, 0), latency);
		assertTrue(latency._J9_isMax());
		assertEquals(Long.MAX_VALUE, latency._J9_convertToNanos());
		assertThrows(IllegalArgumentException.class, () -> latency.absolute(null));
	}
}
