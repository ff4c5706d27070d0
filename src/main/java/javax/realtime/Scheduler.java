package javax.realtime;

/**
 * The default scheduler's numNonFeasibleSchedulableObjects field counts the feasibility-set
 * members whose release parameters are not feasible. checkFeasibility and changeFeasibility read
 * and update that count.
 */
public abstract class Scheduler {

  /**
   * Only the default scheduler's instance is read or written in the code shown. The count must
   * change only through changeFeasibility, or the "== 1" test in checkFeasibility gives wrong
   * answers.
   */
  int numNonFeasibleSchedulableObjects;

  /********************************************************************************
   *** Construction. Scheduler constructors are protected and called from
   ***  subclasses.
   *********************************************************************************/
  protected Scheduler() {}

  /********************************************************************************
   *** getDefaultScheduler()
   *********************************************************************************/
  static private Scheduler defaultScheduler;
  
  public static Scheduler getDefaultScheduler() {
    // Until a default is set, each call returns PriorityScheduler.instance() without storing it,
    // so defaultScheduler stays null.
    if (defaultScheduler == null) {
      return PriorityScheduler.instance();
    }
    return defaultScheduler;
  }

  /********************************************************************************
   *** setDefaultScheduler(...)
   *********************************************************************************/
  public static void setDefaultScheduler(Scheduler scheduler) {
    // A null argument is ignored, so once a default is set it cannot be cleared.
    if (scheduler != null) {
      // The type check runs before the security check, so a non-PriorityScheduler is rejected with
      // SecurityException even when no security manager is installed.
      if (!(scheduler instanceof PriorityScheduler)) {
        throw new SecurityException("Only a PriorityScheduler instance can be set as default Scheduler");
      }
      RealtimeSecurity securityManager = RealtimeSystem.getSecurityManager();
      if (securityManager != null) {
        securityManager.checkSetScheduler();
      }
      // This is reached only after both checks pass.
      defaultScheduler = scheduler;
    }
  }

  /********************************************************************************
   *** fireSchedulable(...)
   *********************************************************************************/
  public abstract void fireSchedulable(Schedulable object);

  /********************************************************************************
   *** getPolicyName()
   *********************************************************************************/
  public abstract String getPolicyName();

  /********************************************************************************
   *** isFeasible()
   *********************************************************************************/
  public abstract boolean isFeasible();

  /********************************************************************************
   *** setIfFeasible(...)
   *********************************************************************************/
  public abstract boolean setIfFeasible(Schedulable object, ReleaseParameters release,
      MemoryParameters memory); 

  public abstract boolean setIfFeasible(Schedulable object, ReleaseParameters release,
      MemoryParameters memory, ProcessingGroupParameters group);

  public abstract boolean setIfFeasible(Schedulable object, SchedulingParameters scheduling,
      ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group);   

  /********************************************************************************
   *** addToFeasibility(Schedulable)
   *********************************************************************************/
  protected abstract boolean addToFeasibility(Schedulable object);

  /********************************************************************************
   *** removeFromFeasibility(Schedulable)
   *********************************************************************************/
  protected abstract boolean removeFromFeasibility(Schedulable object);

  /*********************************************************************************
   *** The following methods are shared by each scheduler implementation
   *********************************************************************************/

  /********************************************************************************
   *** getDefaultSchedulingParameters()
   *********************************************************************************/
  static SchedulingParameters getDefaultSchedulingParameters(Object inThisArea) {
    // The default scheduling is priority 20, allocated through inThisArea.
    return PriorityParameters.allocate(inThisArea, PriorityScheduler.NORM_PRIORITY);
  }

  /********************************************************************************
   *** getDefaultReleaseParameters()
   *********************************************************************************/
  static ReleaseParameters getDefaultReleaseParameters(Object inThisArea) {
    return AperiodicParameters.allocate(inThisArea);
  }

  /********************************************************************************
   *** getDefaultMemoryParameters()
   *********************************************************************************/
  static MemoryParameters getDefaultMemoryParameters(Object inThisArea) {
    // There are no default memory parameters; callers receive null.
    return null;
  }

  /********************************************************************************
   *** getDefaultProcessingGroupParameters()
   *********************************************************************************/
  static ProcessingGroupParameters getDefaultProcessingGroupParameters(Object inThisArea) {
    // There are no default processing group parameters; callers receive null.
    return null;
  }

  /********************************************************************************
   ***  When a Schedulable is added to this scheduler, it may contain parameters 
   ***  whose properties are not support by this scheduler.  If so, reject the 
   ***  parameters object by throwing an exception.
   *********************************************************************************/

  // Subclasses should override as appropriate
  /********************************************************************************
   *** _J9_compatibilityCheck
   *********************************************************************************/
  void _J9_compatibilityCheck(SchedulingParameters parms) {
  }

  // Subclasses should override as appropriate
  /********************************************************************************
   *** _J9_compatibilityCheck
   *********************************************************************************/
  void _J9_compatibilityCheck(ReleaseParameters parms) {
  }
		
  /********************************************************************************
   *** _J9_compatibilityCheck
   *********************************************************************************/
  void _J9_compatibilityCheck(MemoryParameters parms) {
  }
		
  /********************************************************************************
   *** _J9_compatibilityCheck
   *********************************************************************************/
  void _J9_compatibilityCheck(ProcessingGroupParameters parms) {
  }
		
