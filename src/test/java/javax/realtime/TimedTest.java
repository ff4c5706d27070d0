/*
 * Runs Logic under a Timed on a realtime thread, first with a 10 s budget it stays within and then
 * with a 200 ms budget it overruns. The test checks what Logic recorded in each case and how long
 * the interrupted run took.
 */
package javax.realtime;

import static javax.realtime.AsynchronouslyInterruptedExceptionTest.inRealtimeThread;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.realtime.AsynchronouslyInterruptedExceptionTest.Logic;

import org.junit.jupiter.api.Test;

class TimedTest {

	@Test
	void timedInterruptsOnlyLogicThatOutlastsItsTime() throws Throwable {
		inRealtimeThread(() -> {
			Timed timed = new Timed(new RelativeTime(10000, 0));
			Logic quick = new Logic(20);
			// quick ends within its 10 s budget, so its record ends with "end".
			assertTrue(timed.doInterruptible(quick));
			assertEquals(List.of(true, "end"), quick.seen);
			// The same Timed is reused with a 200 ms budget.
			timed.resetTime(new RelativeTime(200, 0));
			Logic slow = new Logic(-1);
			long start = System.nanoTime();
			assertTrue(timed.doInterruptible(slow));
			long ms = (System.nanoTime() - start) / 1000000;
			// slow records the Timed itself in place of "end", which shows it was interrupted by
			// this timer.
			assertEquals(List.of(true, timed), slow.seen);
			// The run took at least about 200 ms, with 5 ms of slack, and well under 15 s.
			assertTrue(ms >= 195 && ms < 15000, ms + " ms");
		});
	}
}
