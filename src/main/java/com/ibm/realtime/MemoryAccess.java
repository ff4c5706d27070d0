/*
 * Declares native static getters and setters that read or write a value of each primitive type
 * except boolean at an absolute address, with a plain and an Atomic form for every type. No bounds
 * or access checks happen in this class. MappedFile validates the offset against its length and
 * adds its base address before calling, so an address passed straight here reaches the native code
 * unchecked.
 */
package com.ibm.realtime;

public class MemoryAccess {

	public native static byte getByte(long address);
    public native static void setByte(long address, byte value);
	/**
	 * The Atomic forms take the same arguments as the plain ones; MappedFile calls them from its
	 * Atomic methods behind identical bounds checks.
	 */
	public native static byte getByteAtomic(long address);
    public native static void setByteAtomic(long address, byte value);
	public native static char getChar(long address);
    public native static void setChar(long address, char value);
	public native static char getCharAtomic(long address);
    public native static void setCharAtomic(long address, char value);
	public native static short getShort(long address);
    public native static void setShort(long address, short value);
	public native static short getShortAtomic(long address);
    public native static void setShortAtomic(long address, short value);
	public native static int getInt(long address);
    public native static void setInt(long address, int value);
	public native static int getIntAtomic(long address);
    public native static void setIntAtomic(long address, int value);
	public native static long getLong(long address);
    public native static void setLong(long address, long value);
	public native static long getLongAtomic(long address);
    public native static void setLongAtomic(long address, long value);
	public native static float getFloat(long address);
    public native static void setFloat(long address, float value);
	public native static float getFloatAtomic(long address);
    public native static void setFloatAtomic(long address, float value);
	public native static double getDouble(long address);
    public native static void setDouble(long address, double value);
	public native static double getDoubleAtomic(long address);
	public native static void setDoubleAtomic(long address, double value);

}
