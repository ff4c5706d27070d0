/*
 * Gives bounds-checked, typed access to a memory segment described by baseAddr and len, as the
 * DirectMemoryAccess interface requires. Each getter and setter first checks that the whole value
 * of its width lies inside the segment, then passes the absolute address baseAddr + offset to the
 * matching static method of MemoryAccess. The Atomic variants use exactly the same checks and
 * differ only in which MemoryAccess method they call. Setters also refuse to write when readOnly
 * is set. The class is package-private and declares no constructor.
 */
package com.ibm.realtime;

class MappedFile implements DirectMemoryAccess {
	/**
	 * Segment length in bytes; length() returns it and every bounds check is measured against it.
	 */
	private long len;
	private long actualSize;
	private long actualBase;
	/**
	 * Added to each offset to form the address handed to MemoryAccess.
	 */
	private long baseAddr;
    /**
     * When true, every setter throws ReadOnlySegmentException, but getters are unaffected.
     */
    private boolean readOnly;
	private int fd;
	/**
	 * Byte widths for the bounds checks: a value of N bytes fits when 0 <= offset <= len - N.
	 */
	private final int BYTE_SZ = 1;
	private final int CHAR_SZ = 2;
	private final int SHORT_SZ = 2;
	private final int INT_SZ = 4;
	private final int LONG_SZ = 8;
	private final int FLOAT_SZ = 4;
	private final int DOUBLE_SZ = 8;

	/** Returns the length of the memory segment.
	 *
	 * @return the length in bytes
	 */
	public long length() {
		return len;
	}

	/** Returns the base address of this DirectMemoryAccess object.
	 *
	 * @return base address
	 */
	public long base() {
        // A negative baseAddr is treated as a sign-extended 32-bit address and only its low 32
        // bits are kept, so -4096 (0xFFFFFFFFFFFFF000) becomes 4294963200 (0xFFFFF000). The masked
        // value is written back to the field, and the getters and setters add baseAddr as it is
        // stored.
        if (baseAddr < 0) baseAddr &= 0xFFFFFFFFL; // force value to be positive
		return baseAddr;
	}
	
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
	public byte getByte(long offset) throws IndexOutOfBoundsException {
		// A negative offset throws. If len is below the type's width, len - N is negative and
		// every offset throws.
		if (offset < 0 || offset  > len - BYTE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getByte(baseAddr + offset);
	}
    /**
     * The bounds check runs before the read-only check, so an out-of-range write to a read-only
     * segment reports IndexOutOfBoundsException, not ReadOnlySegmentException.
     */
    public void setByte(long offset, byte value) 
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - BYTE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setByte(baseAddr + offset, value);
	}
	/**
	 * Same bounds as getByte; only the MemoryAccess method called differs.
	 */
	public byte getByteAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - BYTE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getByteAtomic(baseAddr + offset);
	}
    public void setByteAtomic(long offset, byte value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - BYTE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setByteAtomic(baseAddr + offset, value);
	}
	/**
	 * A char is 2 bytes, so with len 10, offsets 0 through 8 pass and 9 throws, because a char at
	 * 9 would need byte 10.
	 */
	public char  getChar(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - CHAR_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getChar(baseAddr + offset);
	}
    /**
     * Same check order as setByte: bounds first, then readOnly, then the write.
     */
    public void setChar(long offset, char value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - CHAR_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setChar(baseAddr + offset, value);
	}
	public char  getCharAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - CHAR_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getCharAtomic(baseAddr + offset);
	}
    public void setCharAtomic(long offset, char value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - CHAR_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setCharAtomic(baseAddr + offset, value);
	}
	/**
	 * Short shares the 2-byte width of char; with len 1, len - 2 is -1 and every offset throws.
	 */
	public short getShort(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - SHORT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getShort(baseAddr + offset);
	}
    public void setShort(long offset, short value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - SHORT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setShort(baseAddr + offset, value);
	}
	public short getShortAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - SHORT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getShortAtomic(baseAddr + offset);
	}
    public void setShortAtomic(long offset, short value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - SHORT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setShortAtomic(baseAddr + offset, value);
	}
	/**
	 * With len 10, the last accepted offset is 6, covering bytes 6 to 9; offset 7 throws.
	 */
	public int   getInt(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - INT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getInt(baseAddr + offset);
	}
    public void setInt(long offset, int value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - INT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setInt(baseAddr + offset, value);
	}
	public int   getIntAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - INT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getIntAtomic(baseAddr + offset);
	}
    public void setIntAtomic(long offset, int value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - INT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setIntAtomic(baseAddr + offset, value);
	}
	/**
	 * Longs need 8 bytes, so with len 6, len - 8 is -2 and even offset 0 throws.
	 */
	public long  getLong(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - LONG_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getLong(baseAddr + offset);
	}
    public void setLong(long offset, long value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - LONG_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setLong(baseAddr + offset, value);
	}
	public long  getLongAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - LONG_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getLongAtomic(baseAddr + offset);
	}
    public void setLongAtomic(long offset, long value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - LONG_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setLongAtomic(baseAddr + offset, value);
	}
	/**
	 * Float uses the same 4-byte width as int, so the accepted offsets match getInt for the same
	 * len.
	 */
	public float getFloat(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - FLOAT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getFloat(baseAddr + offset);
	}
    public void setFloat(long offset, float value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - FLOAT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setFloat(baseAddr + offset, value);
	}
	public float getFloatAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - FLOAT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getFloatAtomic(baseAddr + offset);
	}
    public void setFloatAtomic(long offset, float value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - FLOAT_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setFloatAtomic(baseAddr + offset, value);
	}
	/**
	 * Double uses the same 8-byte width as long; with len 16, offsets 0 through 8 pass.
	 */
	public double getDouble(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - DOUBLE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getDouble(baseAddr + offset);
	}
    public void setDouble(long offset, double value)
		throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - DOUBLE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setDouble(baseAddr + offset, value);
	}
	public double getDoubleAtomic(long offset) throws IndexOutOfBoundsException {
		if (offset < 0 || offset  > len - DOUBLE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		return MemoryAccess.getDoubleAtomic(baseAddr + offset);
	}
	/**
	 * Same order as the other setters: bounds check, then readOnly, then the atomic write at
	 * baseAddr + offset.
	 */
	public void setDoubleAtomic(long offset, double value)
    	throws IndexOutOfBoundsException, ReadOnlySegmentException {
		if (offset < 0 || offset  > len - DOUBLE_SZ)  {
			throw new IndexOutOfBoundsException();
		}
		if (readOnly) throw new ReadOnlySegmentException();
		MemoryAccess.setDoubleAtomic(baseAddr + offset, value);
	}
}
