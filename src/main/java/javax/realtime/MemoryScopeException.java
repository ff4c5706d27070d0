package javax.realtime;

/**
 * Thrown when a memory scoping rule is violated.
 */

public class MemoryScopeException extends RuntimeException {

    /**
     * Creates a new MemoryScopeException with no detail message.
     * 
     */
    public MemoryScopeException() {
    	// Unchecked, so callers need not declare it; getMessage returns null for this form.
    	super();
    }

    /**
     * Creates a new MemoryScopeException with the specified message.
     * @param  description the detail message.
     * 
     */
    public MemoryScopeException(String description) {
        super(description);
    }
}
