package javax.realtime;

/**
 * Miscellaneous methods.
 */
final class J9WaitFreeUtils {

	/**
	 * Wakes all threads waiting on the given lock object.
	 * @param lockObject the lock object to notifyAll() on
	 */
	static void nonBlockingNotify(final Object lockObject) {
		// notifyAll requires owning the monitor, so this waits until the lock is free.
		synchronized (lockObject) {
			lockObject.notifyAll();
		}
	}
}
