/*
 * Counting semaphore on a private monitor. post adds one and wakes one waiter, dowait blocks until
 * the count is positive and ignores interrupts, and trywait takes a unit only if one is available.
 */
package javax.realtime;

class J9POSIXSignalHandlerSemaphore {
	private int count;
	private Object synch = new Object();
	J9POSIXSignalHandlerSemaphore(int init_count) {
		count = init_count;
	}
	void post() {
		synchronized (synch) {
			count++;
			synch.notify();
		}
	}
	void dowait() {
		synchronized (synch) {
			while (count == 0) {
			try {
					synch.wait();
				} catch(InterruptedException e) {
					// ignore
				}
			}
			count--;
		}
	}
	boolean trywait() {
		synchronized (synch) {
			if (count == 0) {
				return false;
			}
			count--;
			return true;
		}
	}
}
