package javax.realtime;

/**
   Thrown when the minimum interarrival time constraint is violated.
 */
public class MITViolationException extends RuntimeException {
	/**
	 * Unchecked, so methods need no throws clause to raise it.
	 */
	public MITViolationException() {
		super();
	}

	public MITViolationException(String description) {
		super(description);
	}
}
