package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class SporadicParametersTest {

	static long now() {
		return System.nanoTime() / 1000000;
	}

	/** MIT 300 ms: two fires at once, then one after the MIT has passed. */
	@ParameterizedTest
	@ValueSource(strings = { "EXCEPT", "IGNORE", "REPLACE", "SAVE" })
	void violationBehaviours(String name) throws Exception {
		String behaviour = name.intern();
		SporadicParameters release = new SporadicParameters(new RelativeTime(300, 0));
		assertSame(SporadicParameters.mitViolationSave, release.getMitViolationBehavior());
		release.setMitViolationBehavior(behaviour);
		List<Long> starts = new CopyOnWriteArrayList<>();
		AsyncEvent event = new AsyncEvent();
		event.addHandler(new AsyncEventHandler(null, release, null, null, null, () -> starts.add(now())));
		long firstFire = now();
		event.fire();
		if (behaviour == "EXCEPT") {
			assertThrows(MITViolationException.class, event::fire);
		} else {
			event.fire();
		}
		Thread.sleep(400);
		event.fire();
		Thread.sleep(behaviour == "SAVE" ? 1000 : 300);
		assertEquals(behaviour == "SAVE" ? 3 : 2, starts.size(), starts.toString());
		if (behaviour == "SAVE") {
			assertTrue(starts.get(1) >= firstFire + 300, "second release not delayed");
			assertTrue(starts.get(2) >= firstFire + 600, "third release not delayed");
		}
		assertThrows(IllegalArgumentException.class, () -> release.setMitViolationBehavior("DROP"));
		assertThrows(IllegalArgumentException.class, () -> release.setMinimumInterarrival(new RelativeTime()));
	}

	/** Saved arrivals keep their own deadlines: MIT 400, deadline 1000, four fires at once. */
	@Test
	void savedArrivalsMissOnlyTheirOwnDeadlines() throws Exception {
		List<Long> misses = new CopyOnWriteArrayList<>(), starts = new CopyOnWriteArrayList<>();
		AsyncEventHandler miss = new AsyncEventHandler(() -> misses.add(now()));
		SporadicParameters release = new SporadicParameters(new RelativeTime(400, 0), null, new RelativeTime(1000, 0), null, miss);
		AsyncEvent event = new AsyncEvent();
		event.addHandler(new AsyncEventHandler(null, release, null, null, null, () -> starts.add(now())));
		long fired = now();
		for (int i = 0; i < 4; i++) {
			event.fire();
		}
		Thread.sleep(1800);
		assertEquals(4, starts.size());
		assertTrue(starts.get(3) >= fired + 1200);
		assertEquals(1, misses.size(), "misses " + misses + " starts " + starts + " fired " + fired);
		assertTrue(misses.get(0) >= fired + 1000);
	}
}
