package javax.realtime;

/**
 * Thrown when entering a scope would break the single-parent rule: the scope already has another parent.
 */

public class ScopedCycleException extends RuntimeException {

    /**
     * Creates a new ScopedCycleException with no detail message.
     */
    public ScopedCycleException() {
        super();
    }

    /**
     * Creates a new ScopedCycleException with the specified message.
     * @param  description the detail message.
     */
    public ScopedCycleException(String description) {
        super(description);
    }
}
