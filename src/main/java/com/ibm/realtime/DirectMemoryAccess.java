package com.ibm.realtime;

/**
 * This interface provides direct access to an area of memory.
 */
public interface DirectMemoryAccess {
	/** Returns the length of the memory segment.
	 *
	 * @return the length in bytes
	 */
	public long length();

	/** Returns the base address of this DirectMemoryAccess object.
	 *
	 * @return base address
	 */
	public long base();
	
	/** Retrieves data of the indicated type from the named offset within the
	 * DirectMemoryAccess.
	 * 
	 * @param offset  offset from base at which the data read starts
	 * 
	 * @return data element
	 * 
	 * @throws IndexOutOfBoundsException  if the type extends
	 *         beyond the bounds of the DirectMemoryAccess
	 */
	public byte getByte(long offset) throws IndexOutOfBoundsException;
    /**
     * Setters also throw ReadOnlySegmentException when the segment refuses writes. The bounds rule
     * of getByte applies to every accessor below.
     */
    public void setByte(long offset, byte value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException;
	/**
	 * Each type has a plain and an Atomic pair. Offsets are relative to base(), and a value of N
	 * bytes needs offset + N <= length().
	 */
	public byte getByteAtomic(long offset);
    public void setByteAtomic(long offset, byte value)
		throws ReadOnlySegmentException;
	/**
	 * Char and short take 2 bytes, int and float 4, long and double 8. So for a length of 16 the
	 * last int offset is 12 and the last long offset is 8.
	 */
	public char  getChar(long offset);
    public void setChar(long offset, char value)
		throws ReadOnlySegmentException;
	public char  getCharAtomic(long offset);
    public void setCharAtomic(long offset, char value)
		throws ReadOnlySegmentException;
	public short getShort(long offset);
    public void setShort(long offset, short value)
		throws ReadOnlySegmentException;
	public short getShortAtomic(long offset);
    public void setShortAtomic(long offset, short value)
		throws ReadOnlySegmentException;
	public int   getInt(long offset);
    public void setInt(long offset, int value)
		throws ReadOnlySegmentException;
	public int   getIntAtomic(long offset);
    public void setIntAtomic(long offset, int value)
		throws ReadOnlySegmentException;
	public long  getLong(long offset);
    public void setLong(long offset, long value)
		throws ReadOnlySegmentException;
	public long  getLongAtomic(long offset);
    public void setLongAtomic(long offset, long value)
		throws ReadOnlySegmentException;
	public float getFloat(long offset);
    public void setFloat(long offset, float value)
		throws ReadOnlySegmentException;
	public float getFloatAtomic(long offset);
    public void setFloatAtomic(long offset, float value)
		throws ReadOnlySegmentException;
	public double getDouble(long offset);
    public void setDouble(long offset, double value)
		throws ReadOnlySegmentException;
	public double getDoubleAtomic(long offset);
	public void setDoubleAtomic(long offset, double value)
    	throws ReadOnlySegmentException;
}
