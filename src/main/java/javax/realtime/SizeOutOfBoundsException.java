package javax.realtime;

/**
 * This exception is raised if size used when a memory object is created is
 * invalid.
 * 
 */
public class SizeOutOfBoundsException extends RuntimeException {
  /**
   * A fixed serialVersionUID keeps serialized instances compatible; changing it breaks
   * deserialization of existing streams.
   */
  static final long serialVersionUID = -6114945601778023070L;

  /**
   * allocates a SizeOutOfBoundsException
   */
  public SizeOutOfBoundsException() {
  }

  /**
   * allocates a SizeOutOfBoundsException
   * 
   * @param description -
   *            Description of the arguments that caused the exception.
   */
  public SizeOutOfBoundsException(String description) {
    super(description);
  }
}
