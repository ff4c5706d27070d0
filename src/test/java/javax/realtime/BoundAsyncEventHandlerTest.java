package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class BoundAsyncEventHandlerTest {

	@Test
	void everyReleaseRunsOnTheHandlersOwnThread() throws Exception {
		List<Thread> aThreads = new CopyOnWriteArrayList<>(), bThreads = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(6);
		AsyncEvent event = new AsyncEvent();
		event.addHandler(new BoundAsyncEventHandler(null, null, null, null, null, false, () -> {
			aThreads.add(Thread.currentThread());
			done.countDown();
		}));
		BoundAsyncEventHandler b = new BoundAsyncEventHandler(null, null, null, null, null, false, () -> {
			bThreads.add(Thread.currentThread());
			done.countDown();
		});
		event.addHandler(b);
		for (int i = 0; i < 3; i++) {
			event.fire();
			Thread.sleep(50);
		}
		AsyncEventTest.await(done);
		assertEquals(3, aThreads.size());
		assertEquals(3, bThreads.size());
		assertEquals(1, aThreads.stream().distinct().count());
		assertEquals(1, bThreads.stream().distinct().count());
		assertNotSame(aThreads.get(0), bThreads.get(0));
		assertTrue(aThreads.get(0) instanceof RealtimeThread && aThreads.get(0).isAlive());
		assertSame(b.boundServer.thread, bThreads.get(0));
	}
}
