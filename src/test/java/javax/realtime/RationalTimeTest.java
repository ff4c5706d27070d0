/*
 * Checks RationalTime, an interval with a frequency: its interarrival time is the interval divided
 * by the frequency, truncated to whole nanoseconds. Frequencies below 1, negative intervals and
 * setting it from an AbsoluteTime are refused.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RationalTimeTest {

	@Test
	void interarrivalIsTheIntervalDividedByTheFrequency() {
		RationalTime r = new RationalTime(3);
		// With one argument the interval is 1000 ms: 1000 ms / 3 = 333 ms 333333 ns, the
		// fractional nanosecond dropped.
		assertEquals(new RelativeTime(333, 333333), r.getInterarrivalTime());
		AbsoluteTime next = new AbsoluteTime(1000, 0);
		// Moves next forward by one interarrival, from 1000 ms to 1333 ms 333333 ns.
		r.addInterarrivalTo(next);
		assertEquals(new AbsoluteTime(1333, 333333), next);
		r.setFrequency(4);
		assertEquals(4, r.getFrequency());
		RelativeTime dest = new RelativeTime();
		assertSame(dest, r.getInterarrivalTime(dest));
		assertEquals(new RelativeTime(250, 0), dest);
		assertEquals(250000000, r._J9_convertToNanos());
		// 2 ms 2000 ns over a frequency of 2 gives 1 ms 1000 ns.
		assertEquals(new RelativeTime(1, 1000), new RationalTime(2, new RelativeTime(2, 2000)).getInterarrivalTime());
	}

	@Test
	void refusesFrequenciesBelowOneAndNegativeIntervals() {
		RationalTime r = new RationalTime(5);
		assertThrows(IllegalArgumentException.class, () -> r.setFrequency(0));
		// The refused frequency leaves the old value 5 in place.
		assertEquals(5, r.getFrequency());
		assertThrows(IllegalArgumentException.class, () -> new RationalTime(0));
		assertThrows(IllegalArgumentException.class, () -> new RationalTime(-2, 10, 0));
		assertThrows(IllegalArgumentException.class, () -> new RationalTime(2, new RelativeTime(-1, 0)));
		assertThrows(ClassCastException.class, () -> r.set(new AbsoluteTime()));
	}
}
