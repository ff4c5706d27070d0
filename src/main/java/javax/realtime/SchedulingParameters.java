package javax.realtime;

public abstract class SchedulingParameters
implements Cloneable
{

  /**
   * A single lock is shared by all instances and guards refCount.
   */
  static Object generalLock = new Object();
  
  /**
   * Records the memory area in which this object is created.
   */
  protected SchedulingParameters() {
    // This records where the object was created; fromRef and fromScope describe that memory area.
    MemoryArea current = RealtimeThread.getCurrentMemoryArea();
    fromRef = current.memorySpaceRef;
    fromScope = current instanceof ScopedMemory;
  }

  /**
   * (no javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    try {
      // The copy records the memory area current at clone time, not the source's, because the copy
      // is created in the current area. No schedulable holds the copy yet.
      SchedulingParameters ret = (SchedulingParameters)super.clone();
      ret.refCount = 0;
      MemoryArea current = RealtimeThread.getCurrentMemoryArea();
      ret.fromRef = current.memorySpaceRef;
      ret.fromScope = current instanceof ScopedMemory;
      return ret;
    }
    catch (CloneNotSupportedException e) {
      // cannot reach here
      return null;
    }
  }

  /**
   * Implementation dependent method.
   * @return Number of references.
   */
  int _J9_incRefCount() {
    synchronized(generalLock) {
      // Every _J9_incRefCount must be paired with a _J9_decRefCount; refCount is read and written
      // only under generalLock.
      return ++refCount;
    }
  }

  /**
   * Implementation dependent method.
   * @return Number of remaining references.
   */
  int _J9_decRefCount() {
    synchronized(generalLock) {
      return --refCount;
    }
  }
  
  int refCount;
  
  /**
   * The native memory space reference of the MemoryArea
   * in which this SchedulingParameters object was created or cloned.
   */
  long fromRef;
  /**
   * true if the origin of this SchedulingParameters object was a ScopedMemory,
   * false otherwise.
   */
  boolean fromScope;

}
