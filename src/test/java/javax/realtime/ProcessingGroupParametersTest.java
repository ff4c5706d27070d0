/*
 * Checks that ProcessingGroupParameters turns a null start into zero and a null deadline into a
 * separate copy of the period. Its clone copies the time values but shares the miss handler.
 * setIfFeasible and the thread setters accept a group. The setters reject a zero or null period, a
 * negative or null cost, a zero deadline and a negative relative start.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProcessingGroupParametersTest {

	@Test
	void validatedClonedAndSetOnAThread() {
		AsyncEventHandler miss = new AsyncEventHandler();
		RelativeTime period = new RelativeTime(10, 0);
		ProcessingGroupParameters g = new ProcessingGroupParameters(null, period, new RelativeTime(2, 0), null,
				null, miss);
		assertEquals(new RelativeTime(0, 0), g.getStart());
		assertEquals(period, g.getDeadline());
		assertNotSame(period, g.getDeadline());
		ProcessingGroupParameters copy = (ProcessingGroupParameters) g.clone();
		// Changing g's period through its getter leaves the clone's period at 10 ms.
		g.getPeriod().set(20, 0);
		assertEquals(new RelativeTime(10, 0), copy.getPeriod());
		assertSame(miss, copy.getDeadlineMissHandler());
		// A zero cost and a null deadline are accepted; the deadline follows the new 30 ms period.
		assertTrue(g.setIfFeasible(new RelativeTime(30, 0), new RelativeTime(0, 0), null));
		assertEquals(new RelativeTime(30, 0), g.getDeadline());

		RealtimeThread t = new RealtimeThread(null, new PeriodicParameters(new RelativeTime(10, 0)), null, null, g, null);
		assertSame(g, t.getProcessingGroupParameters());
		assertTrue(t.setProcessingGroupParametersIfFeasible(copy));
		assertSame(copy, t.getProcessingGroupParameters());
		// Drops t from the scheduler's shared feasibility set, of which the IfFeasible call made
		// it a member.
		assertTrue(t.removeFromFeasibility());

		RelativeTime negative = new RelativeTime(-1, 0), zero = new RelativeTime(0, 0);
		assertThrows(IllegalArgumentException.class, () -> g.setPeriod(zero));
		assertThrows(IllegalArgumentException.class, () -> g.setPeriod(null));
		assertThrows(IllegalArgumentException.class, () -> g.setCost(negative));
		assertThrows(IllegalArgumentException.class, () -> g.setCost(null));
		assertThrows(IllegalArgumentException.class, () -> g.setDeadline(zero));
		assertThrows(IllegalArgumentException.class, () -> g.setStart(negative));
		// An absolute start of -1 ms is accepted, and none of the refused setters above changed
		// the period.
		g.setStart(new AbsoluteTime(-1, 0));
		assertEquals(new RelativeTime(30, 0), g.getPeriod());
	}
}
