package javax.realtime;

/**
 * This error is thrown if the type of the object specified in a <code>throw</code>
 * statement is not appropriate in the current scope.
 */
public class ThrowBoundaryError extends Error {

	// Memory space reference current when this error was created.
	transient long fromRef;
	
	/**
	 * Constructs a new ThrowBoundaryError with no detail message.
	 */
	public ThrowBoundaryError() {    
		// This records the memory space current when the error is built. Each constructor sets it
		// itself because none delegates to another; being transient, it is 0 after
		// deserialization.
		fromRef = RealtimeThread.getCurrentMemoryRef();		
	}
    
    /**
     * Constructs a new ThrowBoundaryError with the specified detail message.
     * @param description The detail message of this error.
     */
    public ThrowBoundaryError(String description) {
        super(description);
		fromRef = RealtimeThread.getCurrentMemoryRef();		
    }

    
    ThrowBoundaryError(String description, Throwable cause) {
        super(description, cause);
		fromRef = RealtimeThread.getCurrentMemoryRef();		
    }
    
    ThrowBoundaryError(Throwable cause) {
        super(cause);
		fromRef = RealtimeThread.getCurrentMemoryRef();		
    }
}
