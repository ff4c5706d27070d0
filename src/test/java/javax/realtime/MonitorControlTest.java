/*
 * Checks that priority inheritance is the default monitor policy, allocated in immortal memory,
 * and the only policy accepted either globally or for a single object. Other is a bare
 * MonitorControl subclass used to check that other policies are refused.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MonitorControlTest {

	static class Other extends MonitorControl {
	}

	@Test
	void priorityInheritanceIsTheImmortalDefaultAndPerObjectPolicy() {
		MonitorControl pi = MonitorControl.getMonitorControl();
		assertSame(PriorityInheritance.instance(), pi);
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(pi));
		assertSame(pi, RealtimeSystem.getInitialMonitorControl());
		assertSame(pi, MonitorControl.setMonitorControl(pi));
		Object lock = new Object();
		// The policy of one object can be set only while its lock is held; outside the lock the
		// same call throws IllegalMonitorStateException.
		synchronized (lock) {
			assertSame(pi, MonitorControl.setMonitorControl(lock, pi));
			assertSame(pi, MonitorControl.getMonitorControl(lock));
		}
		assertThrows(IllegalMonitorStateException.class, () -> MonitorControl.setMonitorControl(lock, pi));
	}

	@Test
	void otherPoliciesAreRefused() throws Exception {
		// An Other made on the heap is refused with IllegalArgumentException, while one made in
		// immortal memory is refused with UnsupportedOperationException; the default stays in
		// place.
		assertThrows(IllegalArgumentException.class, () -> MonitorControl.setMonitorControl(new Other()));
		Object other = ImmortalMemory.instance().newInstance(Other.class);
		assertThrows(UnsupportedOperationException.class, () -> MonitorControl.setMonitorControl((Other) other));
		assertThrows(UnsupportedOperationException.class, () -> MonitorControl.setMonitorControl(this, (Other) other));
		assertSame(PriorityInheritance.instance(), MonitorControl.getMonitorControl());
	}
}
