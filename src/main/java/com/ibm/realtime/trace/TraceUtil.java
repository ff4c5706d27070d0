/*
 * Command-line tool that prints the trace points of each component as tables of hex id, type name,
 * level name and format string. With no arguments it prints all four components. With "help" as
 * the first argument it prints usage only. Otherwise it prints each named component in order.
 * Names must match exactly, and an unknown name prints a not-found line.
 */
package com.ibm.realtime.trace;

public class TraceUtil {
  
  /**
   * Indexed directly by type value, so only 1, 2 and 4 have names and index 3 is left blank.
   */
  private static final String[] types = 
    { "", "Event", "Exit", "", "Entry" };
  
  /**
   * Indexed by level 1 to 3, with index 0 blank.
   */
  private static final String[] levels =
    { "", "Min", "Mod", "Max" };

  public static void main(String[] args) {
    if (args.length == 0) {
      dumpAll();
      return;
    }
  
    // Only the first argument is checked for help.
    if (args[0].equals("help")) {
      usage();
      return;
    }
      
    for (int i = 0; i < args.length; i++) {
      TracePoint[] tracePoints = null;
      
      if (args[i].equals(RealtimeTrace.SPEC_AE)) {
        tracePoints = GlobalTracePoints.aeTracePoints;
      } else if (args[i].equals(RealtimeTrace.SPEC_SCOPES)) {
        tracePoints = GlobalTracePoints.scopesTracePoints;
      } else if (args[i].equals(RealtimeTrace.SPEC_TIMERS)) {
        tracePoints = GlobalTracePoints.timersTracePoints;
      } else if (args[i].equals(RealtimeTrace.SPEC_THREADS)) {
        tracePoints = GlobalTracePoints.threadsTracePoints;
      }
      
      if (tracePoints == null) {
        System.out.println(" No tracepoints found for " + args[i]);
      } else {
        dump(args[i], tracePoints);
      }
 
    }
  }
  
  private static void dumpAll() {
    dump(RealtimeTrace.SPEC_AE, GlobalTracePoints.aeTracePoints);
    dump(RealtimeTrace.SPEC_SCOPES, GlobalTracePoints.scopesTracePoints);
    dump(RealtimeTrace.SPEC_THREADS, GlobalTracePoints.threadsTracePoints);
    dump(RealtimeTrace.SPEC_TIMERS, GlobalTracePoints.timersTracePoints);
  }
  
  /**
   * A type or level value outside the name arrays would throw ArrayIndexOutOfBoundsException while
   * printing.
   */
  private static void dump(String component, TracePoint[] tracePoints) {
    System.out.println(" Trace points for " + component);
    System.out.println("TPID\tType\tLevel\tFormat");
    System.out.println("-------------------------------------------");
    for (int i = 0; i < tracePoints.length; i++) {
      System.out.println("0x" + Integer.toHexString(tracePoints[i].tracePointId) + "\t" +
          types[tracePoints[i].getTraceType()] + "\t" + 
          levels[tracePoints[i].getTraceLevel()] + "\t" + 
          tracePoints[i].formatString);
    }
  }
  
  private static void usage() {
    System.out.println("Usage: java com.ibm.realtime.trace.TraceUtil [options]");
    System.out.println("Where options include:");
    System.out.println("\tae print available async event tracepoints");
    System.out.println("\tscopes \tprint available scope tracepoints");
    System.out.println("\ttimers \tprint available timer tracepoints");
    System.out.println("\tthreads \tprint available thread tracepoints");
  }
  
}
