/*
 * Builds a named TraceLogger for one component's trace point array.
 */
package com.ibm.realtime.trace;

public interface TraceLoggerFactory {
  public TraceLogger createLogger(String name, TracePoint[] tracePoints);
}
