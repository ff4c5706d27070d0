package javax.realtime;

/**
 * Raised on an illegal memory access.
 */
public class MemoryAccessError extends Error {

	/**
	 * An Error, so it is unchecked and normally not caught by application code.
	 */
	public MemoryAccessError() {
		super();
	}

	public MemoryAccessError(String description) {
		super(description);
	}
}
