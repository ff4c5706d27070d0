package javax.realtime;

/**
 * A <code>RawMemoryFloatAccess</code> adds methods to the 
 * <code>RawMemoryAccess</code> class to access memory as 
 * <code>float</code> or <code>double</code> values
 */
public class RawMemoryFloatAccess extends RawMemoryAccess {
    /**
     * Represents the length of a <code>float</code> value in 
     * memory address units.  Used in the following atomicity categories 
     * for raw memory access objects:
     * <ul>
     *     <li>{@link Atomicity#NON_INTERFERING}
     *     <li>{@link Atomicity#NONE}
     * </ul>
     */
    private static final int LENGTH_OF_FLOAT = 4;

    /**
     * Represents the length of a <code>double</code> value in 
     * memory address units.  Used in the following atomicity categories 
     * for raw memory access objects:
     * <ul>
     *     <li>{@link Atomicity#NON_INTERFERING}
     *     <li>{@link Atomicity#NONE}
     * </ul>
     */
    private static final int LENGTH_OF_DOUBLE = 8;

    /**
     * Constructor for a raw memory access resource of the given
     * <code>size</code>, whose physical base is determined when the
     * memory is mapped.
     *
     * @param type An implementation specific parameter identifying a raw
     * memory access resource
     * @param size Byte length of the range of memory addresses to
     * access starting with the base address
     */
    public RawMemoryFloatAccess(Object type, long size) {
       // Size checks, permission check, mapping and cleanup registration all happen in the
       // superclass.
       super(type, size);
    }

    /**
     * <code>RawMemoryFloatAccess</code> constructor for a raw
     * memory access resource that runs from
     * <code>base&nbsp&nbsp+&nbsp&nbspsize</code> so the first memory address
     * is the <code>base</code> address and the
     * final one is the location asking for the <code>base +
     * size</code> plus one byte address.
     *
     * @param type An implementation specific parameter identifying a raw
     * memory access resource
     * @param base The base address of the range to be accessed
     * @param size Byte length of the range of memory addresses to
     * access, starting with the base address
     */
    public RawMemoryFloatAccess(Object type, long base, long size) {
        // A negative base raises OffsetOutOfBoundsException in the superclass before anything is
        // mapped.
        super(type, base, size);
    }

    /**
     * Gets the <code>float</code> value located at <code>offset</code>, i.e.
     * <code>base</code> <code>+</code> <code>offset</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the address to access.
     *
     * @return The <code>float</code> value located at <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to
     * underlying memory
     */
    public float getFloat(long offset) throws OffsetOutOfBoundsException {
        // A float needs four bytes inside the mapping. For example, with mappedSize 16, offset 12
        // passes and offset 13 fails.
        long virtualAddress = checkOffset(offset, LENGTH_OF_FLOAT);
        return J9OSMemory.getFloatAtomic(virtualAddress);
    }

    /**
     * Sets the <code>float</code> memory value located at
     * <code>offset</code>, i.e. <code>base</code>  <code>+</code> 
     * <code>offset</code>, with the
     * <code>float</code> value contained in <code>v</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the address to access.
     * @param v <code>float</code> value written in memory at
     * <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to
     * underlying memory
     */
    public void setFloat(long offset, float v) throws OffsetOutOfBoundsException {
        // The same four-byte check as getFloat. The address is the mapped base plus offset.
        long virtualAddress = checkOffset(offset, LENGTH_OF_FLOAT);
        J9OSMemory.setFloatAtomic(virtualAddress, v);
    }

    /**
     * Gets <code>n</code> <code>float</code> values located
     * starting at <code>offset</code>, i.e.
     * <code>base</code>  <code>+</code>  <code>offset</code>, and
     * puts them into the <code>float</code> array <code>floats</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the first address to access.
     * @param floats <code>float</code> array used to hold the returned values.
     * @param low   index of the first position in <code>floats</code> to
     * get values.
     * @param n     number of values to get.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     */
    public void getFloats(long offset, float[] floats, int low, int n) throws OffsetOutOfBoundsException {
        // The whole range of n times 4 bytes is checked before copying. For example, offset 8 with
        // n 2 covers bytes 8 to 15. With n of zero the offset must still be below the size.
        checkOffset(offset, n * LENGTH_OF_FLOAT);

        for (int i = 0; i < n; i++) {
            // Each getFloat call checks its slot again. An array index fault leaves earlier
            // elements already stored.
            floats[low + i] = getFloat(offset);
            offset += LENGTH_OF_FLOAT;
        }
    }
    
