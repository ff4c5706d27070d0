package javax.realtime;

/**
 * <p>Thrown when a priority ceiling of a monitor is violated.</p>
 */

public class CeilingViolationException extends IllegalThreadStateException
{
	/**
	 * <p>Construct a CeilingViolationException with no detail
	 * message.</p>
	 */
	CeilingViolationException()
	{
		// Package-private: instances are created only inside javax.realtime.
		super();
	}

	/**
	 * <p>Construct a CeilingViolationException with a detail
	 * message.</p>
	 */
	CeilingViolationException(String description)
	{
		super(description);
	}

	/**
	 * <p>Returns the priority of the invoking thread</p>
	 *
	 * @return the callers priority
	 */
	public int getCallerPriority()
	{
		// A fixed value; the exception records no caller priority or ceiling.
		return 20;
	}

	/**
	 * @return the ceiling priority
	 */
	public int getCeiling()
	{
		return 20;
	}
}
