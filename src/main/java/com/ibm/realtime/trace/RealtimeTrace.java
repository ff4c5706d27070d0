/*
 * Parses a trace specification from a system property once, during class initialization, and
 * enables trace points for four components: ae, scopes, timers and threads. A spec has the form
 * name{token,token}, and several specs are joined by "},". Parsing works through static scratch
 * state: traceMask, level, criteria and three reused buffers. That state is reset for each
 * component. Each component left with at least one enabled point gets a logger from the factory,
 * created in immortal memory, in place of its NullLogger.
 */
package com.ibm.realtime.trace;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.realtime.ImmortalMemory;

public final class RealtimeTrace {
  private static final TraceLoggerFactory factory;
  /**
   * OR of the type bits from mask tokens of the component being parsed; 0 means no mask was given.
   */
  private static short traceMask = 0; // contains flags for specs
  /**
   * Value of the last level token of the current component; 0 means none.
   */
  private static short level = 0;
  /**
   * Output slots of processToken: slot 0 holds a mask, level or id, and slot 1 holds the upper
   * bound of a range.
   */
  private static short[] criteria = new short[2]; // spec(s) processed in processToken()
  private static StringBuffer component = new StringBuffer(20); // contains component
  private static StringBuffer speclist = new StringBuffer(50); // contains filter string
  private static StringBuffer tpId = new StringBuffer(10); // used for parsing tpIds numbers
  /**
   * 4 | 2 | 1, which is 7.
   */
  private static short ALL_MASK = (TracePoint.TYPE_ENTRY | TracePoint.TYPE_EXIT | TracePoint.TYPE_EVENT);
  /**
   * processResult ignores this code, because it matches none of its branches.
   */
  private static short TYPE_ERROR = -1;
  private static short TYPE_MASK = 1; // represents a entry|exit|event or all
  private static short TYPE_LEVEL = 2; // represents a level
  private static short TYPE_TPID = 3; // represents a single id
  private static short TYPE_IDRANGE = 5; // represents a spec range
  /**
   * Keys for the logger switch in processComponentSpec.
   */
  public static final int ID_AE = 0;
  public static final int ID_SCOPES = 1;
  public static final int ID_TIMERS = 2;
  public static final int ID_THREADS = 3;
  public static final String SPEC_AE = "ae";
  public static final String SPEC_SCOPES = "scopes";
  public static final String SPEC_TIMERS = "timers";
  public static final String SPEC_THREADS = "threads";
  /**
   * Each stays the shared NullLogger until its component has at least one enabled point.
   */
  public static TraceLogger aeLogger = NullLogger.getInstance();
  public static TraceLogger scopesLogger = NullLogger.getInstance();
  public static TraceLogger threadsLogger = NullLogger.getInstance();
  public static TraceLogger timersLogger = NullLogger.getInstance();

  static {
    // factory must be set before init runs, since init can reach createLogger, which calls it.
    factory = new XTraceLoggerFactory();
    init();
  }
  
  static final void init() {
    String userTraceSpec = null;
    
    // doPrivileged runs the lookup with this class's own permissions, so callers further up the
    // stack need no property permission.
    userTraceSpec = (String)AccessController.doPrivileged(
        new PrivilegedAction() {
          public Object run() {
              return System.getProperty("com.ibm.realtime.trace.Properties");
          }
          }
    );	
    // With no property set, no trace point is touched and every logger stays a NullLogger.
    if (userTraceSpec == null) {
      return;
    }
    
    String traceOutputSpec = null;
    
    traceOutputSpec = (String)AccessController.doPrivileged(
        new PrivilegedAction() {
          public Object run() {
              return System.getProperty("com.ibm.realtime.trace.Output");
          }
          }
    );	
  
    
    int length = userTraceSpec.length();
    int begin = 0;
    int index = -1;

    // For "ae{entry},timers{0x2}", "}," is found at 8, the first call covers "ae{entry}" up to 9,
    // and begin moves to 10 for "timers{0x2}".
    while ((index = userTraceSpec.indexOf("},", begin)) > 0) {
      // Both are statics, so they are cleared so that one component's settings do not carry into
      // the next.
      traceMask = level = 0;
      processComponentSpec(userTraceSpec, begin, index + 1);
      begin = index + 2;
    }
    traceMask = level = 0;
    processComponentSpec(userTraceSpec, begin, length);
  }

