/*
 * Runs Periodic in a separate JVM with J9RT_DEBUG options and checks the trace it prints. The
 * first test parses each waitForNextPeriod checkpoint report and checks that its times are in
 * order and that its releases are whole periods apart. The second test checks how thresholds,
 * unknown option names and malformed values are handled.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class J9DebugTest {

	/**
	 * 50 ms in nanoseconds; Periodic divides it by 1,000,000 to give its period in milliseconds.
	 */
	private static final long PERIOD = 50000000;

	/**
	 * Strips grouping commas, so "1,234,567" becomes 1234567.
	 */
	private static long nanos(String grouped) {
		return Long.parseLong(grouped.replace(",", ""));
	}

	@Test
	void periodicThreadPrintsItsCheckpoints() throws Exception {
		String out = StartupTest.run(Periodic.class, "-DJ9RT_DEBUG=tracePeriodicThread");
		// Matches one or more waitForNextPeriod lines followed by the wait, wake, return and
		// expected-release times, captured as groups 2 to 5.
		Matcher m = Pattern.compile("Checkpoints for waitForNextPeriod\n(   waitForNextPeriod at [\\d,]+\n)+   wait at ([\\d,]+)\n"
				+ "   wake at ([\\d,]+)\n   return at ([\\d,]+)\n   expected release at ([\\d,]+)\n").matcher(out);
		int reports = 0;
		long release = 0;
		for (; m.find(); reports++) {
			long wait = nanos(m.group(2)), wake = nanos(m.group(3)), back = nanos(m.group(4)), expected = nanos(m.group(5));
			assertTrue(wait <= wake && wake <= back && expected <= back, m.group());
			// Releases are a whole number of periods apart.
			assertTrue(release == 0 || expected > release && (expected - release) % PERIOD == 0, m.group());
			release = expected;
		}
		// Splitting on "Checkpoints" gives reports + 1 pieces only if every report in the output
		// matched the pattern.
		assertTrue(reports >= 1 && out.split("Checkpoints").length == reports + 1, out);
		assertFalse(out.contains("overrun"));
	}

	@Test
	void optionsNeedTheirThresholdAndIgnoreUnknownNames() throws Exception {
		String out = StartupTest.run(Periodic.class, "-DJ9RT_DEBUG=traceSleepOverruns=0");
		// A threshold of 0 reports every sleep as an overrun, and without tracePeriodicThread no
		// checkpoints are printed.
		assertTrue(out.contains("Sleep overrun of ") && !out.contains("Checkpoints"), out);
		// A threshold option given last, with no value, stays off.
		out = StartupTest.run(Periodic.class, "-DJ9RT_DEBUG=bogus:tracePeriodicThread:traceSleepOverruns");
		assertTrue(out.contains("Checkpoints") && !out.contains("overrun"), out);
		// A malformed threshold is reported, and the rest of the start-up still runs.
		out = StartupTest.run(Periodic.class, "-DJ9RT_DEBUG=traceSleepOverruns=abc");
		assertTrue(out.contains("NumberFormatException") && !out.contains("MemoryAccessError"), out);
	}

	/** A periodic thread that waits for four releases. */
	public static class Periodic {
		public static void main(String[] args) throws InterruptedException {
			// No scheduling parameters; release parameters with a null start and a 50 ms period.
			RealtimeThread t = new RealtimeThread(null, new PeriodicParameters(null, new RelativeTime(PERIOD / 1000000, 0))) {
				public void run() {
					for (int i = 0; i < 4; i++) {
						waitForNextPeriod();
					}
				}
			};
			t.start();
			t.join();
		}
	}
}
