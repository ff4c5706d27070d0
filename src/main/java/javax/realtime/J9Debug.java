/*
 * Reads debug switches from the J9RT_DEBUG system property into static flags and thresholds. It
 * also records up to 32 named nanosecond checkpoints, which reportCheckpoints prints and then
 * clears. The flags stay false until getOptions has run. The checkpoint arrays are shared static
 * state, and the checkpoint methods are not synchronized.
 */
package javax.realtime;

import java.util.StringTokenizer;

/**
 * Debugging and performance tracing class
 */
class J9Debug {
  static boolean traceDispatchTimes   = false;
  static boolean tracePeriodicThread  = false;

  static boolean traceSleepOverruns   = false;
  static int     sleepOverrunThreshold = 0;

  static boolean traceWaitOverruns    = false;
  static int     waitOverrunThreshold = 0;

  static boolean traceDispatchOverruns   = false;
  static int     handlerDispatchThreshold = 0;

   static final int CHECKPOINTS_RELATIVE = 0;
   static final int CHECKPOINTS_ABSOLUTE = 1;
   static final int CHECKPOINTS_VALUE = 2;
   static final int numCheckpoints = 32;
   static int nextCheckpoint  = 0;

   static synchronized void getOptions() {
      String options = System.getProperty("J9RT_DEBUG");
      if (options == null) {
         return;
      }
      // Both ':' and '=' separate tokens, so "traceSleepOverruns=500:traceDispatchTimes" gives
      // three tokens, and a threshold value is the token right after its name.
      StringTokenizer tok = new StringTokenizer(options, ":=");
      int numTokens = tok.countTokens();
      String[] tokens = new String[numTokens];
      int i;
      for (i = 0 ; i < numTokens ; i++) {
         tokens[i] = tok.nextToken();
       }
     for (i = 0 ; i < numTokens ; i++) {
         if (tokens[i].equals("traceDispatchTimes")) {
            traceDispatchTimes = true;
         }
         else if (tokens[i].equals("tracePeriodicThread")) {
            tracePeriodicThread = true;
         }
         else if (tokens[i].equals("traceSleepOverruns")) {
            // A threshold name given as the last token has no value to read, so it is ignored and
            // its flag stays false. A value that is not a number makes parseInt throw
            // NumberFormatException.
            if (i == numTokens - 1) continue; // skip if there are no subsequent tokens
            traceSleepOverruns = true;
            // The pre-increment uses up the value token, so the loop does not test it again as a
            // name.
            sleepOverrunThreshold = Integer.parseInt(tokens[++i]);
         }
         else if (tokens[i].equals("traceWaitOverruns")) {
            if (i == numTokens - 1) continue; // skip if there are no subsequent tokens
            traceWaitOverruns = true;
            waitOverrunThreshold = Integer.parseInt(tokens[++i]);
         }
         else if (tokens[i].equals("traceDispatchOverruns")) {
            if (i == numTokens - 1) continue; // skip if there are no subsequent tokens
            traceDispatchOverruns = true;
            handlerDispatchThreshold = Integer.parseInt(tokens[++i]);
        }
     }
    }

    static long[] checkpoints     = new long[numCheckpoints];
    static String[] checkpointNames = new String[numCheckpoints];

    public static void checkpoint(String s, long time) {
       // Once 32 checkpoints are stored, further calls are dropped until reportCheckpoints resets
       // the counter.
       if (nextCheckpoint  < numCheckpoints) {
          checkpoints[nextCheckpoint] = time;
          checkpointNames[nextCheckpoint++] = s;
       }
    }
    public static void checkpoint(String s) {
       if (nextCheckpoint  < numCheckpoints) {
          checkpoints[nextCheckpoint] = J9RealtimeClock.getCurrentTimeNanos();
          checkpointNames[nextCheckpoint++] = s;
       }
    }

    public static void reportCheckpoints(int type)
    {
       long cur;
       // The first checkpoint's name is used as the header. In relative mode the loop starts at
       // index 1, so each line shows the gap since the previous checkpoint; checkpoints at 100 ns
       // and 350 ns print one line with a 250 ns gap.
       long prev = checkpoints[0];
       if (checkpointNames[0] != null)
          System.out.println("Checkpoints for " + checkpointNames[0]);
       for (int i = ((type == CHECKPOINTS_RELATIVE) ? 1 : 0); i < nextCheckpoint; i++) {
          cur = checkpoints[i];
          System.out.print("   ");
          if (checkpointNames[i] != null)
             System.out.print(checkpointNames[i]);
          if (type == CHECKPOINTS_RELATIVE)
             System.out.println(" after " + J9Utils.nanosToString(cur - prev, 0));
          else if (type == CHECKPOINTS_ABSOLUTE) 
             System.out.println(" at " + J9Utils.nanosToString(cur, 4));
          else if (type == CHECKPOINTS_VALUE) 
             System.out.println(" is " + J9Utils.nanosToString(cur, 0));
          prev = cur;
       }
       // Resetting the counter lets later checkpoint calls overwrite the old entries.
       nextCheckpoint  = 0;
    }

}
