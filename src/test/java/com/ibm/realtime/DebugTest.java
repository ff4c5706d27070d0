/*
 * Checks the Debug property readers against system properties set just before. Booleans are true
 * only for a value such as "TRUE", and the number readers return their default when the value is
 * missing or does not parse.
 */
package com.ibm.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DebugTest {

	@Test
	void propertyReadersAnswerTheSystemProperties() {
		System.setProperty("debugtest.flag", "TRUE");
		System.setProperty("debugtest.number", "12");
		System.setProperty("debugtest.bad", "x");
		assertTrue(Debug.getBoolean("debugtest.flag"));
		assertFalse(Debug.getBoolean("debugtest.number"));
		assertEquals(12, Debug.getInteger("debugtest.number", 3));
		// "x" does not parse as an integer, so the default 3 comes back.
		assertEquals(3, Debug.getInteger("debugtest.bad", 3));
		assertEquals(12L, Debug.getLong("debugtest.number", 4));
		assertEquals(4L, Debug.getLong("debugtest.missing", 4));
		assertEquals("x", Debug.getProperty("debugtest.bad"));
		assertNull(Debug.getProperty("debugtest.missing"));
		assertFalse(Debug.disableNHRT);
	}
}