  private static void processComponentSpec(String spec, int start, int end) {
    TracePoint[] tracePoints = null;
    int i = 0;
    char c;
    byte loggerType = 0;
    component.setLength(0);
    speclist.setLength(0);
    
    // Get component name
    for (i = start; i < end; i++) {
      c = spec.charAt(i);
      if (c == '{') {
        break;
      }
      component.append(c);
    }
    // Matched by prefix, so any name starting with "timers" selects the timers component.
    if (component.indexOf(RealtimeTrace.SPEC_AE) == 0) {
      tracePoints = GlobalTracePoints.aeTracePoints;
      loggerType = ID_AE;
    } else if (component.indexOf(RealtimeTrace.SPEC_SCOPES) == 0) {
      tracePoints = GlobalTracePoints.scopesTracePoints;
      loggerType = ID_SCOPES;
    } else if (component.indexOf(RealtimeTrace.SPEC_TIMERS) == 0) {
      tracePoints = GlobalTracePoints.timersTracePoints;
      loggerType = ID_TIMERS;
    } else if (component.indexOf(RealtimeTrace.SPEC_THREADS) == 0) {
      tracePoints = GlobalTracePoints.threadsTracePoints;
      loggerType = ID_THREADS;
    }

    if (tracePoints == null) {
      return;
    }
    
    // Get the spec list
    for (i++; i < end; i++) {
      c = spec.charAt(i);
      if (c == '}') {
        processSpecList(tracePoints, speclist);
        break;
      }
      speclist.append(c);
    }
    
    // set the enablement depending on the spec processing 
    if (traceMask > 0) {
      for (i = 0; i < tracePoints.length; i++) {
        tracePoints[i].enable(traceMask);
      }
    }
    if (level > 0) {
      for (i = 0; i < tracePoints.length; i++) {
        tracePoints[i].enable((byte) level);
      }
    }
    
    // If the trace point is enabled then create the logger
    boolean traceEnabled = false;
    // Stops at the first enabled point found.
    for (i = 0; !traceEnabled && (i < tracePoints.length); i++) {
      traceEnabled = tracePoints[i].enabled();
    }

    if (traceEnabled) {
      switch (loggerType) {
        case ID_AE:
          aeLogger = createLogger(SPEC_AE, tracePoints);
          break;
        case ID_SCOPES:
          scopesLogger = createLogger(SPEC_SCOPES, tracePoints);
          break;
        case ID_TIMERS:
          timersLogger = createLogger(SPEC_TIMERS, tracePoints);
          break;
        case ID_THREADS:
          threadsLogger = createLogger(SPEC_THREADS, tracePoints);
          break;
        default:
          break;
      }
    }
  }
  
  private static void 
  processSpecList(TracePoint[] tracePoints, StringBuffer specList) {
    int start = 0;
    char c;
    int result;
    // Index of the last character; for an empty list it is -1 and the loop does not run.
    int len = specList.length() - 1;

    for (int i = 0; i <= len; i++) {
      c = speclist.charAt(i);
      // For "entry,0x3", the comma at 5 ends token [0,5), and the last index 8 ends token [6,9).
      if (c == ',' || i == len) {
        // A malformed level or id ("level=", "0xZZ", "0x-1") is skipped like an unknown token.
        try {
          // The end is exclusive, so the last token runs to len + 1 to keep its final character.
          result = processToken(start, ((i == len) ? len + 1 : i), speclist);
          processResult(tracePoints, result);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
        }
        start = i + 1;
      }
    }
  }
  
