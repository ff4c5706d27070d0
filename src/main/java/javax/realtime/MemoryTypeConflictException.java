package javax.realtime;

/**
 * If during execution of a call from a schedulable object's allocation
 * context whose base allocation context in the enclosing memory area stack
 * is in one type of memory a call is made which then executes under a base
 * allocation context in the other type of memory,
 * then <code>MemoryTypeConflictException</code> is thrown.
 */

public class MemoryTypeConflictException extends RuntimeException {

    /**
     * Creates a new <code>MemoryTypeConflictException</code> with no detail message.
     */
    public MemoryTypeConflictException() {
    	// Unchecked like the other memory scope errors; getMessage returns null for this form.
    	super();
    }

    /**
     * Creates a new <code>MemoryTypeConflictException</code> with the specified message.
     * @param description the detail message.
     */
    public MemoryTypeConflictException(String description) {
        // The description becomes the detail message returned by getMessage.
        super(description);
    }
}
