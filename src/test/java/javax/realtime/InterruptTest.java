/*
 * Checks that interrupting a RealtimeThread throws the generic AsynchronouslyInterruptedException
 * into doInterruptible logic and into waitForNextPeriodInterruptible. Threads are started and
 * joined through helpers of AsynchronouslyInterruptedExceptionTest. A failure inside the thread
 * comes back through the one-element failure array, and finish rethrows it.
 */
package javax.realtime;

import static javax.realtime.AsynchronouslyInterruptedExceptionTest.finish;
import static javax.realtime.AsynchronouslyInterruptedExceptionTest.start;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.realtime.AsynchronouslyInterruptedExceptionTest.Logic;

import org.junit.jupiter.api.Test;

class InterruptTest {

	@Test
	void interruptThrowsTheGenericAieIntoAnInterruptibleRun() throws Throwable {
		Throwable[] failure = new Throwable[1];
		Logic logic = new Logic(-1);
		RealtimeThread t = start(() -> {
			assertTrue(new AsynchronouslyInterruptedException().doInterruptible(logic));
			// The logic's record must end with the generic exception, the one that interrupt
			// delivers.
			assertEquals(List.of(true, AsynchronouslyInterruptedException.getGeneric()), logic.seen);
		}, failure);
		logic.awaitStart();
		t.interrupt();
		finish(t, failure);
	}

	@Test
	void waitForNextPeriodInterruptibleThrowsTheGenericAie() throws Throwable {
		Throwable[] failure = new Throwable[1];
		CountDownLatch released = new CountDownLatch(1);
		RealtimeThread t = start(() -> {
			// A 10 s period keeps the next release far off, so only the interrupt can end the
			// second wait within the 5 s bound checked below.
			RealtimeThread.currentRealtimeThread().setReleaseParameters(new PeriodicParameters(new RelativeTime(10000, 0)));
			assertTrue(RealtimeThread.waitForNextPeriodInterruptible());
			released.countDown();
			long start = System.nanoTime();
			AsynchronouslyInterruptedException generic = AsynchronouslyInterruptedException.getGeneric();
			assertSame(generic, assertThrows(AsynchronouslyInterruptedException.class,
					RealtimeThread::waitForNextPeriodInterruptible));
			assertTrue(System.nanoTime() - start < 5_000_000_000L);
			// Still pending and enabled: the next call ends at once.
			assertThrows(AsynchronouslyInterruptedException.class, RealtimeThread::waitForNextPeriodInterruptible);
		}, failure);
		// Waits for the first release, then sleeps 100 ms so the thread is most likely in its
		// second wait when the interrupt arrives.
		assertTrue(released.await(20, TimeUnit.SECONDS));
		Thread.sleep(100);
		t.interrupt();
		finish(t, failure);
	}
}
