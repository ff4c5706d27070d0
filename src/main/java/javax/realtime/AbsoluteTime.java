/*
 * Represents a point in time as milliseconds plus nanoseconds tied to a Clock, and does arithmetic
 * on it. Constructors check for null and pass their values to the inherited _J9_set. Arithmetic
 * methods first seed the instance fields tempMillis and tempNanos from the current value. They
 * then let _J9_safeAdd or _J9_safeSubtract rewrite those fields, and copy them into a
 * caller-supplied destination or a new object. Each arithmetic method takes an optional dest so a
 * caller can reuse an object instead of allocating one; when dest is null a fresh result is
 * created.
 */
package javax.realtime;

import java.util.Date;

public class AbsoluteTime extends HighResolutionTime {

    public AbsoluteTime() {
        this(0, 0, null);
    }

        


  public AbsoluteTime(AbsoluteTime time) {
    if (time == null)
    {
      throw new IllegalArgumentException("time is null");
    }
    _J9_set(time);
  }



  public AbsoluteTime(AbsoluteTime time, Clock clock) {
    if (time == null)
    {
      throw new IllegalArgumentException("time is null");
    }
    _J9_set(time.getMilliseconds(), time.getNanoseconds(), clock);
  }



  public AbsoluteTime(Clock clock) {
    this(0, 0, clock);
  }



  public AbsoluteTime(Date date) {
    this(date, null);
  }



  public AbsoluteTime(Date date, Clock clock) {
    if (date == null)
    {
      throw new IllegalArgumentException("date is null");
    }
    _J9_set(date.getTime(), 0, clock);
  }


  public AbsoluteTime(long millis, int nanos) {
    this(millis, nanos, null);
  }



  public AbsoluteTime(long millis, int nanos, Clock clock) {

    _J9_set(millis, nanos, clock);
  }


  public AbsoluteTime absolute(Clock clock) {
    return absolute(clock, null);
  }

  /**
   * Copies this value under the given clock; when dest is given it is overwritten and returned, so
   * nothing is allocated.
   */
  public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {

    if (dest == null) {
        dest = new AbsoluteTime(this, clock);
    }
    else {
        dest._J9_set(getMilliseconds(), getNanoseconds(), clock);
    }

    return dest;
  }


  public RelativeTime relative(Clock clock) {
    return relative(clock, null);
  }


  /**
   * Computes this instant minus the clock's current time, using the realtime clock when clock is
   * null.
   */
  public RelativeTime relative(Clock clock, RelativeTime dest) {
     long millis;
     int nanos;

    if (clock == null)
      clock = Clock.getRealtimeClock();
  
    //used as temps, _J9_safeSubtract populates these
    tempMillis = curMilliTime;
    tempNanos = curNanosTime;



    // The realtime clock is read as one nanosecond count and split; for example 1500000123 ns
    // becomes nanos 123 and millis 1500. Other clocks are asked for an AbsoluteTime.
    if (clock == Clock.getRealtimeClock()) {
        millis = J9RealtimeClock.getCurrentTimeNanos();
        nanos = (int) (millis % 1000000L);
        millis /= 1000000L;
    }
    else {
        AbsoluteTime currentTime = clock.getTime();
        millis = currentTime.getMilliseconds();
        nanos = currentTime.getNanoseconds();
    }

    _J9_safeSubtract(millis, nanos);

    if (dest == null) {
        dest = new RelativeTime(tempMillis, tempNanos, clock);
    }
    else {
        dest._J9_set(tempMillis, tempNanos, clock);
    }

    return dest;
  }

  public void set(Date date) {
    if (date == null)
    {
      throw new IllegalArgumentException("date is null");
    }
    clock.getEpochOffset();

    set(date.getTime(), 0);

  }

  public AbsoluteTime add(long millis, int nanos) {
    return add(millis, nanos, null);
  }

