/*
 * Sink for trace point hits, with overloads for zero to three longs or a string plus a long.
 */
package com.ibm.realtime.trace;

public interface TraceLogger {
  public void trace(TracePoint tracePoint);
  public void trace(TracePoint tracePoint, long l1);
  public void trace(TracePoint tracePoint, long l1, long l2);
  public void trace(TracePoint tracePoint, long l1, long l2, long l3);
  public void trace(TracePoint tracePoint, String s1, long l1);
}
