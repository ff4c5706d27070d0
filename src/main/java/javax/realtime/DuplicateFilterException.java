/*
 * Checked exception carrying an optional detail message, passed straight to Exception.
 */
package javax.realtime;

public class DuplicateFilterException extends Exception
{
	/**
	 * Explicit serialization id, so serialized instances don't depend on a computed default.
	 */
	static final long serialVersionUID = 3559902244065118950L;
    
	public DuplicateFilterException()
	{
		super();
	}

	public DuplicateFilterException(String description)
	{
		super(description);
	}
}
