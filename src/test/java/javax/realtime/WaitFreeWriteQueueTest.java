/*
 * Checks WaitFreeWriteQueue: write refuses when full, force overwrites the newest element only
 * when full, and read blocks on an empty queue until a write arrives. It also checks which kinds
 * of writer the constructor accepts. start and awaitWaiting come from WaitFreeReadQueueTest.
 */
package javax.realtime;

import static javax.realtime.WaitFreeReadQueueTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class WaitFreeWriteQueueTest {

	@Test
	void writeRefusesWhenFullForceReplacesNewestAndReadBlocks() throws Exception {
		WaitFreeWriteQueue q = new WaitFreeWriteQueue(2);
		assertTrue(q.write("a") && q.write("b"));
		assertFalse(q.write("c"));
		// The queue is full, so force replaces b, the newest element, with c and reports true.
		assertTrue(q.force("c"));
		assertEquals(2, q.size());
		assertEquals("a", q.read());
		// With room left, force just appends d and returns false.
		assertFalse(q.force("d"));
		assertEquals("c", q.read());
		assertEquals("d", q.read());
		AtomicReference<Object> got = new AtomicReference<>();
		// The queue is empty, so this reader blocks until the write of e.
		Thread reader = start(() -> {
			try {
				got.set(q.read());
			} catch (InterruptedException e) {
			}
		});
		awaitWaiting(reader);
		assertTrue(q.write("e"));
		reader.join(10_000);
		assertEquals("e", got.get());
		assertTrue(q.isEmpty());
	}

	@Test
	void writerMustBeAThreadOrAHandler() {
		Runnable plain = () -> {};
		// A plain Runnable is refused as writer, while an AsyncEventHandler is accepted.
		assertThrows(IllegalArgumentException.class, () -> new WaitFreeWriteQueue(plain, null, 1, null));
		new WaitFreeWriteQueue(new AsyncEventHandler(), Thread.currentThread(), 1, null);
	}
}
