package javax.realtime;

/**
 * Thrown when a memory area is used that is not on the current thread's scope stack.
 */

public class InaccessibleAreaException extends RuntimeException {

    /**
     * Creates a new InaccessibleAreaException with no detail message.
     */
    public InaccessibleAreaException() {
        super();
    }

    /**
     * Creates a new InaccessibleAreaException with the specified message.
     * @param  description the detail message.
     */
    public InaccessibleAreaException(String description) {
        super(description);
    }
}
