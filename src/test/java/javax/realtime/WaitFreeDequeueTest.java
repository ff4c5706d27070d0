/*
 * Checks a WaitFreeDequeue of capacity 1 between a producer thread and the test thread.
 * Non-blocking writes, force and blocking writes on the producer side meet blocking and
 * non-blocking reads on the test side. awaitWaiting, from WaitFreeReadQueueTest, finds when the
 * producer has blocked.
 */
package javax.realtime;

import static javax.realtime.WaitFreeReadQueueTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class WaitFreeDequeueTest {

	@Test
	void blockingWriteMeetsNonBlockingReadAndForceMeetsBlockingRead() throws Exception {
		List<Object> results = new CopyOnWriteArrayList<>();
		// The dequeue needs the producer thread as its writer, so it is built after the thread and
		// passed in through this array.
		WaitFreeDequeue[] d = new WaitFreeDequeue[1];
		Thread producer = new Thread(() -> {
			try {
				results.add(d[0].nonBlockingWrite("x"));
				results.add(d[0].nonBlockingWrite("z"));
				results.add(d[0].force("y"));
				d[0].blockingWrite(1);
				d[0].blockingWrite(2);
			} catch (InterruptedException e) {
			}
		});
		producer.setDaemon(true);
		// The producer is the writer and the test thread is the reader, with capacity 1.
		d[0] = new WaitFreeDequeue(producer, Thread.currentThread(), 1, null);
		producer.start();
		awaitWaiting(producer);
		// x fills the dequeue and z is refused. force still succeeds, and the read below shows y
		// replaced x.
		assertEquals(List.of(true, false, true), results);
		// Reading y makes room for the blocked blockingWrite(1).
		assertEquals("y", d[0].blockingRead());
		assertEquals(1, d[0].nonBlockingRead());
		producer.join(10_000);
		// After join, 2 has been written, and the dequeue is empty once 2 is read.
		assertEquals(2, d[0].nonBlockingRead());
		assertNull(d[0].nonBlockingRead());
	}
}
