/*
 * Checks ImmortalProperties. Entries are allocated in immortal memory, and stored keys and values
 * are interned. Serialization yields a plain Properties unless replacement is turned off.
 */
package com.ibm.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryArea;
import javax.realtime.RealtimeThread;

import org.junit.jupiter.api.Test;

class ImmortalPropertiesTest {

	/** Records the area current when the table hashes it, which is where the entry is made. */
	static class Key {
		MemoryArea hashedIn;

		/**
		 * The constant hash keeps every Key in one bucket. The call records which area was current
		 * while the table hashed it.
		 */
		public int hashCode() {
			hashedIn = RealtimeThread.getCurrentMemoryArea();
			return 1;
		}
	}

	static Object serialized(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	void putStoresInternedEntriesFromImmortalMemory() throws Exception {
		ImmortalProperties defaults = new ImmortalProperties();
		defaults.put("d", "default");
		ImmortalProperties p = new ImmortalProperties(defaults);
		// A rise in immortal memory consumed shows that the put allocated its entry there, not in
		// the caller's area.
		long before = ImmortalMemory.instance().memoryConsumed();
		assertNull(p.put(new String("key"), new String("value")));
		assertTrue(ImmortalMemory.instance().memoryConsumed() > before);
		// Fresh String objects were stored, so getting back the literal itself shows the value was
		// interned.
		assertSame("value", p.getProperty("key"));
		assertSame("key", p.stringPropertyNames().stream().filter("key"::equals).findFirst().get());
		assertSame("value", p.put("key", "other"));
		Key key = new Key();
		p.put(key, "x");
		assertSame(ImmortalMemory.instance(), key.hashedIn);
		// Removing the Key keeps it out of the serialized copies below.
		p.remove(key);

		// With replacement on, the copy is a plain Properties that still holds both the entries
		// and the defaults.
		Properties copy = (Properties) serialized(p);
		assertSame(Properties.class, copy.getClass());
		assertEquals("other", copy.getProperty("key"));
		assertEquals("default", copy.getProperty("d"));
		// With replacement off, the class survives serialization as ImmortalProperties.
		p.enableReplacement(false);
		copy = (Properties) serialized(p);
		assertSame(ImmortalProperties.class, copy.getClass());
		assertEquals("default", copy.getProperty("d"));
	}
}
