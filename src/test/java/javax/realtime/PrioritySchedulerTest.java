/*
 * Checks the fixed-priority scheduler singleton: its 11..38 range with normal priority 20, its
 * role as the default scheduler, and its feasibility set. The per-thread range lookups answer
 * plain threads in java.lang.Thread terms and reject threads owned by another scheduler.
 * OtherScheduler gives a second policy so a thread can be moved off the priority scheduler. The
 * first test swaps the static default scheduler and restores it in a finally block. The second
 * removes each thread it admitted, because later tests read both the default and the feasibility
 * set.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PrioritySchedulerTest {

	/** A scheduler of another policy. */
	static class OtherScheduler extends Scheduler {
		public void fireSchedulable(Schedulable s) {
		}

		public String getPolicyName() {
			return "other";
		}

		public boolean isFeasible() {
			return true;
		}

		public boolean setIfFeasible(Schedulable s, ReleaseParameters r, MemoryParameters m) {
			return false;
		}

		public boolean setIfFeasible(Schedulable s, ReleaseParameters r, MemoryParameters m,
				ProcessingGroupParameters g) {
			return false;
		}

		public boolean setIfFeasible(Schedulable s, SchedulingParameters p, ReleaseParameters r,
				MemoryParameters m, ProcessingGroupParameters g) {
			return false;
		}

		protected boolean addToFeasibility(Schedulable s) {
			return false;
		}

		protected boolean removeFromFeasibility(Schedulable s) {
			return false;
		}
	}

	@Test
	void answersItsPrioritiesAndPolicyAndServesAsDefault() throws Throwable {
		PriorityScheduler ps = PriorityScheduler.instance();
		assertEquals(38, ps.getMaxPriority());
		assertEquals(11, ps.getMinPriority());
		assertEquals(20, ps.getNormPriority());
		assertEquals("Fixed Priority", ps.getPolicyName());
		assertSame(ps, Scheduler.getDefaultScheduler());
		Thread plain = new Thread(() -> {
		});
		RealtimeThread rt = new RealtimeThread();
		assertEquals(38, PriorityScheduler.getMaxPriority(rt));
		assertEquals(11, PriorityScheduler.getMinPriority(rt));
		// A null thread gets the scheduler's own normal priority, 20, not the java.lang.Thread
		// value.
		assertEquals(20, PriorityScheduler.getNormPriority(null));
		// A plain java.lang.Thread gets its group's maximum, 1 as minimum and 5 as normal.
		assertEquals(plain.getThreadGroup().getMaxPriority(), PriorityScheduler.getMaxPriority(plain));
		assertEquals(1, PriorityScheduler.getMinPriority(plain));
		assertEquals(5, PriorityScheduler.getNormPriority(plain));
		assertThrows(UnsupportedOperationException.class, () -> ps.fireSchedulable(rt));

		// Once the thread belongs to another scheduler, the static lookups refuse it with
		// IllegalArgumentException.
		rt.setScheduler(new OtherScheduler());
		assertThrows(IllegalArgumentException.class, () -> PriorityScheduler.getMaxPriority(rt));
		assertThrows(SecurityException.class, () -> Scheduler.setDefaultScheduler(new OtherScheduler()));

		// A subclass's range applies to the threads that take it as the default scheduler.
		PriorityScheduler narrow = new PriorityScheduler() {
			public int getMaxPriority() {
				return 30;
			}
		};
		Scheduler.setDefaultScheduler(narrow);
		try {
			// Passing null leaves the current default in place, as the next assertion shows.
			Scheduler.setDefaultScheduler(null);
			assertSame(narrow, Scheduler.getDefaultScheduler());
			RealtimeThread t = new RealtimeThread();
			assertSame(narrow, t.getScheduler());
			assertEquals(30, PriorityScheduler.getMaxPriority(t));
			// 35 lies inside the base 11..38 range but above the subclass's 30, so building
			// against the new default fails.
			assertThrows(IllegalArgumentException.class, () -> new RealtimeThread(new PriorityParameters(35)));
		} finally {
			// Puts the singleton back, since the default is static and later tests expect it.
			Scheduler.setDefaultScheduler(ps);
		}
	}

	@Test
	void feasibilityCountsTheMembersWhoseReleaseIsNotFeasible() {
		PriorityScheduler ps = PriorityScheduler.instance();
		PeriodicParameters periodic = new PeriodicParameters(new RelativeTime(10, 0));
		// Periodic release with a 10 ms period, which the scheduler counts as feasible.
		RealtimeThread feasible = new RealtimeThread(null, periodic);
		RealtimeThread aperiodic = new RealtimeThread();
		try {
			assertTrue(ps.isFeasible());
			// The first add admits the thread; adding the same member again returns false.
			assertTrue(feasible.addIfFeasible());
			assertFalse(feasible.addIfFeasible());
			assertFalse(aperiodic.addIfFeasible());
			// addToFeasibility reports false for the aperiodic thread, and from then on the whole
			// set reports infeasible.
			assertFalse(aperiodic.addToFeasibility());
			assertFalse(ps.isFeasible());
			// While an infeasible member is present, changes through setIfFeasible are refused.
			assertFalse(periodic.setIfFeasible(new RelativeTime(20, 0), null, null));
			assertFalse(feasible.setIfFeasible(periodic, (MemoryParameters) null));
			// The only infeasible member becoming feasible makes the set feasible again.
			assertTrue(aperiodic.setReleaseParametersIfFeasible(new PeriodicParameters(new RelativeTime(5, 0))));
			assertTrue(ps.isFeasible());
			// A null deadline takes the new 20 ms period, as the next line shows.
			assertTrue(periodic.setIfFeasible(new RelativeTime(20, 0), new RelativeTime(1, 0), null));
			assertEquals(new RelativeTime(20, 0), periodic.getDeadline());
			// Scheduling and release parameters are replaced together when feasible, so the
			// priority becomes 12.
			assertTrue(ps.setIfFeasible(feasible, new PriorityParameters(12), periodic, null, null));
			assertEquals(12, ((PriorityParameters) feasible.getSchedulingParameters()).getPriority());
			assertThrows(IllegalArgumentException.class, () -> ps.setIfFeasible(null, periodic, null));
			RealtimeThread foreign = new RealtimeThread();
			foreign.setScheduler(new OtherScheduler());
			assertThrows(IllegalArgumentException.class, () -> ps.setIfFeasible(foreign, periodic, null));
		} finally {
			// Removal returns true for current members and empties the shared set for other tests.
			assertTrue(feasible.removeFromFeasibility());
			assertTrue(aperiodic.removeFromFeasibility());
		}
		// A second removal of the same thread returns false.
		assertFalse(feasible.removeFromFeasibility());
		assertTrue(ps.isFeasible());
	}
}
