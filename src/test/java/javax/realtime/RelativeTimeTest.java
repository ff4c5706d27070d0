/*
 * Checks RelativeTime normalisation and arithmetic. Nanoseconds carry into milliseconds so both
 * parts share one sign, with the nanosecond part below one million in size. Results go to new
 * objects or to a given destination, and a millisecond part beyond the long range throws
 * IllegalArgumentException. absolute turns an interval into a point on a clock.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RelativeTimeTest {

	@Test
	void createsCopiesAndPrintsNormalisedIntervals() {
		RelativeTime t = new RelativeTime(1, 1500000);
		// 1 ms 1500000 ns normalises to 2 ms 500000 ns.
		assertEquals("(2 ms, 500000 ns)", t.toString());
		assertSame(Clock.getRealtimeClock(), t.getClock());
		RelativeTime copy = new RelativeTime(t);
		// The one-argument set gives 7 ms 0 ns and leaves the earlier copy unchanged.
		t.set(7);
		assertEquals("(2 ms, 500000 ns)", copy.toString());
		assertEquals("(7 ms, 0 ns)", t.toString());
		HighResolutionTime clone = (HighResolutionTime) copy.clone();
		assertEquals(copy, clone);
		assertNotSame(copy, clone);
	}

	@Test
	void addsAndSubtractsIntoNewObjectsOrDest() {
		RelativeTime a = new RelativeTime(5, 100);
		RelativeTime b = new RelativeTime(2, 200);
		assertEquals(new RelativeTime(7, 300), a.add(b));
		assertEquals(new RelativeTime(7, 1100), a.add(2, 1000));
		RelativeTime dest = new RelativeTime();
		// 5 ms 100 ns minus 2 ms 200 ns is 3 ms -100 ns, normalised to 2 ms 999900 ns.
		assertSame(dest, a.subtract(b, dest));
		assertEquals(2, dest.getMilliseconds());
		assertEquals(999900, dest.getNanoseconds());
		// 5 ms 100 ns plus 999900 ns is 5 ms 1000000 ns, which carries to 6 ms 0 ns.
		assertSame(dest, a.add(0, 999900, dest));
		assertEquals(new RelativeTime(6, 0), dest);
		assertTrue(a.compareTo(b) > 0 && b.compareTo(a) < 0 && a.compareTo(new RelativeTime(5, 100)) == 0);
	}

	@Test
	void keepsMillisAndNanosOfOneSignAndRefusesOverflow() {
		// -1 ms + 1.5 ms is 0 ms 500000 ns; -2 ms + 0.5 ms is -1.5 ms, with both parts negative.
		assertEquals("(0 ms, 500000 ns)", new RelativeTime(-1, 1500000).toString());
		assertEquals("(-1 ms, -500000 ns)", new RelativeTime(-2, 500000).toString());
		// 0 minus 1 ms 1000000 ns is -2 ms once the nanoseconds carry.
		assertEquals("(-2 ms, 0 ns)", new RelativeTime(0, 0).subtract(new RelativeTime(1, 1000000)).toString());
		// 1000000 ns carries one more millisecond onto Long.MAX_VALUE, which overflows.
		assertThrows(IllegalArgumentException.class, () -> new RelativeTime(Long.MAX_VALUE, 1000000));
		assertThrows(IllegalArgumentException.class, () -> new RelativeTime(Long.MAX_VALUE, 0).add(0, 1000000));
		assertThrows(IllegalArgumentException.class, () -> new RelativeTime(Long.MIN_VALUE, 0).subtract(new RelativeTime(1, 0)));
		// A millisecond sum past the range that the nanoseconds bring back is no overflow.
		assertEquals(new RelativeTime(Long.MAX_VALUE, 999999), new RelativeTime(Long.MAX_VALUE, 0).add(1, -1));
		// MIN_VALUE ms minus (1 ms - 1 ns) is MIN_VALUE ms -999999 ns, in range although MIN_VALUE
		// - 1 ms alone is not.
		assertEquals(new RelativeTime(Long.MIN_VALUE, -999999), new RelativeTime(Long.MIN_VALUE, 0).subtract(new RelativeTime(1, -1)));
		// -10 ms + MAX_VALUE ms + 5 ms is MAX_VALUE - 5 ms, in range, so no overflow is reported.
		assertEquals(new RelativeTime(Long.MAX_VALUE - 5, 0), new RelativeTime(-10, 0).add(Long.MAX_VALUE, 5000000));
	}

	@Test
	void absoluteIsNowPlusTheInterval() {
		Clock rtc = Clock.getRealtimeClock();
		RelativeTime ten = new RelativeTime(10000, 0);
		AbsoluteTime before = rtc.getTime();
		// A null clock means the realtime clock; the result lies between before + 10 s and after +
		// 10 s.
		AbsoluteTime at = ten.absolute(null);
		AbsoluteTime after = rtc.getTime();
		assertSame(rtc, at.getClock());
		assertTrue(before.add(ten).compareTo(at) <= 0 && at.compareTo(after.add(ten)) <= 0);
		AbsoluteTime dest = new AbsoluteTime();
		assertSame(dest, ten.absolute(rtc, dest));
		// dest is computed later than at, so it is not earlier.
		assertTrue(dest.compareTo(at) >= 0);
	}
}
