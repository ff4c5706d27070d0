package javax.realtime;

/**
 * Object of this class should be thrown if the particular
 * hardware platform doesn't support physical memory.
 *
 */
public class UnsupportedPhysicalMemoryException
  extends RuntimeException {

  /**
   * Create.
   */ 
  public UnsupportedPhysicalMemoryException() {} 

  /**
   * Create.
   *
   * @param description  java.lang.String.
   */ 
  public UnsupportedPhysicalMemoryException(java.lang.String description) {
    // The description becomes the message returned by getMessage().
    super(description);
  } 
  
}
