/*
 * Checks AbsoluteTime construction from dates and from millisecond and nanosecond pairs,
 * arithmetic with RelativeTime and AbsoluteTime operands, and the relative method against the
 * realtime clock.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class AbsoluteTimeTest {

	@Test
	void createsFromDatesAndTimesAndGivesDatesBack() {
		AbsoluteTime t = new AbsoluteTime(new Date(1234567));
		assertEquals("(1234567 ms, 0 ns)", t.toString());
		assertEquals(new Date(1234567), t.getDate());
		AbsoluteTime copy = new AbsoluteTime(t);
		t.set(new Date(42));
		assertEquals(new AbsoluteTime(1234567, 0), copy);
		assertEquals(new AbsoluteTime(42, 0), t);
		// 2999999 ns is 2 ms plus 999999 ns, so 5 ms and 2999999 ns normalize to 7 ms and 999999
		// ns; getDate drops the nanoseconds.
		AbsoluteTime fine = new AbsoluteTime(5, 2999999, Clock.getRealtimeClock());
		assertEquals("(7 ms, 999999 ns)", fine.toString());
		assertEquals(new Date(7), fine.getDate());
		assertThrows(IllegalArgumentException.class, () -> new AbsoluteTime((Date) null));
		assertThrows(IllegalArgumentException.class, () -> t.set((Date) null));
	}

	@Test
	void addsAndSubtractsInEveryForm() {
		AbsoluteTime t = new AbsoluteTime(1000, 500000);
		RelativeTime d = new RelativeTime(1, 600000);
		// 1000 ms 500000 ns plus 1 ms 600000 ns gives 1001 ms 1100000 ns, carried to 1002 ms
		// 100000 ns; subtracting borrows a millisecond the same way.
		assertEquals(new AbsoluteTime(1002, 100000), t.add(d));
		assertEquals(new AbsoluteTime(998, 900000), t.subtract(d));
		assertEquals(new RelativeTime(999, 900000), t.subtract(new AbsoluteTime(0, 600000)));
		AbsoluteTime dest = new AbsoluteTime();
		assertSame(dest, t.add(-1000, -500000, dest));
		assertEquals(0, dest.compareTo(new AbsoluteTime()));
		assertSame(dest, t.subtract(d, dest));
		RelativeTime rdest = new RelativeTime();
		// dest now holds 998 ms 900000 ns, and t minus dest is 2 ms minus 400000 ns, normalized to
		// 1 ms 600000 ns, which equals d.
		assertSame(rdest, t.subtract(dest, rdest));
		assertEquals(d, rdest);
		assertTrue(t.compareTo(dest) > 0 && dest.compareTo((Object) t) < 0);
		assertFalse(t.equals(new RelativeTime(1000, 500000)));
		assertThrows(ClassCastException.class, () -> t.compareTo(d));
		assertThrows(IllegalArgumentException.class, () -> t.add(null));
	}

	@Test
	void relativeIsTheTimeLeftAndNegativeOncePassed() {
		Clock rtc = Clock.getRealtimeClock();
		AbsoluteTime now = rtc.getTime();
		RelativeTime left = now.add(10000, 0).relative(rtc);
		assertSame(rtc, left.getClock());
		// Some time passes between reading now and calling relative, so up to 1 s of slack is
		// allowed below 10 s.
		assertTrue(left.compareTo(new RelativeTime(9000, 0)) > 0 && left.compareTo(new RelativeTime(10000, 0)) <= 0);
		RelativeTime dest = new RelativeTime();
		assertSame(dest, now.subtract(new RelativeTime(1, 0)).relative(null, dest));
		assertTrue(dest.compareTo(new RelativeTime(-1, 0)) <= 0);
	}
}
