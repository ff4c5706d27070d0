/*
 * Checks the byte totals SizeEstimator gives for object fields, reference and primitive arrays,
 * and other estimators added in whole or in multiples. It also checks that invalid input is
 * refused and leaves the total at zero.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SizeEstimatorTest {

	/**
	 * It has one int and one long field, giving the 20 unaligned bytes worked out below.
	 */
	static class Pair {
		int a;
		long b;
	}

	@Test
	void estimatesObjectsArraysAndOtherEstimators() {
		SizeEstimator s = new SizeEstimator();
		s.reserve(Pair.class, 3);           // 8 + 4 + 8 = 20, aligned to 24, three times
		assertEquals(72, s.getEstimate());
		s.reserveArray(3);                  // 20 + 3 * 4 = 32
		s.reserveArray(5, byte.class);      // 20 + 5 = 25, aligned to 32
		assertEquals(136, s.getEstimate());

		SizeEstimator total = new SizeEstimator();
		total.reserve(s);
		total.reserve(s, 2);
		// s is added once and then twice, so the total is three times its 136 bytes.
		assertEquals(3 * 136, total.getEstimate());
	}

	@Test
	void refusesWhatItCannotEstimate() {
		SizeEstimator s = new SizeEstimator();
		assertThrows(IllegalArgumentException.class, () -> s.reserve((Class) null, 1));
		assertThrows(IllegalArgumentException.class, () -> s.reserveArray(-1));
		assertThrows(IllegalArgumentException.class, () -> s.reserveArray(3, String.class));
		// None of the refused calls added anything to the estimate.
		assertEquals(0, s.getEstimate());
	}
}
