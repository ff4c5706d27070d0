/*
 * Checks periodic release of RealtimeThread. Releases come at start plus multiples of the period,
 * and deschedulePeriodic and schedulePeriodic hold and resume them. A deadline miss shows as a
 * false return from waitForNextPeriod or, with a miss handler, as a handler release that leaves
 * the thread waiting for schedulePeriodic. It also checks how PeriodicParameters keeps cost and
 * overrun handler. Starts come from soon(), and busy spins on the realtime clock to overrun a
 * deadline on purpose. The class timeout bounds any test whose release never comes.
 */
package javax.realtime;

import static javax.realtime.RealtimeThreadTest.now;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class RealtimeThreadPeriodicTest {

	/**
	 * Nanoseconds per millisecond, to compare against now(), which counts in nanoseconds.
	 */
	private static final long MS = 1000000;

	/** A start far enough ahead that the thread is released on time, after its classes load. */
	static AbsoluteTime soon() {
		return Clock.getRealtimeClock().getTime().add(100, 0);
	}

	static void busy(long ms) {
		// Spins instead of sleeping so the thread keeps running through the whole span and passes
		// its deadline.
		long end = now() + ms * MS;
		while (now() < end) {
		}
	}

	@Test
	void releasesComeAtStartPlusMultiplesOfThePeriod() throws Throwable {
		List<Long> releases = new CopyOnWriteArrayList<>();
		AbsoluteTime start = soon();
		PeriodicParameters p = new PeriodicParameters(start, new RelativeTime(100, 0));
		RealtimeThread t = new RealtimeThread(null, p) {
			public void run() {
				for (int k = 0; k < 4; k++) {
					releases.add(now());
					waitForNextPeriod();
				}
			}
		};
		t.start();
		// Waits until the first release is recorded and the thread is blocked in
		// waitForNextPeriod, seen as TIMED_WAITING, before probing it.
		while (releases.isEmpty() || t.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		// A thread blocked for its release keeps its periodic parameters, which still know their holder.
		assertThrows(IllegalThreadStateException.class, () -> t.setReleaseParameters(new AperiodicParameters()));
		assertSame(p, t.getReleaseParameters());
		// p's holder is the blocked thread, so a new period is refused.
		assertThrows(IllegalArgumentException.class, () -> p.setPeriod(new RelativeTime(50, 0)));
		t.join();
		// Start in nanoseconds, ms * MS + ns, on the same scale as now().
		long first = start.getMilliseconds() * MS + start.getNanoseconds();
		for (int k = 0; k < 4; k++) {
			// Release k must not come before start + k * 100 ms; release 2, for example, no
			// earlier than first + 200 ms.
			assertTrue(releases.get(k) >= first + k * 100 * MS, "release " + k);
		}
		// The fourth release is due at first + 300 ms; up to one more second of lateness is
		// tolerated.
		assertTrue(releases.get(3) < first + 1300 * MS);

		// The helper's thread has no periodic parameters, so waiting for a period is refused.
		RealtimeThreadTest.inRealtimeThread(() -> assertThrows(IllegalThreadStateException.class,
				RealtimeThread::waitForNextPeriod));
	}

	@Test
	void descheduledThreadWaitsForSchedulePeriodic() throws Throwable {
		List<Long> releases = new CopyOnWriteArrayList<>();
		RealtimeThread t = new RealtimeThread(null, new PeriodicParameters(soon(), new RelativeTime(100, 0))) {
			public void run() {
				for (int k = 0; k < 3; k++) {
					waitForNextPeriod();
					releases.add(now());
				}
			}
		};
		// Descheduling then rescheduling before start leaves the thread periodic, so it is
		// released normally.
		t.deschedulePeriodic();
		t.schedulePeriodic(); // before start: no periodic timer yet
		t.start();
		while (releases.isEmpty()) {
			Thread.sleep(1);
		}
		// A release already under way may still add one entry after descheduling, hence the seen +
		// 1 bound.
		t.deschedulePeriodic();
		int seen = releases.size();
		Thread.sleep(300);
		assertTrue(releases.size() <= seen + 1, "released while descheduled");
		long resumed = now();
		t.schedulePeriodic();
		t.join();
		// The third release comes only after schedulePeriodic resumed releases.
		assertTrue(releases.get(2) >= resumed);
	}

	@Test
	void deadlineMissGivesFalseOrReleasesTheMissHandler() throws Throwable {
		List<Boolean> returns = new CopyOnWriteArrayList<>();
		RealtimeThread t = new RealtimeThread(null, new PeriodicParameters(soon(), new RelativeTime(200, 0), null,
				new RelativeTime(10, 0), null, null)) {
			public void run() {
				// Overruns the 10 ms deadline in the first period, so the first wait returns false
				// and the next two, on time, return true.
				busy(30);
				for (int k = 0; k < 3; k++) {
					returns.add(waitForNextPeriod());
				}
			}
		};
		t.start();
		t.join();
		assertEquals(List.of(false, true, true), returns);

		returns.clear();
		AtomicInteger misses = new AtomicInteger();
		RealtimeThread[] holder = new RealtimeThread[1];
		// The handler counts the miss and reschedules the thread, which the miss left descheduled;
		// holder lets the lambda reach the thread built after it.
		AsyncEventHandler onMiss = new AsyncEventHandler(() -> {
			misses.incrementAndGet();
			holder[0].schedulePeriodic();
		});
		holder[0] = new RealtimeThread(null, new PeriodicParameters(soon(), new RelativeTime(200, 0), null,
				new RelativeTime(10, 0), null, onMiss)) {
			public void run() {
				busy(30);
				for (int k = 0; k < 2; k++) {
					returns.add(waitForNextPeriod());
				}
			}
		};
		holder[0].start();
		holder[0].join();
		// The miss fired the handler once, and with a handler every wait returned true.
		assertEquals(1, misses.get());
		assertEquals(List.of(true, true), returns);

		// A thread descheduled by its miss is not released, nor its handler fired, again while it overruns.
		AtomicInteger lateMisses = new AtomicInteger();
		// A null start releases at once; the 450 ms spin then spans about four more 100 ms periods
		// while the thread stays descheduled by its first miss.
		RealtimeThread late = new RealtimeThread(null, new PeriodicParameters(null, new RelativeTime(100, 0), null,
				new RelativeTime(10, 0), null, new AsyncEventHandler(lateMisses::incrementAndGet))) {
			public void run() {
				waitForNextPeriod();
				busy(450);
			}
		};
		late.start();
		late.join();
		// The handler runs asynchronously, so the loop waits for it before checking the count
		// stayed at 1.
		while (lateMisses.get() == 0) {
			Thread.sleep(1);
		}
		assertEquals(1, lateMisses.get());
	}

	@Test
	void costAndOverrunHandlerAreKeptAndCloned() {
		AsyncEventHandler overrun = new AsyncEventHandler();
		PeriodicParameters p = new PeriodicParameters(null, new RelativeTime(10, 0), new RelativeTime(2, 0), null,
				overrun, null);
		assertEquals(new RelativeTime(2, 0), p.getCost());
		assertSame(overrun, p.getCostOverrunHandler());
		p.setCost(new RelativeTime(3, 0));
		PeriodicParameters copy = (PeriodicParameters) p.clone();
		// Changing p's cost through its getter leaves the clone's 3 ms cost as it was.
		p.getCost().set(4, 0);
		assertEquals(new RelativeTime(3, 0), copy.getCost());
		assertSame(overrun, copy.getCostOverrunHandler());
		// A null cost is kept as zero.
		p.setCost(null);
		assertEquals(new RelativeTime(0, 0), p.getCost());
		assertThrows(IllegalArgumentException.class, () -> p.setCost(new RelativeTime(-1, 0)));

		// An anonymous direct subclass of ReleaseParameters keeps the deadline it was given.
		ReleaseParameters own = new ReleaseParameters(null, new RelativeTime(5, 0), null, null) {
		};
		assertEquals(new RelativeTime(5, 0), own.getDeadline());
	}
}
