/*
 * Holds one trace point's id, type bit, level and format string, plus an enabled flag that starts
 * false. The three enable overloads each overwrite that flag: unconditionally, by a level
 * threshold, or by a type mask.
 */
package com.ibm.realtime.trace;

public final class TracePoint {
  public static final byte TYPE_ENTRY = 4;
  public static final byte TYPE_EXIT = 2;
  public static final byte TYPE_EVENT = 1;
  public static final byte LEVEL_MIN = 1;
  public static final byte LEVEL_MOD = 2;
  public static final byte LEVEL_MAX = 3;
  int tracePointId;
  byte traceLevel;
  byte traceType;
  boolean enabled;
  String formatString;
  
  public TracePoint(int id, byte type, byte level, String formatString) {
    this.tracePointId = id;
    this.traceType = type;
    this.traceLevel = level;
    this.formatString = formatString;
    enabled = false;
  }
  public void enable() {
    this.enabled = true;
  }
  /**
   * The point is on when its own level is at most the given one; for example, level 2 enables Min
   * and Mod points.
   */
  public void enable(byte level) {
    this.enabled = level >= this.traceLevel;
  }
  /**
   * Types are 4, 2 and 1, so a mask of 6 enables entry and exit points only. The argument must be
   * a short, because a byte argument selects the level overload.
   */
  public void enable(short type) {
    this.enabled = (this.traceType & type) > 0;
  }
  public void disable() {
    this.enabled = false;
  }
  public boolean enabled() {
    return this.enabled;
  }
  public String getFormatString() {
    return formatString;
  }
  public byte getTraceLevel() {
    return traceLevel;
  }
  public int getTracePointId() {
    return tracePointId;
  }
  public byte getTraceType() {
    return traceType;
  }
}
