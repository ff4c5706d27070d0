package javax.realtime;

/**
 * Thrown when a reference would be stored where the memory rules do not allow it.
 */

public class IllegalAssignmentError extends Error {

    /**
     * Creates a new IllegalAssignmentError with no detail message.
     */
    public IllegalAssignmentError() {
        super();
    }

    /**
     * Creates a new IllegalAssignmentError with the specified message.
     * @param  description the detail message.
     */
    public IllegalAssignmentError(String description) {
        super(description);
    }
}
