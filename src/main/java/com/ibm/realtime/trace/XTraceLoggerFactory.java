/*
 * Builds a new XTraceLogger on each call; RealtimeTrace uses it as its factory.
 */
package com.ibm.realtime.trace;

class XTraceLoggerFactory implements TraceLoggerFactory {
  public TraceLogger createLogger(String name, TracePoint[] tracePoints) {
    return new XTraceLogger(name, tracePoints);
  }
}
