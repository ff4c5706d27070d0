/*
 * Singleton TraceLogger whose five trace overloads do nothing. RealtimeTrace installs it for each
 * component until that component gets a real logger.
 */
package com.ibm.realtime.trace;

public class NullLogger implements TraceLogger {
  private static TraceLogger instance = new NullLogger();
  
  public static TraceLogger getInstance() { return instance; }

  /**
   * Private, so the shared instance is the only one.
   */
  private NullLogger() { }

  public void trace(TracePoint tracePoint) {   }
  public void trace(TracePoint tracePoint, long l1) {   }
  public void trace(TracePoint tracePoint, long l1, long l2) {   }
  public void trace(TracePoint tracePoint, long l1, long l2, long l3) {   }
  public void trace(TracePoint tracePoint, String s1, long l1) {   }
}
