package javax.realtime;

/**
 * This class acts as a simple synchronized counter, it will increment the
 * count by 1.
 *
 */
class J9SynchronizedCounter {
	private int count;

	J9SynchronizedCounter(int initialValue) {
		count = initialValue;
	}

	/**
	 * Returns the value before incrementing, so the first call yields initialValue.
	 */
	synchronized int increment() {
		return count++;
	}
}