  /********************************************************************************
   *** _J9_compatibilityCheck    Checks each non-null parameters object.
   *********************************************************************************/
  void _J9_compatibilityCheck(SchedulingParameters scheduling, ReleaseParameters release, 
      MemoryParameters memory, ProcessingGroupParameters group) {
    // Null arguments are skipped, so the single-parameter overrides never receive null.
    if (scheduling != null) {
      _J9_compatibilityCheck(scheduling);
    }
    if (release != null) {
      _J9_compatibilityCheck(release);
    }
    if (memory != null) {
      _J9_compatibilityCheck(memory);
    }
    if (group != null) {
      _J9_compatibilityCheck(group);
    }
  }

  /********************************************************************************
   *** checkFeasibility(Schedulable object, ReleaseParameters parms)
   *
   *** Determine if changing ReleaseParameters will preserve feasibility, without actually 
   *   doing the change.  The onus is on the caller to make the change if YES.
   *
   *********************************************************************************/
  static boolean checkFeasibility(Schedulable object, ReleaseParameters parms) {
    // This assumes the object is already in the feasibility set and is counted. A change from
    // feasible to non-feasible always returns false. A change from non-feasible to feasible
    // succeeds only if this object is the last non-feasible one. With no change, the answer is the
    // scheduler's current isFeasible().
    boolean wasFeasible, willBeFeasible;
    wasFeasible = isFeasibleObject(object);
    willBeFeasible = ReleaseParameters.isFeasible(parms);
    if (wasFeasible != willBeFeasible) {
      if (willBeFeasible) {
        // Feasibility determined by the number of non-feasible objects in the default
        // scheduler.  If this one was the only non-feasible, then the system is now
        // feasible.
        return getDefaultScheduler().numNonFeasibleSchedulableObjects == 1;
      } else {
        return false;
      }
    }
    return getDefaultScheduler().isFeasible();
  }
	
  /********************************************************************************
   *** changeFeasibility(Schedulable object, ReleaseParameters parms)
   *
   *** update the number of non-feasible objects, after the feasibility has been changed in
   *** object, changing its ReleaseParameters.
   *
   *********************************************************************************/
  static void changeFeasibility(Schedulable object, ReleaseParameters parms) {
    // Objects outside the set are not counted, so there is nothing to adjust.
    if (!isInFeasibilitySet(object)) {
      return;
    }
    boolean wasFeasible, willBeFeasible;
    // The current release parameters are read here, so this must be called before the new
    // parameters are installed. Called afterwards, wasFeasible equals willBeFeasible and the count
    // never moves.
    wasFeasible = isFeasibleObject(object);
    willBeFeasible = ReleaseParameters.isFeasible(parms);
    if (wasFeasible != willBeFeasible) {
      if (willBeFeasible) {
        getDefaultScheduler().numNonFeasibleSchedulableObjects --;
      } else {
        getDefaultScheduler().numNonFeasibleSchedulableObjects ++;
      }
    }
  }

  /********************************************************************************
   *** isInFeasibilitySet
   *********************************************************************************/
  static boolean isInFeasibilitySet(Schedulable object) {
    // Only these two types carry the flag; everything else reports false.
    if (object instanceof RealtimeThread) return ((RealtimeThread) object).isInFeasibilitySet;
    if (object instanceof AsyncEventHandler) return ((AsyncEventHandler) object).isInFeasibilitySet;
    return false;
  }

  /********************************************************************************
   *** setInFeasibilitySet
   *********************************************************************************/
  static void setInFeasibilitySet(Schedulable object, boolean value) {
    if (object instanceof RealtimeThread) ((RealtimeThread) object).isInFeasibilitySet = value;
    if (object instanceof AsyncEventHandler) ((AsyncEventHandler) object).isInFeasibilitySet = value;
  }

  /********************************************************************************
   *** isFeasibleObject
   *********************************************************************************/
  static boolean isFeasibleObject(Schedulable object) {
    return ReleaseParameters.isFeasible(object.getReleaseParameters());
  }

  /********************************************************************************
   *** wouldBeFeasible()
   ***
   *** Determine if making the current object feasible  will preserve feasibility
   *** without actually doing it.  The onus is on the caller to make the change if YES.
   *********************************************************************************/
  static boolean wouldBeFeasible(Schedulable object) {
    // This judges the object by the release parameters it currently holds.
    return getDefaultScheduler().isFeasible() && isFeasibleObject(object);
  }
	
  /********************************************************************************
   *** wouldBeFeasible(object, parms)
   ***
   *** Determine if making the current object feasible (passed in as argument),
   *** will preserve feasibility without actually doing it.  The onus is on the 
   *** caller to make the change if YES.
   *********************************************************************************/
  static boolean wouldBeFeasible(Schedulable object, ReleaseParameters release) {
    // A member is judged by the effect of replacing its release parameters. A non-member only adds
    // demand, so the scheduler must be feasible already and the new parameters must be feasible.
    if (isInFeasibilitySet(object)) {
      // the object is already in the feasibility set
      return checkFeasibility(object, release);
    } else {
      // the object is not currently in the feasibility set
      return getDefaultScheduler().isFeasible() && ReleaseParameters.isFeasible(release);
    }
  }
}
