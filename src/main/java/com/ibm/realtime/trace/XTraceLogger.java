/*
 * TraceLogger that registers a component with com.ibm.jvm.Trace and keeps the returned handle.
 * Each trace overload then passes that handle, the point's id and its arguments to the matching
 * Trace call.
 */
package com.ibm.realtime.trace;

class XTraceLogger implements TraceLogger {
  private int handle;
  private String name;
  
  public XTraceLogger(String name, TracePoint[] tracePoints) {
    this.name = name;
    // Format strings are copied in array order, so each point's position in tracePoints decides
    // its slot in the registration.
    String[] arr = new String[tracePoints.length];
    for (int i = 0; i < tracePoints.length; i++) {
      arr[i] = tracePoints[i].formatString;
    }
    handle = com.ibm.jvm.Trace.registerApplication(name, arr);
  }
  
  public void trace(TracePoint tracePoint) {
    com.ibm.jvm.Trace.trace(handle, tracePoint.getTracePointId());
  }

  public void trace(TracePoint tracePoint, long l1, long l2) {
      com.ibm.jvm.Trace.trace(handle, tracePoint.getTracePointId(), l1, l2);
    }
  
  public void trace(TracePoint tracePoint, long l1) {
    com.ibm.jvm.Trace.trace(handle, tracePoint.getTracePointId(), l1);
  }

  public void trace(TracePoint tracePoint, String s1, long l1) {
    com.ibm.jvm.Trace.trace(handle, tracePoint.getTracePointId(), s1, l1);
  }
  
  public void trace(TracePoint tracePoint, long l1, long l2, long l3) {
    com.ibm.jvm.Trace.trace(handle, tracePoint.getTracePointId(), l1, l2, l3);
    }
}
