/*
 * Checks the realtime clock against wall time and its resolution, and checks an application clock
 * carried by time values. ManualClock reads whatever millis the test sets, so the test can move
 * time by hand. The test builds AbsoluteTime and RelativeTime values on ManualClock, converts them
 * through it, and expects them to be refused when mixed with values of the realtime clock.
 * waitForObject takes its deadline from ManualClock's reading.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClockTest {

	/** An application's clock: it reads whatever time it was set to, and has no date. */
	static class ManualClock extends Clock {
		/**
		 * Current reading in milliseconds, set directly by the test; getTime turns it into an
		 * AbsoluteTime with zero nanoseconds.
		 */
		long millis;
		RelativeTime resolution = new RelativeTime(1, 0, this);

		public RelativeTime getResolution() {
			return resolution;
		}

		public void setResolution(RelativeTime resolution) {
			this.resolution = resolution;
		}

		public RelativeTime getEpochOffset() {
			// This clock has no relation to the date, and the test expects getDate on its values
			// to throw.
			throw new UnsupportedOperationException();
		}

		public AbsoluteTime getTime() {
			return getTime(new AbsoluteTime(this));
		}

		public AbsoluteTime getTime(AbsoluteTime dest) {
			dest.set(new AbsoluteTime(millis, 0, this));
			return dest;
		}
	}

	@Test
	void realtimeClockFollowsWallTime() throws Exception {
		Clock rtc = Clock.getRealtimeClock();
		long wall = System.currentTimeMillis();
		AbsoluteTime t0 = rtc.getTime();
		assertSame(rtc, t0.getClock());
		assertTrue(Math.abs(t0.getMilliseconds() - wall) < 500, t0 + " vs " + wall);
		assertEquals(new RelativeTime(0, 0), rtc.getEpochOffset());
		Thread.sleep(50);
		AbsoluteTime dest = new AbsoluteTime();
		assertSame(dest, rtc.getTime(dest));
		RelativeTime slept = dest.subtract(t0);
		// The gap must be at least the 50 ms slept and under 5 s, which leaves room for scheduling
		// delay.
		assertTrue(slept.compareTo(new RelativeTime(50, 0)) >= 0 && slept.compareTo(new RelativeTime(5000, 0)) < 0);
		assertThrows(UnsupportedOperationException.class, () -> rtc.setResolution(new RelativeTime(1, 0)));
	}

	@Test
	void readingsComeInStepsOfTheResolution() {
		RelativeTime res = Clock.getRealtimeClock().getResolution();
		long step = res._J9_convertToNanos();
		assertTrue(step > 0 && step <= 1000000, res.toString());
		// Spins until the reading changes, so next is the first reading of a new step: with a
		// 1,000,000 ns step, first is a multiple of it and next is at least 1,000,000 later.
		long first = J9RealtimeClock.getCurrentTimeNanos(), next;
		while ((next = J9RealtimeClock.getCurrentTimeNanos()) == first)
			;
		assertEquals(0, first % step);
		assertTrue(next - first >= step);
	}

	@Test
	void applicationClockIsCarriedByTimeValues() throws Exception {
		ManualClock clock = new ManualClock();
		clock.millis = 900;
		AbsoluteTime deadline = new AbsoluteTime(1000, 0, clock);
		// Converting to a null clock gives a realtime-clock value with the same 1000 ms.
		assertEquals(new AbsoluteTime(1000, 0), new AbsoluteTime(deadline, null));
		assertEquals(new RelativeTime(5, 0, clock), new RelativeTime(new RelativeTime(5, 0), clock));
		// With the clock at 900 ms, the deadline at 1000 is 100 ms away, and 50 ms from now is
		// 950.
		assertEquals(new RelativeTime(100, 0, clock), deadline.relative(clock));
		assertEquals(new AbsoluteTime(950, 0, clock), new RelativeTime(50, 0, clock).absolute(clock));
		assertSame(clock, deadline.add(new RelativeTime(1, 0, clock)).getClock());
		// Adding, subtracting or comparing values of two different clocks is refused.
		assertThrows(IllegalArgumentException.class, () -> deadline.add(new RelativeTime(1, 0)));
		assertThrows(IllegalArgumentException.class, () -> deadline.subtract(new AbsoluteTime()));
		assertThrows(IllegalArgumentException.class, () -> deadline.compareTo(new AbsoluteTime(1000, 0)));
		assertNotEquals(new AbsoluteTime(1000, 0), deadline);
		assertThrows(UnsupportedOperationException.class, deadline::getDate);
		Object lock = new Object();
		long start = System.nanoTime();
		synchronized (lock) {
			// The clock reads 900 against a 1000 deadline, and the clock does not move during the
			// wait, so the wait must last at least 90 ms of real time.
			HighResolutionTime.waitForObject(lock, deadline);
		}
		assertTrue(System.nanoTime() - start >= 90000000L);
		// With the clock now past the deadline, the same wait must return well under 900 ms.
		clock.millis = 2000;
		start = System.nanoTime();
		synchronized (lock) {
			HighResolutionTime.waitForObject(lock, deadline);
		}
		assertTrue(System.nanoTime() - start < 900000000L);
	}
}