  /**
   * Adds millis and nanos through the scratch fields; the result always carries this object's
   * clock.
   */
  public AbsoluteTime add(long millis, int nanos, AbsoluteTime dest) {

    tempMillis = curMilliTime;
    tempNanos = curNanosTime;

    _J9_safeAdd(millis, nanos);


    if (dest == null) {
        dest = new AbsoluteTime(tempMillis, tempNanos, getClock());
    }
    else {
        dest._J9_set(tempMillis, tempNanos, getClock());
    }

    return dest;
  }


  public AbsoluteTime add(RelativeTime time) {
    return add(time, null);
  }

  public AbsoluteTime add(RelativeTime time, AbsoluteTime dest) {
    if (time == null)
    {
      throw new IllegalArgumentException("time is null");
    }
    // Clocks are compared by reference, so two distinct Clock objects are rejected even if they
    // count the same time.
    if (time.getClock() != getClock())
    {
      throw new IllegalArgumentException("Clocks are different");
    }
     
    return add(time.getMilliseconds(), time.getNanoseconds(), dest);
  }


  public Date getDate() {
    if (clock != Clock.getRealtimeClock()) {
      clock.getEpochOffset();
    }

    // Only the millisecond part reaches the Date; nanoseconds are dropped.
    return new Date(getMilliseconds());
  }


  public RelativeTime subtract(AbsoluteTime time) {
    return subtract(time, null);
  }


  /**
   * Returns this minus time as a RelativeTime carrying this object's clock.
   */
  public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
    if (time == null)
    {
      throw new IllegalArgumentException("time is null");
    }
    if (time.getClock() != getClock())
    {
      throw new IllegalArgumentException("Clocks are different");
    }

    //used as temps, _J9_safeSubtract populates these 
    tempMillis = curMilliTime;
    tempNanos = curNanosTime;

    _J9_safeSubtract(time.getMilliseconds(), time.getNanoseconds());

    if (dest == null) {
        dest = new RelativeTime(tempMillis, tempNanos, getClock());
    }
    else {
        dest._J9_set(tempMillis, tempNanos, getClock());
    }

    return dest;
  }

  public AbsoluteTime subtract(RelativeTime time) {
    return subtract(time, null);
  }


  /**
   * Moves this instant back by a RelativeTime span and returns an AbsoluteTime.
   */
  public AbsoluteTime subtract(RelativeTime time, AbsoluteTime dest) {
    if (time == null)
    {
      throw new IllegalArgumentException("time is null");
    }

    if (time.getClock() != getClock())
    {
      throw new IllegalArgumentException("Clocks are different");
    }

    //used as temps, _J9_safeSubtract populates these 
    tempMillis = curMilliTime;
    tempNanos = curNanosTime;


    _J9_safeSubtract(time.getMilliseconds(), time.getNanoseconds());

    if (dest == null) {
        dest = new AbsoluteTime(tempMillis, tempNanos, getClock());
    }
    else {
        dest._J9_set(tempMillis, tempNanos, getClock());
    }

    return dest;
  }


  public String toString() {
    // Prints the raw fields, for example 1500 ms and 123 ns as (1500 ms, 123 ns).
    StringBuffer strm = new StringBuffer("(");
    strm.append(curMilliTime);
    strm.append(" ms, ");
    strm.append(curNanosTime);
    strm.append(" ns)");
    return strm.toString();
 }



    /**
     * Creates an instance in the memory area holding inThisArea, so the result lives in that
     * object's area. The two reflective checked exceptions are rethrown unchecked, with the
     * original as cause.
     */
    static AbsoluteTime allocate(Object inThisArea) {
        try {
            return (AbsoluteTime) MemoryArea.getMemoryArea(inThisArea).newInstance(AbsoluteTime.class);
        } catch (InstantiationException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch (IllegalAccessException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
    }


    /**
     * For the realtime clock the remaining time comes from J9RealtimeClock directly. For any other
     * clock the difference from that clock's current time is built as a RelativeTime, and its own
     * _J9_nanosToWait answers.
     */
    long _J9_nanosToWait() {
        if (clock == Clock.getRealtimeClock())
            return J9RealtimeClock.getRemainingNanos(this);
        else
            return subtract(clock.getTime())._J9_nanosToWait();
    }
  

}
