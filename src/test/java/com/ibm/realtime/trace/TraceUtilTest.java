/*
 * Runs TraceUtil.main with captured standard output and checks the trace point tables it lists,
 * the usage text and the message for an unknown component.
 */
package com.ibm.realtime.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TraceUtilTest {

	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			TraceUtil.main(args);
		} finally {
			// The finally block puts the original System.out back even if main throws.
			System.setOut(old);
		}
		return out.toString();
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty strings, so an occurrence at the very end still
		// counts; part is used as a regular expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	void listsEveryTableOrTheNamedOnes() {
		String all = run();
		assertEquals(4, count(all, " Trace points for "));
		assertEquals(193, count(all, "\n0x"));
		assertTrue(all.indexOf("for ae") < all.indexOf("for scopes"));

		String two = run("timers", "ae");
		assertTrue(two.startsWith(" Trace points for timers\nTPID\tType\tLevel\tFormat\n"));
		assertTrue(two.contains(" Trace points for ae"));
		// The two named tables together list 62 points, out of 193 for all four.
		assertEquals(29 + 33, count(two, "\n0x"));
		assertTrue(two.contains("0x0\tEntry\tMod\t2 Entry AsyncEventHandler() allocatedfromArea=0x%llx"));
	}

	@Test
	void printsUsageAndRefusesUnknownNames() {
		String usage = run("help");
		assertTrue(usage.startsWith("Usage: java com.ibm.realtime.trace.TraceUtil"));
		for (String option : new String[] {"\tae ", "\tscopes ", "\ttimers ", "\tthreads "}) {
			assertTrue(usage.contains(option), option);
		}
		assertEquals(" No tracepoints found for timer\n", run("timer"));
	}
}
