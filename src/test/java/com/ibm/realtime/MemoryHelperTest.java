/*
 * Checks that the Util helpers change the area new objects are allocated in, and that passing each
 * returned long to exitLastMemoryArea, latest first, restores the area before it. The first part
 * works from the heap through the safe area. The second runs in a realtime thread inside two
 * LTMemory scopes of 1 << 16 bytes each, entering the heap from the outer scope and re-entering
 * the outer scope from the inner one.
 */
package com.ibm.realtime;

import static javax.realtime.MemoryAreaTest.areaOfNew;
import static javax.realtime.MemoryAreaTest.inRealtimeThread;
import static org.junit.jupiter.api.Assertions.*;

import javax.realtime.HeapMemory;
import javax.realtime.InaccessibleAreaException;
import javax.realtime.LTMemory;
import javax.realtime.RealtimeThread;

import org.junit.jupiter.api.Test;

class MemoryHelperTest {

	@Test
	void enterAndExitSwitchTheAreaThatObjectsAreMadeIn() {
		assertTrue(Util.isCurrentAreaHeap());
		long point = Util.enterSafeMemoryArea();
		Object safe = new Object();
		assertTrue(Util.isCurrentAreaSafe() && Util.isObjectOnSafeArea(safe));
		assertFalse(Util.isCurrentAreaHeap() || Util.isObjectOnHeap(safe));
		Util.exitLastMemoryArea(point);
		assertTrue(Util.isCurrentAreaHeap() && Util.isObjectOnHeap(new Object()));

		LTMemory outer = new LTMemory(1 << 16);
		LTMemory inner = new LTMemory(1 << 16);
		inRealtimeThread(() -> outer.enter(() -> {
			Object inOuter = new Object();
			assertFalse(Util.isObjectOnHeap(inOuter) || Util.isObjectOnSafeArea(inOuter));
			long heap = Util.enterHeapMemoryArea();
			assertTrue(Util.isCurrentAreaHeap() && Util.isObjectOnHeap(new Object()));
			assertEquals(1, RealtimeThread.getMemoryAreaStackDepth());
			// The outer scope is hidden while the heap part is on top.
			assertThrows(InaccessibleAreaException.class, () -> Util.enterObjectsMemoryArea(inOuter));
			Util.exitLastMemoryArea(heap);
			assertSame(outer, areaOfNew());
			inner.enter(() -> {
				// Re-entering outer from inside inner reports a stack depth of 2, while after
				// exiting it the depth reads 3 with inner on top again.
				long back = Util.enterObjectsMemoryArea(inOuter);
				assertSame(outer, areaOfNew());
				assertEquals(2, RealtimeThread.getMemoryAreaStackDepth());
				long safeToo = Util.enterSafeMemoryArea();
				assertTrue(Util.isObjectOnSafeArea(new Object()));
				Util.exitLastMemoryArea(safeToo);
				Util.exitLastMemoryArea(back);
				assertSame(inner, areaOfNew());
				assertEquals(3, RealtimeThread.getMemoryAreaStackDepth());
			});
		}));
		assertSame(HeapMemory.instance(), areaOfNew());
	}
}
