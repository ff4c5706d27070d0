package javax.realtime;

/**
 * Implementations are the units the scheduler analyses for feasibility; the application logic is
 * the run() method inherited from Runnable. Scheduler tracks membership of the feasibility set
 * only for RealtimeThread and AsyncEventHandler. Any other implementation is always reported as
 * outside the set, and setting its membership flag has no effect. Each *IfFeasible method is all
 * or nothing: either every non-null argument is applied and the set stays feasible, or nothing
 * changes and it returns false. Its IllegalArgumentException applies only to members of the
 * feasibility set. A null release or scheduling argument asks only for the analysis and changes
 * nothing. The plain setters give no such guarantee.
 */
public interface Schedulable extends Runnable {
	/**
	 * Adds this to the set of Schedulable objects which are analyzed for
	 * feasibility and participates in being made feasible by the associated
	 * scheduler; it is analyzed for resource sharing, if applicable and the
	 * feasibility analysis is rerun. The application logic for this might be a
	 * timer thread or AEH that is started and stopped periodically but that is
	 * not required to always meet its release parameters.
	 * 
	 * @return true if the feasibility analysis succeeded, else false.
	 * 
	 * @throws AlreadyBoundException
	 *             if this has already been added to the feasibility set.
	 * 
	 * @throws SecurityException
	 *             if the caller is not permitted to access the
	 *             Scheduler comprising the feasibility set.
	 */
	boolean addIfFeasible();

	/**
	 * Tentatively adds this to the set of Schedulable objects which are
	 * analyzed for feasibility and participates in being made feasible by the
	 * associated scheduler; it is analyzed for resource sharing, if applicable
	 * and the feasibility analysis is rerun. 
	 * <p>
	 * If the feasibility analysis
	 * succeeded, this remains in the set. Otherwise, it is removed. The
	 * application logic for this might be a timer thread or AEH that is started
	 * and stopped periodically but that is not required to always meet its
	 * release parameters.
	 * 
	 * @return true if the feasibility analysis succeeded, else false.
	 * 
	 * @throws AlreadyBoundException
	 *             if this has already been added to the feasibility set.
	 */
	boolean addToFeasibility();

	/**
	 * gets the thread's memory parameters
	 * 
	 * @return the memory parameters
	 */
	MemoryParameters getMemoryParameters();

	/**
	 * gets the thread's processing group parameters
	 * 
	 * @return the processing group parameters
	 */
	ProcessingGroupParameters getProcessingGroupParameters();

	/**
	 * gets the thread's release parameters
	 * 
	 * @return the release parameters
	 */
	ReleaseParameters getReleaseParameters();

	/**
	 * gets the thread's scheduler
	 * 
	 * @return the scheduler
	 */
	Scheduler getScheduler();

	/**
	 * gets the thread's scheduling parameters
	 * 
	 * @return the scheduling parameters
	 */
	SchedulingParameters getSchedulingParameters();

	/**
	 * This removes this from the set of Schedulable objects if it is in that
	 * set. Otherwise it does nothing except return false. If this was in the
	 * set of Schedulable objects, its demand is removed from the Scheduler.
	 * If, after the removal of this, the scheduler is feasible, the method
	 * return true. Otherwise, this is restored to the feasibility analysis
	 * set with all feasibility-related attributes left unchanged, and the
	 * method returns false.
	 * 
	 * @return true if this was removed from the feasibility set and the
	 * resulting set is feasible, otherwise false.
	 */
	boolean removeFromFeasibility();

