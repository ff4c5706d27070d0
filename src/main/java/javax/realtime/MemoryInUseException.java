/*
 * Unchecked exception whose message is an optional description.
 */
package javax.realtime;

public class MemoryInUseException extends RuntimeException
{
    public MemoryInUseException() {
        // Passes null, so the exception has no message.
        this(null);
    }
    
    public MemoryInUseException(String description) {
        super(description);
    }
    
}
