/*
 * Starts OneShotTimer and PeriodicTimer instances on the realtime clock and on AheadClock, and
 * records when their handlers run, in realtime-clock milliseconds. The tests check firing times,
 * periodic drift and interval changes, refused arrivals, a nearer timer queued during a wait,
 * control calls and what destroy leaves. One test runs LateTimer in a separate JVM to check
 * shutdown while a timer is queued.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TimerTest {

	static long now() {
		// Every recorded time is in realtime-clock milliseconds, so times from timers on either
		// clock can be compared directly.
		return Clock.getRealtimeClock().getTime().getMilliseconds();
	}

	/** An application clock ten seconds ahead of the realtime clock. */
	static class AheadClock extends Clock {
		public RelativeTime getResolution() {
			// The resolution is 0 ms plus 1000 ns, that is, one microsecond.
			return new RelativeTime(0, 1000, this);
		}

		public void setResolution(RelativeTime resolution) {
		}

		public RelativeTime getEpochOffset() {
			return new RelativeTime(0, 0, this);
		}

		public AbsoluteTime getTime() {
			return getTime(new AbsoluteTime(0, 0, this));
		}

		public AbsoluteTime getTime(AbsoluteTime dest) {
			AbsoluteTime rt = Clock.getRealtimeClock().getTime();
			dest.set(rt.getMilliseconds() + 10000, rt.getNanoseconds());
			return dest;
		}
	}

	/**
	 * The handler stores the realtime-clock time of each run and counts down done, so the caller
	 * can await all the firings.
	 */
	static AsyncEventHandler recording(List<Long> times, CountDownLatch done) {
		return new AsyncEventHandler(() -> {
			times.add(now());
			done.countDown();
		});
	}

	/** 300 ms ahead, relative and absolute, on the realtime clock and on an application clock. */
	@Test
	void oneShotTimersFireOnceAtTheirTime() throws Exception {
		Clock app = new AheadClock();
		List<List<Long>> times = List.of(new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>(),
				new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
		CountDownLatch done = new CountDownLatch(4);
		long start = now();
		// The four timers are 300 ms relative and absolute on the realtime clock, then relative
		// and absolute on app. The absolute ones add 300 ms to their own clock's current time.
		OneShotTimer[] timers = {
				new OneShotTimer(new RelativeTime(300, 0), recording(times.get(0), done)),
				new OneShotTimer(Clock.getRealtimeClock().getTime().add(300, 0), recording(times.get(1), done)),
				new OneShotTimer(new RelativeTime(300, 0, app), recording(times.get(2), done)),
				new OneShotTimer(app.getTime().add(300, 0), app, recording(times.get(3), done)) };
		for (OneShotTimer t : timers) {
			t.start();
		}
		assertSame(app, timers[3].getClock());
		AsyncEventTest.await(done);
		// The extra wait would catch any second firing.
		Thread.sleep(300);
		for (List<Long> t : times) {
			assertEquals(1, t.size());
			// Each timer fired exactly once, no earlier than 300 ms after start. The 8000 ms upper
			// bound is loose but would catch a timer that had used the wrong clock's 10 s offset.
			assertTrue(t.get(0) >= start + 300 && t.get(0) < start + 8000, t + " start " + start);
		}
		for (OneShotTimer t : timers) {
			assertFalse(t.isRunning());
		}
	}

	/** A queued timer with a non-daemon handler keeps the JVM alive until it has fired. */
	@Test
	void queuedNonDaemonTimerKeepsTheJvmAlive() throws Exception {
		// .get() throws if this JVM has no -agentpath option, because the child needs it.
		String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(a -> a.startsWith("-agentpath:")).findFirst().get();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
				"-cp", System.getProperty("java.class.path"), LateTimer.class.getName()).redirectErrorStream(true).start();
		boolean exited = p.waitFor(20, TimeUnit.SECONDS);
		// The output is read only after the child has exited, so the read cannot block.
		String out = exited ? new String(p.getInputStream().readAllBytes()).trim() : "";
		p.destroyForcibly();
		assertTrue(exited, "JVM did not exit");
		// "true false" means the JVM stayed up until the 500 ms had passed, and that the timer was
		// no longer running when shutdown hooks ran.
		assertEquals("true false", out);
		assertEquals(0, p.exitValue());
	}

	/** Prints at exit whether 500 ms had passed and whether the timer was still waiting to fire. */
	static class LateTimer {
		public static void main(String[] args) {
			long start = System.nanoTime();
			OneShotTimer timer = new OneShotTimer(new RelativeTime(500, 0), new AsyncEventHandler());
			timer.start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(
					(System.nanoTime() - start >= 500000000L) + " " + timer.isRunning())));
		}
	}

	/** Each next fire time is the last one plus the interval, not the time of the firing. */
	@Test
	void periodicTimerFiresEveryIntervalWithoutDrift() throws Exception {
		List<Long> times = new CopyOnWriteArrayList<>();
		// five marks the end of the 100 ms phase, and eight comes three firings after the interval
		// is changed.
		CountDownLatch five = new CountDownLatch(5), eight = new CountDownLatch(8);
		// The first fire is after 100 ms and the interval is 100 ms. The handler is set below.
		PeriodicTimer timer = new PeriodicTimer(new RelativeTime(100, 0), new RelativeTime(100, 0), null);
		timer.setHandler(new AsyncEventHandler(() -> {
			times.add(now());
			five.countDown();
			eight.countDown();
		}));
		assertEquals(new RelativeTime(100, 0), ((PeriodicParameters) timer.createReleaseParameters()).getPeriod());
		long start = now();
		timer.start();
		long first = timer.getFireTime().getMilliseconds();
		// The first fire time lies between start plus 100 and the time after start() plus 100.
		assertTrue(first >= start + 100 && first <= now() + 100);
		AsyncEventTest.await(five);
		long before = timer.getFireTime().getMilliseconds();
		timer.setInterval(new RelativeTime(150, 0));
		AsyncEventTest.await(eight);
		long after = timer.getFireTime().getMilliseconds();
		timer.stop();
		// After at least four more firings, the fire time is still an exact multiple of 100 ms
		// after the first, so there is no drift.
		assertTrue(before >= first + 400 && (before - first) % 100 == 0, "drift " + (before - first));
		// After the change, the steps are either all 150 ms, or one 100 ms step queued before the
		// change followed by 150 ms steps.
		assertTrue(after >= before + 300 && ((after - before) % 150 == 0 || (after - before - 100) % 150 == 0),
				"drift " + (after - before));
		for (int i = 0; i < 5; i++) {
			assertTrue(times.get(i) >= first + 100 * i, "early " + times);
		}
		// A timer with no interval describes its releases as aperiodic.
		timer.setInterval(null);
		assertTrue(timer.createReleaseParameters() instanceof AperiodicParameters);
	}

	/** MIT violations of a handler that refuses its arrivals are dropped by the timer thread. */
	@Test
	void refusedArrivalsLeaveTheTimersRunning() throws Exception {
		// With a 1000 s MIT and the except behaviour, every arrival after the first is refused.
		SporadicParameters mit = new SporadicParameters(new RelativeTime(1000000, 0));
		mit.setMitViolationBehavior(SporadicParameters.mitViolationExcept);
		AsyncEventHandler refusing = new AsyncEventHandler();
		refusing.setReleaseParameters(mit);
		PeriodicTimer periodic = new PeriodicTimer(null, new RelativeTime(100, 0), refusing);
		periodic.start();
		// In 350 ms the periodic timer fires several times into the refusing handler.
		Thread.sleep(350);
		long next = periodic.getFireTime().getMilliseconds();
		new OneShotTimer(new RelativeTime(10, 0), refusing).start();
		List<Long> times = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		// A timer with a recording handler firing after the refusals shows the timer thread is
		// still serving its queue.
		new OneShotTimer(new RelativeTime(100, 0), recording(times, done)).start();
		AsyncEventTest.await(done);
		// The periodic timer was put back in the queue after its refused firings.
		assertTrue(periodic.getFireTime().getMilliseconds() > next, "the periodic timer is requeued");
		// destroy must not hang on a timer whose firings were refused.
		assertTimeoutPreemptively(Duration.ofSeconds(10), periodic::destroy);
	}

	/** A timer queued at the head while the timer thread works out its wait is not waited past. */
	@Test
	void timerQueuedWhileTheWaitIsWorkedOutFiresOnTime() throws Exception {
		AtomicReference<OneShotTimer> near = new AtomicReference<>();
		// The clock's timer thread reads it while it works out the wait for the head, and the
		// clock queues a nearer timer just then.
		Clock clock = new AheadClock() {
			public AbsoluteTime getTime(AbsoluteTime dest) {
				// Only the thread named RTTimer starts the near timer, and getAndSet makes it
				// start just once.
				OneShotTimer queued = Thread.currentThread().getName().equals("RTTimer") ? near.getAndSet(null) : null;
				if (queued != null) {
					queued.start();
				}
				return super.getTime(dest);
			}
		};
		List<Long> times = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		near.set(new OneShotTimer(new RelativeTime(50, 0, clock), recording(times, done)));
		long start = now();
		OneShotTimer far = new OneShotTimer(new RelativeTime(5000, 0, clock), new AsyncEventHandler());
		far.start();
		AsyncEventTest.await(done);
		far.destroy();
		// The near timer must fire well before the far timer's 5000 ms, which would be the wait
		// already worked out.
		assertTrue(times.get(0) < start + 2500, "fired after " + (times.get(0) - start) + " ms");
	}

	@Test
	void timerControlAndDestroy() throws Exception {
		List<Long> times = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		AsyncEventHandler handler = recording(times, done);
		OneShotTimer timer = new OneShotTimer(new RelativeTime(200, 0), handler);
		// A timer cannot be fired directly, and it has no fire time before it is started.
		assertThrows(UnsupportedOperationException.class, timer::fire);
		assertThrows(IllegalStateException.class, timer::getFireTime);
		// start(true) starts the timer disabled, and a second start is refused.
		timer.start(true);
		assertThrows(IllegalStateException.class, timer::start);
		assertFalse(timer.isRunning());
		timer.enable();
		assertTrue(timer.isRunning());
		long rescheduled = now();
		// Rescheduling while running moves the fire time to at least 600 ms from now.
		timer.reschedule(new RelativeTime(600, 0));
		assertTrue(timer.getFireTime().getMilliseconds() >= rescheduled + 600);
		Thread.sleep(300);
		// The timer is disabled at about 300 ms, so its firing at about 600 ms passes without
		// running the handler.
		timer.disable();
		assertFalse(timer.isRunning());
		Thread.sleep(800);
		// That firing ended the timer, so stop has nothing to stop and returns false.
		assertFalse(timer.stop(), "a disabled timer's firing ends it");
		timer.start();
		assertTrue(timer.stop());
		timer.reschedule(new RelativeTime(100, 0));
		long start = now();
		timer.start();
		AsyncEventTest.await(done);
		Thread.sleep(200);
		// Only the firing after the restart reached the handler, at least 100 ms after start.
		assertEquals(1, times.size());
		assertTrue(times.get(0) >= start + 100);
		assertSame(Clock.getRealtimeClock(), timer.getClock());
		timer.destroy();
		// After destroy, every one of these calls, including destroy itself, throws
		// IllegalStateException.
		for (org.junit.jupiter.api.function.Executable call : new org.junit.jupiter.api.function.Executable[] {
				timer::start, timer::stop, timer::enable, timer::disable, timer::isRunning, timer::getClock,
				timer::getFireTime, () -> timer.reschedule(new RelativeTime()), () -> timer.addHandler(handler),
				() -> timer.setHandler(null), () -> timer.removeHandler(handler), () -> timer.handledBy(handler), timer::createReleaseParameters,
				timer::destroy }) {
			assertThrows(IllegalStateException.class, call);
		}
	}
}
