/*
 * Lets one thread wait for a batch: reset sets the target and zeroes the count, increment notifies
 * when the count reaches it, and waitForInitialization blocks until then.
 */
package javax.realtime;

class J9ServerThreadPoolCounter {
	static final J9ServerThreadPoolCounter instance = new J9ServerThreadPoolCounter();

	int expectedCount;
	int currentCount;

	private J9ServerThreadPoolCounter() {}

	void reset(int expected) {
		expectedCount = expected;
		currentCount = 0;
	}

	void waitForInitialization() {
		synchronized(this) {
			while (currentCount < expectedCount) {
				try {
					wait();
				} catch (Exception ex) {
				}
			}
		}
	}

	synchronized void increment() {
		currentCount++;
		if (expectedCount == currentCount) {
			notify();
		}
	}
}