    /**
     * Sets the <code>n</code> <code>float</code> memory values located
     * starting at <code>offset</code>, i.e.
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * values stored in floats.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the first address to write.
     * @param floats <code>float</code> array containing the values to be
     *               written in memory.
     * @param low   index of the first value of <code>floats</code> written.
     * @param n     number of values to write in memory.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     */
    public void setFloats(long offset, float[] floats, int low, int n) throws OffsetOutOfBoundsException {
        // Checked once before any write. Earlier floats stay written if a later array index fails.
        checkOffset(offset, n * LENGTH_OF_FLOAT);
        
        for (int i = 0; i < n; i++) {
            setFloat(offset, floats[low + i]);
            offset += LENGTH_OF_FLOAT;
        }
    }

    /**
     * Gets the <code>double</code> value located at <code>offset</code>, i.e.
     * <code>base</code> <code>+</code> <code>offset</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the address to access.
     *
     * @return The <code>double</code> value located at <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code>
     * (<code>base</code> <code>+</code> <code>offset</code>) is
     * is less than zero or greater than or equal to the size of the
     * raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to
     * underlying memory
     */
    public double getDouble(long offset) throws OffsetOutOfBoundsException {
        // A double needs eight bytes. With mappedSize 16, only offsets 0 through 8 pass.
        long virtualAddress = checkOffset(offset, LENGTH_OF_DOUBLE);
        return J9OSMemory.getDouble(virtualAddress);
    }

    /**
     * Sets the <code>double</code> memory value located at
     * <code>offset</code>, i.e. <code>base</code> <code>+</code>
     * <code>offset</code>, with the
     * <code>double</code> value contained in <code>v</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the address to access.
     * @param v <code>double</code> value written in memory at
     * <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to
     * underlying memory
     */
    public void setDouble(long offset, double v) throws OffsetOutOfBoundsException {
        // The same eight-byte range check as getDouble.
        long virtualAddress = checkOffset(offset, LENGTH_OF_DOUBLE);
        J9OSMemory.setDouble(virtualAddress, v);
    }

    /**
     * Gets <code>n</code> <code>double</code> values located
     * starting at <code>offset</code>, i.e.
     * <code>base</code>  <code>+</code>  <code>offset</code>, and
     * puts them into the <code>double</code> array <code>doubles</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the first address to access.
     * @param doubles <code>double</code> array used to hold the returned values.
     * @param low   index of the first position in <code>doubles</code> to
     * get values.
     * @param n     number of values to get.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     */
    public void getDoubles(long offset, double[] doubles, int low, int n) throws OffsetOutOfBoundsException {
        // The length is n times 8. For example, offset 0 with n 3 needs mappedSize of at least 24.
        checkOffset(offset, n * LENGTH_OF_DOUBLE);

        for (int i = 0; i < n; i++) {
            doubles[low + i] = getDouble(offset);
            offset += LENGTH_OF_DOUBLE;
        }
    }
    
    /**
     * Sets the <code>n</code> <code>double</code> memory values located
     * starting at <code>offset</code>, i.e.
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * values stored in doubles.
     *
     * @param offset Byte offset from the base of this raw memory
     * access object that results in the first address to write.
     * @param doubles <code>double</code> array containing the values to be
     *                written in memory.
     * @param low   index of the first value of <code>doubles</code> written.
     * @param n     number of values to write in memory.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     * less than zero or greater than or equal to the size of the
     * raw memory access object.
     */
    public void setDoubles(long offset, double[] doubles, int low, int n) throws OffsetOutOfBoundsException {
        // Validated up front. Each setDouble call checks again.
        checkOffset(offset, n * LENGTH_OF_DOUBLE);
        
        for (int i = 0; i < n; i++) {
            setDouble(offset, doubles[low + i]);
            offset += LENGTH_OF_DOUBLE;
        }
    }
}
