package javax.realtime;

/**
 * A counting semaphore. Posting never blocks for longer than the monitor is held; waiting blocks
 * while no permit is left.
 */
class J9Semaphore {
	private int count;

	J9Semaphore(int count) {
		this.count = count;
	}

	synchronized void postSemaphore() {
		count++;
		notify();
	}

	synchronized void waitSemaphore() throws InterruptedException {
		while (count == 0) {
			wait();
		}
		count--;
	}
}