  private static void processResult(TracePoint[] tracePoints, int result) {
    // Mask tokens accumulate by OR, while a later level token replaces an earlier one.
    if (result == TYPE_MASK) {
      traceMask |= criteria[0];
    } else if (result == TYPE_LEVEL) {
      level = criteria[0];
    } else if (result == TYPE_TPID) {
      // An id past the end of the array is silently ignored.
      if (criteria[0] >= tracePoints.length) {
        return;
      }
      tracePoints[criteria[0]].enable();
    } else if (result == TYPE_IDRANGE) {
      // In case the tracepoint string is reporting more points than we have available
      if (criteria[1] >= tracePoints.length) {
        // For example, a range of 0x1 to 0x4 with three points is clamped to 1 through 2.
        criteria[1] = (short) (tracePoints.length - 1);
      }
      for (int i = criteria[0]; i <= criteria[1]; i++) {
        tracePoints[i].enable();
      }
    }
  }
  
  /**
   * Tokens are matched by prefix at start. "(0x" must be tested before "0x". Hex values go through
   * Short.parseShort, so anything above 0x7FFF throws NumberFormatException, and processSpecList
   * skips the token.
   */
  private static int processToken(int start, int end, StringBuffer sb) {
    int index = 0;
    int x;
    int hyphenIndex;
    int closeIndex;

    // indexOf from start equals start only when the token begins with that word.
    if ((index = sb.indexOf("all", start)) == start) {
      criteria[0] = ALL_MASK;
      return TYPE_MASK;
    } else if ((index = sb.indexOf("entry", start)) == start) {
      criteria[0] = TracePoint.TYPE_ENTRY;
      return TYPE_MASK;
    } else if ((index = sb.indexOf("exit", start)) == start) {
      criteria[0] = TracePoint.TYPE_EXIT;
      return TYPE_MASK;
    } else if ((index = sb.indexOf("event", start)) == start) {
      criteria[0] = TracePoint.TYPE_EVENT;
      return TYPE_MASK;
    } else if ((index = sb.indexOf("level=", start)) == start) {
      // Only one digit is read: "level=3" gives 3, and "level=12" gives 1.
      index += "level=".length();
      tpId.setLength(0);
      tpId.append(sb.charAt(index));
      criteria[0] = Short.parseShort(tpId.toString());
      return TYPE_LEVEL;
    } else if ((index = sb.indexOf("(0x", start)) == start) {
      // For "(0x1-0x4)", the digits between "(0x" and "-" give 1. The digits after "-0x", found
      // three characters past the hyphen and read up to ")", give 4.
      hyphenIndex = sb.indexOf("-", start);
      closeIndex = sb.indexOf(")", start);
      tpId.setLength(0);
      for (x = index + 3; x < hyphenIndex; x++) {
        tpId.append(sb.charAt(x));
      }
      criteria[0] = Short.parseShort(tpId.toString(), 16);
      tpId.setLength(0);
      for (x = hyphenIndex + 3; x < closeIndex; x++) {
        tpId.append(sb.charAt(x));
      }
      criteria[1] = Short.parseShort(tpId.toString(), 16);
      return TYPE_IDRANGE;
    } else if ((index = sb.indexOf("0x", start)) == start) {
      tpId.setLength(0);
      for (x = index + 2; x < end; x++) {
        tpId.append(sb.charAt(x));
      }
      criteria[0] = Short.parseShort(tpId.toString(), 16);
      return TYPE_TPID;
    } else {
      return TYPE_ERROR;
    }
  }

  /**
   * Carries arguments in and the result out, because executeInArea accepts only a Runnable.
   */
  static class LoggerCreator implements Runnable {
    TraceLogger logger;
    String spec;
    TracePoint[] tracePoints;
    public void run() {
      logger = 
          factory.createLogger(spec, tracePoints);
    }
  }
  
  /**
   * Running the factory inside immortal memory makes the logger, and whatever its constructor
   * allocates, live in immortal memory rather than the caller's area.
   */
  private static TraceLogger createLogger(String spec, TracePoint[] tracePoints) {
    LoggerCreator lc = new LoggerCreator();
    lc.spec = spec;
    lc.tracePoints = tracePoints;
    ImmortalMemory.instance().executeInArea(lc);
    return lc.logger;
  }
}
