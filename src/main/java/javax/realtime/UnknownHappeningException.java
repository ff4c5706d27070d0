package javax.realtime;

import com.ibm.realtime.Util;

/**
 * This is thrown when bindTo is called with an unknown String parameter.
 *
 */
public class UnknownHappeningException
  extends RuntimeException {

  static {
    // Loading this class installs the scope-stack helper in Util.
    Util.setMemoryHelperImpl(new J9ScopeStackHelper());
  }

  /**
   * Create.
   */ 
  public UnknownHappeningException() {} 

  /**
   * Create.
   *
   * @param description  java.lang.String.
   */ 
  public UnknownHappeningException(java.lang.String description) {
    super(description);
  } 
  
}
