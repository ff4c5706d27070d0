package javax.realtime;

/**
 * Thrown to indicate that a calculated offset for a memory reference is out of
 * bounds.
 */
public class OffsetOutOfBoundsException extends RuntimeException {
	/**
	 * A fixed serial version keeps serialized instances compatible when the class is recompiled.
	 */
	static final long serialVersionUID = -2851633802781781569L;

	/**
     * Creates a new OffsetOutOfBoundsException with no detail message.
     * 
     */
    public OffsetOutOfBoundsException() {
     	super();
    }
    /**
     * Creates a new OffsetOutOfBoundsException with the specified message.
     * @param  description  the detail message.
     */
    public OffsetOutOfBoundsException(String description) {
        super(description);
    }
}
