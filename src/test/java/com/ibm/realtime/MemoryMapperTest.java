/*
 * Maps a temporary file through MemoryMapper and checks DirectMemoryAccess reads and writes of
 * every primitive width, plain and Atomic, against a ByteBuffer holding the same values in native
 * byte order. setAll writes the 64-byte pattern, checkAll reads it back, and after flush the
 * file's bytes are compared with the buffer's array. The tests also cover a section mapped at an
 * offset, read-only and private mappings, bounds checks at both ends of a segment, and a missing
 * file. Each mapping is unmapped at the end of its test.
 */
package com.ibm.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryMapperTest {

	@TempDir
	Path dir;

	private final MemoryMapper mm = MemoryMapper.instance();

	/** One value of every width, plain and Atomic, laid out as setAll writes them. */
	private static ByteBuffer expected() {
		ByteBuffer e = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
		// Each value sits at an offset that is a multiple of its width: bytes 0-1, chars 2 and 4,
		// shorts 6 and 8, ints 12 and 16, longs 24 and 32, floats 40 and 44, doubles 48 and 56.
		// Bytes 10-11 and 20-23 stay zero.
		e.put(0, (byte) 0x81).put(1, (byte) 0x7f).putChar(2, 'x').putChar(4, '\u20ac');
		e.putShort(6, (short) -2).putShort(8, (short) 0x1234).putInt(12, 0xcafebabe).putInt(16, -7);
		e.putLong(24, 0x0123456789abcdefL).putLong(32, Long.MIN_VALUE + 5);
		e.putFloat(40, 1.5f).putFloat(44, -0.25f).putDouble(48, Math.PI).putDouble(56, -1e300);
		return e;
	}

	private static void setAll(DirectMemoryAccess m, ByteBuffer e) throws ReadOnlySegmentException {
		m.setByte(0, e.get(0));
		m.setByteAtomic(1, e.get(1));
		m.setChar(2, e.getChar(2));
		m.setCharAtomic(4, e.getChar(4));
		m.setShort(6, e.getShort(6));
		m.setShortAtomic(8, e.getShort(8));
		m.setInt(12, e.getInt(12));
		m.setIntAtomic(16, e.getInt(16));
		m.setLong(24, e.getLong(24));
		m.setLongAtomic(32, e.getLong(32));
		m.setFloat(40, e.getFloat(40));
		m.setFloatAtomic(44, e.getFloat(44));
		m.setDouble(48, e.getDouble(48));
		m.setDoubleAtomic(56, e.getDouble(56));
	}

	private static void checkAll(DirectMemoryAccess m, ByteBuffer e) {
		assertEquals(e.get(0), m.getByte(0));
		assertEquals(e.get(1), m.getByteAtomic(1));
		assertEquals(e.getChar(2), m.getChar(2));
		assertEquals(e.getChar(4), m.getCharAtomic(4));
		assertEquals(e.getShort(6), m.getShort(6));
		assertEquals(e.getShort(8), m.getShortAtomic(8));
		assertEquals(e.getInt(12), m.getInt(12));
		assertEquals(e.getInt(16), m.getIntAtomic(16));
		assertEquals(e.getLong(24), m.getLong(24));
		assertEquals(e.getLong(32), m.getLongAtomic(32));
		assertEquals(e.getFloat(40), m.getFloat(40));
		assertEquals(e.getFloat(44), m.getFloatAtomic(44));
		assertEquals(e.getDouble(48), m.getDouble(48));
		assertEquals(e.getDouble(56), m.getDoubleAtomic(56));
	}

	/**
	 * Reads the whole file and copies the 64 bytes starting at from, so the file must hold at
	 * least from + 64 bytes.
	 */
	private static byte[] range(Path file, int from) throws Exception {
		return Arrays.copyOfRange(Files.readAllBytes(file), from, from + 64);
	}

	@Test
	void mapsWholeFileAndSectionsAndWritesReachTheFile() throws Exception {
		Path file = Files.write(dir.resolve("data.bin"), new byte[8192]);
		ByteBuffer e = expected();

		// Whole file: page-aligned base, so the Atomic accessors take the atomic path.
		DirectMemoryAccess whole = mm.map(file.toString());
		assertEquals(8192, whole.length());
		setAll(whole, e);
		checkAll(whole, e);
		mm.flush(whole, 64, false);
		assertArrayEquals(e.array(), range(file, 0));

		// A section at an offset inside a page: every wider access is unaligned.
		DirectMemoryAccess section = mm.map(file.toString(), 4099, 64);
		assertEquals(64, section.length());
		setAll(section, e);
		checkAll(section, e);
		mm.flush(section, -1, true);
		assertArrayEquals(e.array(), range(file, 4099));

		mm.unmap(whole);
		mm.unmap(section);
		// Once unmapped, a segment reports length 0, so any offset is out of bounds.
		assertEquals(0, whole.length());
		assertThrows(IndexOutOfBoundsException.class, () -> whole.getByte(0));
	}

	@Test
	void privateMappingsLeaveTheFileAloneAndReadOnlyMappingsRefuseWrites() throws Exception {
		ByteBuffer e = expected();
		Path file = Files.write(dir.resolve("data.bin"), e.array());

		DirectMemoryAccess readOnly = mm.map(file.toString(), true);
		checkAll(readOnly, e);
		assertThrows(ReadOnlySegmentException.class, () -> readOnly.setInt(0, 1));
		// This is a 16-byte private section starting at file offset 24, so its offset 8 is file
		// offset 32, where the Long.MIN_VALUE + 5 value lies.
		DirectMemoryAccess privateReadOnly = mm.mapPrivate(file.toString(), true, 24, 16);
		assertEquals(e.getLong(32), privateReadOnly.getLong(8));
		assertThrows(ReadOnlySegmentException.class, () -> privateReadOnly.setLongAtomic(0, 1));

		DirectMemoryAccess copy = mm.mapPrivate(file.toString());
		copy.setLong(24, 42);
		assertEquals(42, copy.getLong(24));
		mm.flush(copy, -1, false);
		// A write through a private mapping stays in the copy: even after flush, the file and the
		// shared read-only mapping keep the original long.
		assertArrayEquals(e.array(), Files.readAllBytes(file));
		assertEquals(e.getLong(24), readOnly.getLong(24));

		mm.unmap(readOnly);
		mm.unmap(privateReadOnly);
		mm.unmap(copy);
	}

	@Test
	void refusesOffsetsOutsideTheSegmentAndMissingFiles() throws Exception {
		Path file = Files.write(dir.resolve("data.bin"), new byte[64]);
		DirectMemoryAccess m = mm.map(file.toString());
		// In a 64-byte segment a long at 56 covers bytes 56-63; at 57 it would reach byte 64, one
		// past the end.
		assertEquals(0, m.getLong(56));
		assertThrows(IndexOutOfBoundsException.class, () -> m.getLong(57));
		assertThrows(IndexOutOfBoundsException.class, () -> m.setByteAtomic(64, (byte) 1));
		// A section inside the page: the bytes just before it are mapped, but not part of it.
		DirectMemoryAccess section = mm.map(file.toString(), 8, 32);
		assertThrows(IndexOutOfBoundsException.class, () -> section.getInt(-1));
		assertThrows(IndexOutOfBoundsException.class, () -> section.setByte(-1, (byte) 1));
		assertEquals(0, m.getByte(7));
		mm.unmap(section);
		mm.unmap(m);

		assertThrows(FileNotFoundException.class, () -> mm.map(dir.resolve("missing").toString()));
	}
}
