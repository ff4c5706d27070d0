/*
 * Static native reads and writes of a single value at a raw memory address, with one getter and
 * one setter per primitive type. Only the byte, short, int and float accessors carry the Atomic
 * name.
 */
package javax.realtime;

/*
 * Native load/store operations on raw memory addresses.
 */
class J9OSMemory {

	public static native byte getByteAtomic(long address);

	public static native void setByteAtomic(long address, byte val);

	public static native short getShortAtomic(long address);

	public static native void setShortAtomic(long address, short val);

	public static native int getIntAtomic(long address);

	public static native void setIntAtomic(long address, int val);

	public static native long getLong(long address);

	public static native void setLong(long address, long val);

	public static native float getFloatAtomic(long address);

	public static native void setFloatAtomic(long address, float val);

	public static native double getDouble(long address);

	public static native void setDouble(long address, double val);

}
