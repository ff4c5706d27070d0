/*
 * Checks RealtimeSystem's lock accounting and its static description. The count of locks in use
 * must rise while a thread holds three nested monitors and fall once it exits. The lock limit
 * accepts only raises, and BYTE_ORDER and the security manager, a PermissiveSecurity, are fixed
 * values.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.ibm.realtime.PermissiveSecurity;

class RealtimeSystemTest {

	@Test
	void locksInUseRiseWhileAThreadHoldsMonitors() throws Exception {
		// held signals that the worker owns all three monitors; release lets it exit, so the count
		// is read while those locks are held.
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		Object a = new Object(), b = new Object(), c = new Object();
		Thread t = new Thread(() -> {
			synchronized (a) {
				synchronized (b) {
					synchronized (c) {
						held.countDown();
						try {
							release.await();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		});
		t.start();
		held.await();
		int during = RealtimeSystem.getConcurrentLocksUsed();
		release.countDown();
		t.join();
		// Only a lower bound is asserted while held, and after join the count must be lower than
		// that reading.
		assertTrue(during >= 3, "locks in use: " + during);
		assertTrue(RealtimeSystem.getConcurrentLocksUsed() < during);
	}

	@Test
	void lockLimitOnlyRisesAndTheSystemDescribesItself() {
		RealtimeSystem.setMaximumConcurrentLocks(100);
		assertEquals(100, RealtimeSystem.getMaximumConcurrentLocks());
		// Lower values, 50 with the second flag and 0, both leave the limit at 100.
		RealtimeSystem.setMaximumConcurrentLocks(50, true);
		RealtimeSystem.setMaximumConcurrentLocks(0);
		assertEquals(100, RealtimeSystem.getMaximumConcurrentLocks());
		RealtimeSystem.setMaximumConcurrentLocks(200);
		assertEquals(200, RealtimeSystem.getMaximumConcurrentLocks());

		// BYTE_ORDER must match the platform's native order.
		assertEquals(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? RealtimeSystem.LITTLE_ENDIAN
				: RealtimeSystem.BIG_ENDIAN, RealtimeSystem.BYTE_ORDER);
		assertTrue(RealtimeSystem.getSecurityManager() instanceof PermissiveSecurity);
	}
}
