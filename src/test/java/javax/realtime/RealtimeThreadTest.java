/*
 * Checks RealtimeThread construction and defaults, sleep, the mapping of realtime priorities onto
 * OS nice values, the parameter setters and their checks, and NoHeapRealtimeThread's memory rules.
 * inRealtimeThread and now are helpers that the periodic tests also import. nice parses a thread's
 * stat record in the Linux proc format. The tests join the threads they start and remove from the
 * feasibility set any thread they added.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RealtimeThreadTest {

	/**
	 * Like Runnable but may throw checked exceptions, so test bodies can call join, sleep and nice
	 * directly.
	 */
	interface Body {
		void run() throws Exception;
	}

	/** Runs body on a started RealtimeThread and rethrows what it threw. */
	static void inRealtimeThread(Body body) throws Throwable {
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// Only null parameters, so the thread takes the default scheduler's values; any Throwable,
		// including assertion failures, is captured.
		RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
			try {
				body.run();
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		t.start();
		t.join();
		// Rethrown on the caller after join, so JUnit sees failures raised inside the realtime
		// thread.
		if (failure.get() != null) {
			throw failure.get();
		}
	}

	static long now() {
		AbsoluteTime t = Clock.getRealtimeClock().getTime();
		// Milliseconds and nanoseconds as one nanosecond count; 5 ms 300 ns gives 5000300.
		return t.getMilliseconds() * 1000000 + t.getNanoseconds();
	}

	/** The OS thread's nice value. */
	static int nice(Thread t) throws Exception {
		String stat = Files.readString(com.ibm.realtime.UtilTest.task(t).resolve("stat"));
		// The command name in parentheses may hold spaces, so parsing starts two characters past
		// the last ')'; from there, index 16 is the nice field.
		return Integer.parseInt(stat.substring(stat.lastIndexOf(')') + 2).split(" ")[16]);
	}

	@Test
	void startsInEachFormAndRunsItsLogicOnceAsARealtimeThread() throws Exception {
		Set<Thread> ran = ConcurrentHashMap.newKeySet();
		AtomicInteger runs = new AtomicInteger();
		AtomicReference<SchedulingParameters> inherited = new AtomicReference<>();
		Runnable logic = () -> {
			runs.incrementAndGet();
			ran.add(RealtimeThread.currentRealtimeThread());
		};
		PriorityParameters pp = new PriorityParameters(25);
		AperiodicParameters ap = new AperiodicParameters();
		// The four forms: no arguments, scheduling only, scheduling and release, and all
		// parameters with logic in immortal memory.
		RealtimeThread[] threads = { new RealtimeThread() {
			public void run() {
				logic.run();
			}
		}, new RealtimeThread(pp) {
			public void run() {
				logic.run();
				// A RealtimeThread made inside another gets the creator's priority, 25, in a
				// separate object.
				inherited.set(new RealtimeThread().getSchedulingParameters());
			}
		}, new RealtimeThread(pp, ap) {
			public void run() {
				logic.run();
			}
		}, new RealtimeThread(pp, ap, null, ImmortalMemory.instance(), null, logic) };
		for (RealtimeThread t : threads) {
			t.start();
		}
		for (RealtimeThread t : threads) {
			// Bounded join, so a thread that never ends fails the test instead of hanging it.
			t.join(10000);
			assertFalse(t.isAlive());
		}
		assertEquals(4, runs.get());
		// The logic ran once per thread, and each saw itself as currentRealtimeThread.
		assertEquals(Set.of(threads), ran);
		RealtimeThread plain = threads[0];
		assertSame(PriorityScheduler.instance(), plain.getScheduler());
		// No-argument defaults: the priority scheduler at its normal priority 20, aperiodic
		// release, no memory or group parameters, heap memory.
		assertEquals(20, ((PriorityParameters) plain.getSchedulingParameters()).getPriority());
		assertTrue(plain.getReleaseParameters() instanceof AperiodicParameters);
		assertNull(plain.getMemoryParameters());
		assertNull(plain.getProcessingGroupParameters());
		assertSame(HeapMemory.instance(), plain.getMemoryArea());
		assertSame(pp, threads[1].getSchedulingParameters());
		assertSame(ap, threads[2].getReleaseParameters());
		assertSame(ImmortalMemory.instance(), threads[3].getMemoryArea());
		assertNotSame(pp, inherited.get());
		assertEquals(25, ((PriorityParameters) inherited.get()).getPriority());

		// 50 is above the scheduler's maximum of 38.
		assertThrows(IllegalArgumentException.class, () -> new RealtimeThread(new PriorityParameters(50)));
	}

	@Test
	void sleepLastsAtLeastTheTimeAsked() throws Throwable {
		inRealtimeThread(() -> {
			long start = now();
			RealtimeThread.sleep(new RelativeTime(20, 500000));
			// 20 ms 500000 ns is 20500000 ns.
			assertTrue(now() - start >= 20500000);
			AbsoluteTime until = Clock.getRealtimeClock().getTime().add(30, 0);
			RealtimeThread.sleep(until);
			assertTrue(now() >= until.getMilliseconds() * 1000000 + until.getNanoseconds());
			start = now();
			// An absolute time already past returns at once; the 1 s bound only rules out a long
			// wait.
			RealtimeThread.sleep(new AbsoluteTime(0, 0));
			assertTrue(now() - start < 1000000000);
			assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(null));
			assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(new RelativeTime(-1, 0)));
		});
	}

	@Test
	void priorityChangesReachTheRunningThreads() throws Throwable {
		// One PriorityParameters object held by both threads, so changing it must move both.
		PriorityParameters shared = new PriorityParameters(18);
		CountDownLatch started = new CountDownLatch(2), stop = new CountDownLatch(1);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Runnable hold = () -> {
			started.countDown();
			try {
				stop.await();
			} catch (InterruptedException e) {
			}
		};
		RealtimeThread a = new RealtimeThread(shared, null, null, null, null, hold);
		RealtimeThread b = new RealtimeThread(shared, null, null, null, null, hold);
		a.start();
		b.start();
		started.await();
		try {
			// In each case checked here nice is 20 minus the realtime priority: 18 gives 2, 15
			// gives 5, 12 gives 8 and 14 gives 6.
			assertEquals(2, nice(a));
			assertEquals(2, nice(b));
			shared.setPriority(15);
			assertEquals(5, nice(a));
			assertEquals(5, nice(b));
			// 5 is below the minimum 11 and leaves shared at 15.
			assertThrows(IllegalArgumentException.class, () -> shared.setPriority(5));
			// Giving a its own parameters detaches it from shared, so b stays at nice 5.
			a.setSchedulingParameters(new PriorityParameters(12));
			assertEquals(8, nice(a));
			assertEquals(5, nice(b));
			assertTrue(b.getPriority() <= Thread.MAX_PRIORITY);
			// A thread changing parameters it shares with another live thread moves every holder.
			inRealtimeThread(() -> {
				RealtimeThread self = RealtimeThread.currentRealtimeThread();
				self.setSchedulingParameters(shared);
				shared.setPriority(14);
				assertSame(shared, self.getSchedulingParameters());
				assertEquals(6, nice(self));
			});
			// The change made by the inner thread reached b, which still holds shared.
			assertEquals(14, shared.getPriority());
			assertEquals(6, nice(b));
		} finally {
			// Released in finally so both threads end and the joins return even when an assertion
			// fails.
			stop.countDown();
		}
		a.join();
		b.join();
	}

	@Test
	void parametersAreReplacedAfterTheirChecks() throws Exception {
		RealtimeThread t = new RealtimeThread();
		PriorityScheduler s = PriorityScheduler.instance();
		PriorityParameters sched = new PriorityParameters(30);
		PeriodicParameters periodic = new PeriodicParameters(new RelativeTime(10, 0));
		MemoryParameters memory = new MemoryParameters(MemoryParameters.NO_MAX, 4096);
		ProcessingGroupParameters group = new ProcessingGroupParameters(null, new RelativeTime(10, 0),
				new RelativeTime(1, 0), null, null, null);
		// Replaces scheduler and all four parameter kinds in one call.
		t.setScheduler(s, sched, periodic, memory, group);
		assertSame(s, t.getScheduler());
		assertSame(sched, t.getSchedulingParameters());
		assertSame(periodic, t.getReleaseParameters());
		assertSame(memory, t.getMemoryParameters());
		assertSame(group, t.getProcessingGroupParameters());
		AperiodicParameters aperiodic = new AperiodicParameters();
		t.setReleaseParameters(aperiodic);
		t.setMemoryParameters(null);
		t.setProcessingGroupParameters(null);
		assertSame(aperiodic, t.getReleaseParameters());
		assertNull(t.getMemoryParameters());
		assertNull(t.getProcessingGroupParameters());
		// The IfFeasible forms refuse aperiodic release parameters, which are never feasible here.
		assertFalse(t.setReleaseParametersIfFeasible(new AperiodicParameters()));
		// With aperiodic release in place the memory change is refused too, and the null stays.
		assertFalse(t.setMemoryParametersIfFeasible(memory));
		assertNull(t.getMemoryParameters());
		// Once release is periodic both calls succeed and t joins the feasibility set, hence the
		// removal below.
		assertTrue(t.setReleaseParametersIfFeasible(periodic));
		assertTrue(t.setMemoryParametersIfFeasible(memory));
		assertSame(memory, t.getMemoryParameters());
		assertTrue(t.removeFromFeasibility());

		assertThrows(IllegalArgumentException.class, () -> t.setScheduler(null));
		// 39 is one above the maximum 38; the previous parameters stay.
		assertThrows(IllegalArgumentException.class, () -> t.setSchedulingParameters(new PriorityParameters(39)));
		assertSame(sched, t.getSchedulingParameters());
		// A 20 ms deadline on a 10 ms period is refused, and t keeps its release parameters.
		assertThrows(IllegalArgumentException.class, () -> t.setReleaseParameters(
				new PeriodicParameters(null, new RelativeTime(10, 0), null, new RelativeTime(20, 0), null, null)));
		assertSame(periodic, t.getReleaseParameters());

		// A copy of parameters in use has no holder yet, so its changes are not checked against one.
		PriorityParameters schedCopy = (PriorityParameters) sched.clone();
		// Priority 1, below the minimum, is accepted on the clone.
		schedCopy.setPriority(1);
		assertEquals(1, schedCopy.getPriority());
		PeriodicParameters periodicCopy = (PeriodicParameters) periodic.clone();
		periodicCopy.setDeadline(new RelativeTime(20, 0));
		assertEquals(new RelativeTime(20, 0), periodicCopy.getDeadline());
	}

	@Test
	void noHeapThreadRunsInImmortalMemory() throws Throwable {
		AtomicReference<MemoryArea> area = new AtomicReference<>();
		Runnable heapLogic = () -> {
		};
		// The no-heap thread and its logic are made while immortal memory is the current area.
		inRealtimeThread(() -> ImmortalMemory.instance().executeInArea(() -> {
			// Records the area that a newly allocated Object lands in.
			Runnable logic = () -> area.set(MemoryArea.getMemoryArea(new Object()));
			NoHeapRealtimeThread t = new NoHeapRealtimeThread(null, null, null, ImmortalMemory.instance(), null, logic);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// heapLogic was made by the test thread before entering immortal memory, and a no-heap
			// thread refuses it.
			assertThrows(IllegalArgumentException.class,
					() -> new NoHeapRealtimeThread(null, null, null, ImmortalMemory.instance(), null, heapLogic));
		}));
		assertSame(ImmortalMemory.instance(), area.get());
		// A no-heap thread refuses the heap as its memory area.
		assertThrows(IllegalArgumentException.class, () -> new NoHeapRealtimeThread(null, HeapMemory.instance()));
	}
}