	/**
	 * Sets the release parameters if feasiblility is preserved. This differs
	 * from setReleaseParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param release -
	 *            new ReleaseParameters or null if this method is used solely to
	 *            do a feasibility analysis.
	 * 
	 * @param memory -
	 *            One of Size, MemoryParameters, or null. If specified, the
	 *            memory-related parameters are set if the specified set of
	 *            Schedulable objects is feasible with the new parameters.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory);

	/**
	 * Sets the release parameters if feasiblility is preserved. This differs
	 * from setReleaseParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param release -
	 *            new ReleaseParameters or null if this method is used solely to
	 *            do a feasibility analysis.
	 * 
	 * @param memory -
	 *            One of Size, MemoryParameters, or null. If specified, the
	 *            memory-related parameters are set if the specified set of
	 *            Schedulable objects is feasible with the new parameters.
	 * 
	 * @param group
	 *            one of ProcessingGroupParameters or null. If both this and
	 *            the previous parameter are specified, they are one or the
	 *            other.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters group);

	/**
	 * Sets the release parameters if feasiblility is preserved. This differs
	 * from setReleaseParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param release -
	 *            new ReleaseParameters or null if this method is used solely to
	 *            do a feasibility analysis.
	 * 
	 * @param group
	 *            one of ProcessingGroupParameters or null. If both this and
	 *            the previous parameter are specified, they are one or the
	 *            other.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setIfFeasible(ReleaseParameters release,
			ProcessingGroupParameters group);

	/**
	 * Sets the release parameters if feasiblility is preserved. This differs
	 * from setReleaseParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param scheduling
	 *            new SchedulingParameters or null if this method is used solely
	 *            to do a feasibility analysis.
	 * 
	 * @param release -
	 *            new ReleaseParameters or null if this method is used solely to
	 *            do a feasibility analysis.
	 * 
	 * @param memory -
	 *            One of Size, MemoryParameters, or null. If specified, the
	 *            memory-related parameters are set if the specified set of
	 *            Schedulable objects is feasible with the new parameters.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setIfFeasible(SchedulingParameters scheduling,
			ReleaseParameters release, MemoryParameters memory);

	/**
	 * Sets the release parameters if feasiblility is preserved. This differs
	 * from setReleaseParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param scheduling
	 *            new SchedulingParameters or null if this method is used solely
	 *            to do a feasibility analysis.
	 * 
	 * @param release -
	 *            new ReleaseParameters or null if this method is used solely to
	 *            do a feasibility analysis.
	 * 
	 * @param memory -
	 *            One of Size, MemoryParameters, or null. If specified, the
	 *            memory-related parameters are set if the specified set of
	 *            Schedulable objects is feasible with the new parameters.
	 * 
	 * @param group
	 *            one of ProcessingGroupParameters or null. If both this and
	 *            the previous parameter are specified, they are one or the
	 *            other.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setIfFeasible(SchedulingParameters scheduling,
			ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters group);

	/**
	 * sets the thread's memory parameters
	 * 
	 * @param memory the memory parameters
	 */
	void setMemoryParameters(MemoryParameters memory);

	/**
	 * Sets the memory parameters if feasiblility is preserved. This differs
	 * from setMemoryParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param memory -
	 *            One of Size, MemoryParameters, or null. If specified, the
	 *            memory-related parameters are set if the specified set of
	 *            Schedulable objects is feasible with the new parameters.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setMemoryParametersIfFeasible(MemoryParameters memory);

	/**
	 * sets the thread's processing group parameters
	 * 
	 * @param groupParameters the processing group parameters
	 */
	void setProcessingGroupParameters(ProcessingGroupParameters groupParameters);

	/**
	 * Sets the processing group parameters if feasiblility is preserved. This
	 * differs from setProcessingGroupParameters only in the feasibility-related
	 * parameters accepted.
	 * 
	 * @param group
	 *            one of ProcessingGroupParameters or null. If both this and
	 *            the previous parameter are specified, they are one or the
	 *            other.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group);

	/**
	 * sets the thread's release parameters
	 * 
	 * @param release the release parameters
	 */
	void setReleaseParameters(ReleaseParameters release);

	/**
	 * Sets the release parameters if feasiblility is preserved. This differs
	 * from setRelease Parameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param release -
	 *            new ReleaseParameters or null if this method is used solely to
	 *            do a feasibility analysis.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setReleaseParametersIfFeasible(ReleaseParameters release);

	/**
	 * sets the thread's scheduler
	 * 
	 * @param scheduler the scheduler
	 */
	void setScheduler(Scheduler scheduler);

	/**
	 * sets the thread's scheduler
	 * 
	 * @param scheduler the scheduler
	 * @param scheduling the scheduling parameters
	 * @param release the release parameters
	 * @param memory the memory parameters
	 * @param group the processing group parameters
	 */
	void setScheduler(Scheduler scheduler,
			SchedulingParameters scheduling, ReleaseParameters release,
			MemoryParameters memory, ProcessingGroupParameters group);

	/**
	 * sets the thread's scheduling parameters
	 * 
	 * @param scheduling the scheduling parameters
	 */
	void setSchedulingParameters(SchedulingParameters scheduling);

	/**
	 * Sets the scheduling parameters if feasiblility is preserved. This differs
	 * from setSchedulingParameters only in the feasibility-related parameters
	 * accepted.
	 * 
	 * @param scheduling -
	 *            new SchedulingParameters or null if this method is used solely
	 *            to do a feasibility analysis.
	 * 
	 * @return true if the specified parameters were set (for all specified
	 * parameters) and the result is feasible. Otherwise, the parameters are
	 * not changed and false is returned. If the setup of the parameters was
	 * performed but feasibility would not be preserved, the parameter
	 * modifications are undone and the method returns false.
	 * 
	 * @throws IllegalArgumentException
	 *             if this is not currently in the set of Schedulable objects
	 *             associated with a feasibility scheduler, or the attributes
	 *             of one Size, MemoryParameters or ProcessingGroupParameters
	 *             is illegal.
	 * 
	 * @throws SystemExceedException
	 *             if an allocation is required but overflows the associated
	 *             memory size.
	 */
	boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling);
}
