/*
 * Runs Program, which fires an AsyncEvent and enters a scope in a realtime thread, under different
 * values of the com.ibm.realtime.trace.Properties system property. It then checks which trace
 * records appear in the output. records parses each "component number text" line, uses the number
 * to index that component's GlobalTracePoints table and checks the text against the point's
 * format. assertOnly checks that every point seen passes the filter the specification should
 * select.
 */
package com.ibm.realtime.trace;

import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.LTMemory;
import javax.realtime.RealtimeThread;
import javax.realtime.StartupTest;

import org.junit.jupiter.api.Test;

class RealtimeTraceTest {

	private static final Map<String, TracePoint[]> TABLES = Map.of("ae", GlobalTracePoints.aeTracePoints, "scopes",
			GlobalTracePoints.scopesTracePoints, "threads", GlobalTracePoints.threadsTracePoints, "timers",
			GlobalTracePoints.timersTracePoints);

	private static String run(String spec) throws Exception {
		return StartupTest.run(Program.class, "-Dcom.ibm.realtime.trace.Properties=" + spec);
	}

	/** The points each component wrote, after checking each record against its point's template. */
	private static Map<String, Set<Integer>> records(String out) {
		Map<String, Set<Integer>> seen = new TreeMap<>();
		Matcher m = Pattern.compile("(?m)^(ae|scopes|threads|timers) (\\d+) (.*)$").matcher(out);
		while (m.find()) {
			TracePoint p = TABLES.get(m.group(1))[Integer.parseInt(m.group(2))];
			// Only the format text before the first % is fixed, so that prefix is what the record
			// must start with.
			assertTrue(m.group(3).startsWith(p.getFormatString().split("%")[0]), m.group());
			seen.computeIfAbsent(m.group(1), k -> new TreeSet<>()).add(p.getTracePointId());
		}
		return seen;
	}

	private static void assertOnly(String component, Predicate<TracePoint> enabled, Set<Integer> seen) {
		assertTrue(Arrays.stream(TABLES.get(component)).filter(enabled).map(TracePoint::getTracePointId).collect(toSet())
				.containsAll(seen), component + " " + seen);
	}

	@Test
	void exactlyTheEnabledPointsAreTraced() throws Exception {
		// The spec enables ae entry and exit points, scopes ids 0x28 to 0x2b (40 to 43) and
		// threads points at level 1. It also names an unknown component, bogus, which adds no
		// records, while timers is never named.
		String out = run("ae{entry,exit},scopes{(0x28-0x2b)},bogus{all},threads{level=1}");
		Map<String, Set<Integer>> seen = records(out);
		assertEquals(Set.of("ae", "scopes", "threads"), seen.keySet());
		assertOnly("ae", p -> p.getTraceType() != TracePoint.TYPE_EVENT, seen.get("ae"));
		assertTrue(seen.get("ae").containsAll(Set.of(2, 3, 25, 26)));
		// Reads the hex identity hash that Program prints after "event ", so the fire entry record
		// can be matched to that object.
		String event = out.substring(out.indexOf("event ") + 6, out.indexOf('\n', out.indexOf("event ")));
		assertTrue(out.contains("\nae 25 2 Entry AsyncEvent.fire() thisObj=0x" + event + "\n"));
		// Of the range 40 to 43, this program hits only 42 and 43.
		assertEquals(Set.of(42, 43), seen.get("scopes"));
		assertOnly("threads", p -> p.getTraceLevel() == TracePoint.LEVEL_MIN, seen.get("threads"));
		assertTrue(seen.get("threads").containsAll(Set.of(18, 19, 39, 40)));

		// 0x38 is 56, so scope point 56 is the only one enabled.
		seen = records(run("threads{all},ae{event},scopes{0x38}"));
		assertEquals(Set.of("ae", "scopes", "threads"), seen.keySet());
		assertOnly("ae", p -> p.getTraceType() == TracePoint.TYPE_EVENT, seen.get("ae"));
		assertEquals(Set.of(56), seen.get("scopes"));
		assertTrue(seen.get("threads").containsAll(Set.of(18, 19, 38, 39, 40)));

		// Malformed levels and ids are skipped; the rest of the specification still applies.
		seen = records(run("ae{level=,entry},scopes{0xZZ,0x38},threads{(0x2)}"));
		// threads{(0x2)} yields no threads records, so that component is missing from the keys.
		assertEquals(Set.of("ae", "scopes"), seen.keySet());
		assertOnly("ae", p -> p.getTraceType() == TracePoint.TYPE_ENTRY, seen.get("ae"));
		assertEquals(Set.of(56), seen.get("scopes"));
	}

	@Test
	void withoutThePropertyNothingIsTraced() throws Exception {
		String out = StartupTest.run(Program.class);
		// The "event " line shows that Program did run, so the empty result means no records
		// rather than no output.
		assertTrue(records(out).isEmpty() && out.contains("event "), out);
	}

	/** Fires an event, starts a realtime thread and enters a scope in it. */
	public static class Program {
		public static void main(String[] args) throws Exception {
			CountDownLatch handled = new CountDownLatch(1);
			AsyncEvent event = new AsyncEvent();
			event.addHandler(new AsyncEventHandler(handled::countDown));
			event.fire();
			handled.await();
			System.out.println("event " + Integer.toHexString(System.identityHashCode(event)));
			RealtimeThread t = new RealtimeThread() {
				public void run() {
					new LTMemory(4096).enter(() -> {});
				}
			};
			t.start();
			t.join();
		}
	}
}
