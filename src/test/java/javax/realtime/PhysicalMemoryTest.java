/*
 * Checks raw and physical memory access through filters registered with PhysicalMemoryManager
 * under a type name. A filter backs a range of physical addresses with a mapped file, an in-memory
 * overlay block, or /dev/rmem. RawMemoryAccess, RawMemoryFloatAccess and the physical memory areas
 * look up the type, map a range, and read or write it; each test checks the backing bytes against
 * a ByteBuffer in native order. The last test runs SecurityChild in separate JVMs, because the
 * security manager can be set only once per JVM.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.realtime.DirectMemoryAccess;
import com.ibm.realtime.DirectMemoryAccessFilter;
import com.ibm.realtime.MemoryMapper;
import com.ibm.realtime.OverlayPhysicalMemory;
import com.ibm.realtime.RMEMPhysicalMemory;

class PhysicalMemoryTest {

	/**
	 * JUnit's temporary directory, which holds the files that get mapped.
	 */
	@TempDir
	Path dir;

	/**
	 * Native order, so the expected buffers lay out multi-byte values the way the raw accesses are
	 * checked to write them.
	 */
	private static ByteBuffer buffer(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.nativeOrder());
	}

	@Test
	void fileFilterFindsTranslatesAndRegistersAsAType() throws Exception {
		Path file = Files.write(dir.resolve("filter"), new byte[64]);
		DirectMemoryAccess dma = MemoryMapper.instance().map(file.toString());
		// The 64-byte file appears at physical addresses 0x1000 to 0x103f.
		DirectMemoryAccessFilter filter = new DirectMemoryAccessFilter(dma, 0x1000);
		// 0x1001 plus 64 ends at 0x1041, past the end; 0x1030 plus 16 ends exactly at 0x1040 and
		// fits.
		assertTrue(filter.contains(0x1000, 64) && filter.isPresent(0x1030, 16));
		assertFalse(filter.contains(0x1001, 64) || filter.isPresent(0xfff, 1));
		// find returns the lowest fitting base, 0x1000; there is no room for 16 bytes from 0x1031,
		// and 65 bytes exceed the file.
		assertEquals(0x1000, filter.find(0, 64));
		assertEquals(-1, filter.find(0x1031, 16));
		assertEquals(-1, filter.find(0, 65));
		assertEquals(-1, filter.vFind(0, 65));
		// vFind returns a virtual address, here the start of the mapping.
		assertEquals(dma.base(), filter.vFind(0, 8));
		assertThrows(IllegalArgumentException.class, () -> filter.contains(0x1000, -1));
		assertThrows(OffsetOutOfBoundsException.class, () -> filter.find(-1, 1));
		assertThrows(SizeOutOfBoundsException.class, () -> filter.vFind(Long.MAX_VALUE, 1));

		PhysicalMemoryManager.registerFilter("filter", filter);
		assertThrows(DuplicateFilterException.class, () -> PhysicalMemoryManager.registerFilter("filter", filter));
		// Physical 0x1008 maps to 8 bytes past the start of the mapping.
		assertEquals(dma.base() + 8, new RawMemoryAccess("filter", 0x1008, 8).getMappedAddress());
		PhysicalMemoryManager.removeFilter("filter");
		// After removal the type name is unknown.
		assertThrows(UnsupportedPhysicalMemoryException.class, () -> new RawMemoryAccess("filter", 8));
	}

	@Test
	void rawAccessWritesEveryWidthAndRemaps() throws Exception {
		Path file = Files.write(dir.resolve("raw"), new byte[64]);
		DirectMemoryAccess dma = MemoryMapper.instance().map(file.toString());
		PhysicalMemoryManager.registerFilter("raw", new DirectMemoryAccessFilter(dma, 0x2000));
		// The filter starts at 0x2000 and the access at 0x2008, so raw offset 0 is file byte 8,
		// and file bytes 8 to 55 are compared.
		RawMemoryAccess raw = new RawMemoryAccess("raw", 0x2008, 48);
		raw.setByte(0, (byte) 0x81);
		raw.setShort(2, (short) 0x1234);
		raw.setInt(4, 0xdeadbeef);
		raw.setLong(8, -2L);
		// Starting at source index 1 with count 2, this writes 2 and 3 at offsets 16 and 17.
		raw.setBytes(16, new byte[] { 1, 2, 3 }, 1, 2);
		raw.setShorts(18, new short[] { -3, 4 }, 0, 2);
		raw.setInts(24, new int[] { 5, 6 }, 0, 2);
		raw.setLongs(32, new long[] { 7, Long.MIN_VALUE }, 0, 2);
		ByteBuffer e = buffer(48).put(0, (byte) 0x81).putShort(2, (short) 0x1234).putInt(4, 0xdeadbeef);
		e.putLong(8, -2L).put(16, (byte) 2).put(17, (byte) 3).putShort(18, (short) -3).putShort(20, (short) 4);
		e.putInt(24, 5).putInt(28, 6).putLong(32, 7).putLong(40, Long.MIN_VALUE);
		assertArrayEquals(e.array(), Arrays.copyOfRange(Files.readAllBytes(file), 8, 56));

		assertEquals(List.of((byte) 0x81, (short) 0x1234, 0xdeadbeef, -2L),
				List.of(raw.getByte(0), raw.getShort(2), raw.getInt(4), raw.getLong(8)));
		byte[] b = new byte[3];
		short[] s = new short[2];
		int[] i = new int[2];
		long[] l = new long[3];
		raw.getBytes(16, b, 1, 2);
		raw.getShorts(18, s, 0, 2);
		raw.getInts(24, i, 0, 2);
		// Reading into index 1 leaves l[0] at 0.
		raw.getLongs(32, l, 1, 2);
		assertArrayEquals(new byte[] { 0, 2, 3 }, b);
		assertArrayEquals(new short[] { -3, 4 }, s);
		assertArrayEquals(new int[] { 5, 6 }, i);
		assertArrayEquals(new long[] { 0, 7, Long.MIN_VALUE }, l);

		// (type, size) maps where the filter finds room: the file's first byte.
		RawMemoryAccess whole = new RawMemoryAccess("raw", 64);
		assertEquals(dma.base(), whole.getMappedAddress());
		// After unmap every access fails; map(0, 16) maps only 16 bytes at the same base, so a
		// long at offset 16 is past the end.
		whole.unmap();
		assertThrows(IllegalStateException.class, whole::getMappedAddress);
		assertThrows(SizeOutOfBoundsException.class, () -> whole.getByte(0));
		assertEquals(dma.base(), whole.map(0, 16));
		assertThrows(SizeOutOfBoundsException.class, () -> whole.getLong(16));
	}

	@Test
	void rawAccessRefusesBadOffsetsSizesAndRanges() throws Exception {
		// A 32-byte overlay at 0x3000, of which the access covers 16 bytes.
		PhysicalMemoryManager.registerFilter("bad", new OverlayPhysicalMemory(0x3000, 32));
		RawMemoryAccess raw = new RawMemoryAccess("bad", 0x3000, 16);
		// Offset 16 lies past the 16-byte range, and a long at 12 would cover bytes 12 to 19.
		assertThrows(OffsetOutOfBoundsException.class, () -> raw.getByte(16));
		assertThrows(SizeOutOfBoundsException.class, () -> raw.getLong(12));
		assertThrows(IllegalArgumentException.class, () -> raw.map(-1));
		assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess("bad", -1));
		assertThrows(OffsetOutOfBoundsException.class, () -> new RawMemoryAccess("bad", -1, 8));
		// The manager: an unregistered type, a base outside the type's memory, a range past its end.
		assertThrows(UnsupportedPhysicalMemoryException.class, () -> new RawMemoryAccess("none", 8));
		assertThrows(MemoryTypeConflictException.class, () -> new RawMemoryAccess("bad", 0x4000, 8));
		// 0x3010 plus 17 ends at 0x3021, one byte past the overlay's end; 33 bytes exceed its 32.
		assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess("bad", 0x3010, 17));
		assertThrows(SizeOutOfBoundsException.class, () -> new RawMemoryAccess("bad", 33));
	}

	@Test
	void overlayBlockBacksFloatAccess() throws Exception {
		OverlayPhysicalMemory overlay = new OverlayPhysicalMemory(0x20000, 40);
		PhysicalMemoryManager.registerFilter("float", overlay);
		// The access starts 8 bytes into the overlay, so each raw offset is 8 lower than its
		// position in the expected buffer.
		RawMemoryFloatAccess raw = new RawMemoryFloatAccess("float", 0x20008, 32);
		raw.setFloat(0, 1.5f);
		raw.setDouble(8, Math.PI);
		raw.setFloats(16, new float[] { 2.5f, -3f }, 0, 2);
		// Only source index 1, -1e300, is written, at raw offset 24, which is overlay byte 32.
		raw.setDoubles(24, new double[] { 0, -1e300 }, 1, 1);
		ByteBuffer e = buffer(40).putFloat(8, 1.5f).putDouble(16, Math.PI);
		assertEquals(e.putFloat(24, 2.5f).putFloat(28, -3f).putDouble(32, -1e300), overlay.getBuffer());

		float[] f = new float[2];
		double[] d = new double[2];
		raw.getFloats(16, f, 0, 2);
		raw.getDoubles(24, d, 1, 1);
		assertEquals(List.of(1.5f, Math.PI), List.of(raw.getFloat(0), raw.getDouble(8)));
		assertArrayEquals(new float[] { 2.5f, -3f }, f);
		assertArrayEquals(new double[] { 0, -1e300 }, d);
	}

	@Test
	void physicalScopesRunLogicInside() throws Throwable {
		PhysicalMemoryManager.registerFilter("scope", new OverlayPhysicalMemory(0x40000, 0x10000));
		// The LT area is placed at 0x40000, and the VT area wherever the filter finds room; each
		// takes 0x4000 bytes of the 0x10000 block.
		MemoryArea lt = new LTPhysicalMemory("scope", 0x40000, 0x4000);
		MemoryArea vt = new VTPhysicalMemory("scope", 0x4000);
		Object[] seen = new Object[3];
		// The test runs on a RealtimeThread because enter is refused on the plain test thread; any
		// failure is carried back in seen[2].
		RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
			try {
				lt.enter(() -> seen[0] = MemoryArea.getMemoryArea(new Object()));
				vt.enter(() -> seen[1] = MemoryArea.getMemoryArea(new Object()));
			} catch (Throwable x) {
				seen[2] = x;
			}
		});
		t.start();
		t.join();
		if (seen[2] != null) {
			throw (Throwable) seen[2];
		}
		assertSame(lt, seen[0]);
		assertSame(vt, seen[1]);
	}

	/** Whether /dev/rmem is a file (never a real device), made a sparse 64 MiB one if absent. */
	private static boolean rmem() {
		// Creates a sparse 64 MiB file if nothing is there; at least 0x11000 bytes are needed,
		// since the test writes up to 0x10ff0 plus 16.
		File rmem = new File("/dev/rmem");
		if (!rmem.exists()) {
			try (RandomAccessFile f = new RandomAccessFile(rmem, "rw")) {
				f.setLength(64 << 20);
			} catch (IOException e) {
				return false;
			}
		}
		return rmem.isFile() && rmem.length() >= 0x11000;
	}

	@Test
	void rmemFilterReadsAndWritesTheDevice() throws Exception {
		assumeTrue(rmem(), "no /dev/rmem file");
		PhysicalMemoryManager.registerFilter("rmem", new RMEMPhysicalMemory(0x10000, 0x1000));
		// The RMEM filter covers 0x10000 to 0x10fff, and this access is its last 16 bytes; the
		// device file is read at the same offsets as the physical addresses.
		RawMemoryAccess raw = new RawMemoryAccess("rmem", 0x10ff0, 16);
		long v = System.nanoTime();
		raw.setLong(0, v);
		try (FileChannel c = new RandomAccessFile("/dev/rmem", "rw").getChannel()) {
			ByteBuffer b = buffer(8);
			c.read(b, 0x10ff0);
			assertEquals(v, b.getLong(0));
			// Writes ~v straight into the file at the second long, which the raw access must then
			// read back.
			c.write(b.putLong(0, ~v).rewind(), 0x10ff8);
		}
		assertEquals(~v, raw.getLong(8));
		assertThrows(SecurityException.class, () -> new RMEMPhysicalMemory(-1, 0x1000));
	}

	@Test
	void securityManagerGuardsPhysicalMemoryOncePerJvm() throws Exception {
		assumeTrue(rmem(), "no /dev/rmem file");
		// The child JVM needs the same agent, so this one's -agentpath argument is passed on.
		String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(a -> a.startsWith("-agentpath:")).findFirst().get();
		// Runs the child once without the bypass property and once with it.
		for (String bypass : new String[] { "no", "yes" }) {
			Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					agent, "-Dcom.ibm.realtime.bypassPhysicalMemorySecurity=" + bypass, "-cp",
					System.getProperty("java.class.path"), SecurityChild.class.getName()).inheritIO().start();
			// Refused: 1, the unmappable range (unless bypassed); 2, a second security manager.
			assertEquals(bypass.equals("yes") ? 2 : 3, p.waitFor(), "bypass " + bypass);
		}
	}

	/** Runs in its own JVM, as the security manager can be set only once in a JVM. */
	public static class SecurityChild {
		public static void main(String[] args) {
			try {
				// The default PermissiveSecurity passes even a range that cannot be mapped.
				RealtimeSystem.getSecurityManager().checkAccessPhysicalRange(-1, 1);
				RealtimeSystem.setSecurityManager(new RealtimeSecurity());
				// Under RealtimeSecurity an 8-byte overlay at 0 is still registered, mapped and
				// written.
				PhysicalMemoryManager.registerFilter("child", new OverlayPhysicalMemory(0, 8));
				new RawMemoryAccess("child", 8).setByte(7, (byte) 1);
				// The exit code has bit 0 set if the unmappable range is refused and bit 1 set if
				// replacing the manager is refused; 4 means anything else failed.
				System.exit(refused(() -> RealtimeSystem.getSecurityManager().checkAccessPhysicalRange(-1, 1))
						| refused(() -> RealtimeSystem.setSecurityManager(null)) << 1);
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(4);
			}
		}

		/**
		 * Returns 1 if r throws SecurityException and 0 if it completes; any other exception
		 * reaches main's catch and gives exit code 4.
		 */
		private static int refused(Runnable r) {
			try {
				r.run();
				return 0;
			} catch (SecurityException e) {
				return 1;
			}
		}
	}
}
