/*
 * Sends real SIGUSR1 signals to this process and checks that registered handlers run once per
 * signal until removed. caught reads the kernel's caught-signal mask to see whether a handler is
 * installed, usr1 signals this process with the kill command, and await polls a counter until a
 * handler has run enough times.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class POSIXSignalHandlerTest {

	/**
	 * Bit n-1 of the mask stands for signal n.
	 */
	private static final long USR1_BIT = 1L << 9;	// Linux SIGUSR1 is 10

	/** The process's caught-signal mask, as the kernel reports it. */
	private static long caught() throws Exception {
		for (String line : Files.readAllLines(Path.of("/proc/self/status"))) {
			if (line.startsWith("SigCgt:")) {
				// The mask follows the 7-character "SigCgt:" prefix in hex; it is parsed as
				// unsigned because the top bit may be set.
				return Long.parseUnsignedLong(line.substring(7).trim(), 16);
			}
		}
		throw new AssertionError("no SigCgt");
	}

	private static void usr1() throws Exception {
		String pid = Long.toString(ProcessHandle.current().pid());
		assertEquals(0, new ProcessBuilder("kill", "-USR1", pid).inheritIO().start().waitFor());
	}

	private static void await(AtomicInteger count, int n) throws InterruptedException {
		// Polls every 10 ms for up to 20 s; on timeout the assertion fails with the count reached.
		for (long end = System.nanoTime() + 20_000_000_000L; count.get() < n && System.nanoTime() < end;) {
			Thread.sleep(10);
		}
		assertEquals(n, count.get());
	}

	@Test
	void realSignalsRunHeapAndNoHeapHandlersOnceEachUntilRemoved() throws Exception {
		// Records whether SIGUSR1 was caught beforehand, so the end of the test can check that
		// state comes back.
		long before = caught() & USR1_BIT;
		AtomicInteger heapRuns = new AtomicInteger();
		AtomicInteger noHeapRuns = new AtomicInteger();
		AsyncEventHandler heap = new AsyncEventHandler(heapRuns::incrementAndGet);
		AsyncEventHandler[] noHeap = new AsyncEventHandler[1];
		// The no-heap handler is created in immortal memory.
		ImmortalMemory.instance().executeInArea(
				() -> noHeap[0] = new AsyncEventHandler(true, noHeapRuns::incrementAndGet));

		POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, heap);
		POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, noHeap[0]);
		// Adding the handlers makes the process catch SIGUSR1.
		assertEquals(USR1_BIT, caught() & USR1_BIT);
		for (int i = 1; i <= 2; i++) {
			usr1();
			await(heapRuns, i);
			await(noHeapRuns, i);
		}

		POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, heap);
		usr1();
		await(noHeapRuns, 3);
		// Leaves time for a heap run that should not happen to show up before the counts are
		// checked.
		Thread.sleep(200);
		assertEquals(2, heapRuns.get());
		assertEquals(3, noHeapRuns.get());

		// Setting a null handler clears SIGUSR1, so the caught bit returns to its earlier state.
		POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGUSR1, null);
		assertEquals(before, caught() & USR1_BIT);
	}

	@Test
	void undefinedSignalsNullHandlersAndRefusedSignalsAreRejected() throws Exception {
		AsyncEventHandler h = new AsyncEventHandler();
		assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(33, h));
		assertThrows(IllegalArgumentException.class,
				() -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, null));
		// Uncatchable, used by HotSpot itself, or missing on Linux
		for (int signal : new int[] { POSIXSignalHandler.SIGKILL, POSIXSignalHandler.SIGUSR2,
				POSIXSignalHandler.SIGEMT }) {
			assertThrows(UnsupportedOperationException.class, () -> POSIXSignalHandler.addHandler(signal, h));
		}
	}
}
