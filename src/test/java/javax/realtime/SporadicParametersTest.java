/*
 * Fires a sporadic handler's event twice at once and then again after its 300 ms minimum
 * interarrival time. It checks, for each MIT violation behaviour, how many releases run and, for
 * SAVE, when they start. Release start times are taken in milliseconds from System.nanoTime
 * through now.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SporadicParametersTest {

	static long now() {
		return System.nanoTime() / 1000000;
	}

	/** MIT 300 ms: two fires at once, then one after the MIT has passed. */
	@ParameterizedTest
	@ValueSource(strings = { "EXCEPT", "IGNORE", "REPLACE", "SAVE" })
	void violationBehaviours(String name) throws Exception {
		// Interning lets the behaviour be compared with == against the string literals below.
		String behaviour = name.intern();
		SporadicParameters release = new SporadicParameters(new RelativeTime(300, 0));
		// A new SporadicParameters starts with the save behaviour.
		assertSame(SporadicParameters.mitViolationSave, release.getMitViolationBehavior());
		release.setMitViolationBehavior(behaviour);
		List<Long> starts = new CopyOnWriteArrayList<>();
		AsyncEvent event = new AsyncEvent();
		event.addHandler(new AsyncEventHandler(null, release, null, null, null, () -> starts.add(now())));
		long firstFire = now();
		event.fire();
		// Under EXCEPT, the second fire, which arrives within the MIT, throws. Every other
		// behaviour accepts it.
		if (behaviour == "EXCEPT") {
			assertThrows(MITViolationException.class, event::fire);
		} else {
			event.fire();
		}
		Thread.sleep(400);
		event.fire();
		// SAVE gets a longer wait because its saved releases are spaced one MIT apart, for example
		// at 0, at least 300 and at least 600 ms after the first fire.
		Thread.sleep(behaviour == "SAVE" ? 1000 : 300);
		// SAVE keeps all three arrivals. The other behaviours lose the second one (thrown, ignored
		// or replaced), leaving 2 releases.
		assertEquals(behaviour == "SAVE" ? 3 : 2, starts.size(), starts.toString());
		if (behaviour == "SAVE") {
			assertTrue(starts.get(1) >= firstFire + 300, "second release not delayed");
			assertTrue(starts.get(2) >= firstFire + 600, "third release not delayed");
		}
		assertThrows(IllegalArgumentException.class, () -> release.setMitViolationBehavior("DROP"));
		// An unknown behaviour name and a zero interarrival time are both rejected.
		assertThrows(IllegalArgumentException.class, () -> release.setMinimumInterarrival(new RelativeTime()));
	}
}
