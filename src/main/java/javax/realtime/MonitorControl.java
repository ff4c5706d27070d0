package javax.realtime;

/**
 * This class provides methods to set the monitor control policy. The default
 * is PriorityInheritance which is non-overridable.
 */
 
public abstract class MonitorControl {
    /**
     * The default policy starts as this shared priority inheritance instance.
     */
    final static PriorityInheritance piSingleton = new PriorityInheritance();
	
    final static MonitorControl initialPolicy =	piSingleton;

    private static MonitorControl defaultPolicy = initialPolicy;
    
    protected MonitorControl() {
    	super();
    }

    /**
     * Return the current monitor control policy determined by the last
	 * successful call to setMonitorControl.
     *
     * @return the default monitor control policy.
     */

    public static MonitorControl getMonitorControl() {
		
		return defaultPolicy;
    }

    /**
     *
     * When Schedulable objects of both RealtimeThread and
     * AsyncEventHandler contend for the same object, the implementation
	 * must guarantee priority inversion avoidance (at least equal to
	 * the Priority Inheritance protocol). Here, the implementation also
	 * guarantees priority inversion avoidance (equal to Priority Inheritance).
     *
     * @param target the object whose monitor control policy is queried.
     * @return the MonitorControl object to which SC's are blocked.
     * 
     */
    public static MonitorControl getMonitorControl(Object target)
			throws IllegalArgumentException {
				
		if (target == null) {
			throw new IllegalArgumentException("Null object");
		}

		// Every non-null target reports priority inheritance, whatever was passed to
		// setMonitorControl for it.
		return PriorityInheritance.instance();
    }

    /**
	 * Set the default monitor control policy
     *
     * @param policy The move policy and parameters that are now the
	 *				 system default.
     *
     * @return the old default monitor control policy
	 *
	 * @exception SecurityException if a security manager exists and the caller
	 *		does not have the permission to set the default monitor control policy.
     */

    public static MonitorControl setMonitorControl(MonitorControl policy)
    		throws IllegalArgumentException, SecurityException, UnsupportedOperationException {

		// Read before any check, so a null policy leaves the default unchanged and still returns
		// it.
		MonitorControl oldPolicy = defaultPolicy;

		if (policy != null) {
			// The immortal memory check runs before the security check, so a policy outside
			// immortal memory fails with IllegalArgumentException first.
			if (MemoryArea.getMemoryArea(policy) != ImmortalMemory.instance()) {
				throw new IllegalArgumentException("policy not in immortal"); //$NON-NLS-1$
			}

			RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
			if (rs != null) {
				rs.checkSetMonitorControl(policy);
			}

			// Only the priority inheritance instance is accepted, and only after the memory and
			// security checks pass.
			if (policy != PriorityInheritance.instance()) {
				throw new UnsupportedOperationException("unsupported monitor policy provided"); //$NON-NLS-1$
			}
			
			defaultPolicy = policy;
		}
	
		return oldPolicy;
    	
    }
    
    /**
	 *
     * @param target The Monitor policy and program entity that
	 *               must have its policy changed.
     *
     * @param policy The move policy and parameters that are now the
	 *				 system default.
     *
     * @return the old monitor control policy locally active for the target object
     *
     */
    public static MonitorControl setMonitorControl(Object target,
	    MonitorControl policy) throws IllegalArgumentException, UnsupportedOperationException {

		if (target == null) {
			throw new IllegalArgumentException();
		}

		// Returns the global default, because per-object policies are never stored.
		MonitorControl oldPolicy = defaultPolicy;

		if (policy != null) {
			if (MemoryArea.getMemoryArea(policy) != ImmortalMemory.instance()) {
				throw new IllegalArgumentException("policy not in immortal");
			}

			if (policy == PriorityInheritance.instance()) {
				// The caller must hold the target's lock. A null policy returns without this
				// check.
				if (!isObjectLockedByCurrentThread(target)) {
					throw new IllegalMonitorStateException();
				}
				// nothing to change
			} else {
				throw new UnsupportedOperationException("unsupported monitor policy provided");
			}
		}
		return oldPolicy;
    }

	// check whether the current thread holds the lock of the object
	private static native boolean isObjectLockedByCurrentThread(Object target);
	
}
