package javax.realtime;

/**
 * A class for raw memory access regions.
 */
public class RawMemoryAccess {
    /**
     * Represents the length of a <code>byte</code> value in 
     * memory address units.  Used in the following atomicity categories 
     * for raw memory access objects:
     * <ul>
     *     <li>{@link Atomicity#NON_INTERFERING}
     *     <li>{@link Atomicity#NONE}
     * </ul>
     */
    private static final int LENGTH_OF_BYTE = 1;

    /**
     * Represents the length of a <code>short</code> value in 
     * memory address units.  Used in the following atomicity categories 
     * for raw memory access objects:
     * <ul>
     *     <li>{@link Atomicity#NON_INTERFERING}
     *     <li>{@link Atomicity#NONE}
     * </ul>
     */
    private static final int LENGTH_OF_SHORT = 2;

    /**
     * Represents the length of an <code>int</code> value in 
     * memory address units.  Used in the following atomicity categories 
     * for raw memory access objects:
     * <ul>
     *     <li>{@link Atomicity#NON_INTERFERING}
     *     <li>{@link Atomicity#NONE}
     * </ul>
     */
    private static final int LENGTH_OF_INT = 4;

    /**
     * Represents the length of a <code>long</code> value in 
     * memory address units.  Used in the following atomicity categories 
     * for raw memory access objects:
     * <ul>
     *     <li>{@link Atomicity#NON_INTERFERING}
     *     <li>{@link Atomicity#NONE}
     * </ul>
     */
    private static final int LENGTH_OF_LONG = 8;

    /**
     * Marker value for an address that is not currently mapped.
     */
    private static final long NOT_MAPPED = -1L;

    /**
     * Private member to keep track of the base address of architecture specific physical memory
     */
    private long physicalBase;

    /**
     * Private member to keep track of the size of architecture specific physical memory
     */
    private final long physicalSize;

    /**
     * Private member to keep track of the base address of virtual memory mapped to the specified 
     * physical underlying architectural memory
     */
    private long mappedBase = NOT_MAPPED;

    /**
     * Private member to keep track of the size of virtual memory mapped to the specified 
     * physical underlying architectural memory
     */
    private long mappedSize;

    /**
     * Private member to keep track of the type
     */
    private final Object type;

    /**
     * Private member to keep track of the objectWithFinalizer
     */
    private Object objectWithFinalizer = null;

    /**
     * Creates a RawMemoryAccess region.
     *
     * @param type An implementation specific parameter; for example, an
     *             integer value identifying a raw memory access resource
     * @param size Byte length of the range of memory addresses to
     *             access, starting with the base address
     *
     * @throws SecurityException If there is a permission problem accessing the raw memory
     */
    public RawMemoryAccess(Object type, long size) {
        // Derives the physical base from the mapping rather than taking it from the caller. The
        // physical base is still NOT_MAPPED when map() runs, and is looked up from the new mapping
        // afterwards.
        super();
        // A size of zero is accepted, but then checkOffset rejects every offset, because no offset
        // is below a physicalSize of 0.
        if (size < 0) {
            throw new SizeOutOfBoundsException("Negative size");
        }

        // When no security manager is installed, no permission check is made.
        RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
        if (rs != null) {
            rs.checkAccessPhysical();
        }

        this.type = type;
        this.physicalSize = size;
        this.physicalBase = NOT_MAPPED;

        // now map the memory
        map();
        // map() has just set mappedBase and mappedSize, so the physical address is recovered from
        // the live mapping.
        this.physicalBase = PhysicalMemoryManager.findPhysical(mappedBase, mappedSize);

        // Cleanup is registered last. If the mapping fails, no hook is left behind that would try
        // to unmap it.
        addFinalCleanupHooks();
    }

    /**
     * <code>RawMemoryAccess</code> constructor for a raw
     * memory access resource that runs from
     * <code>base&nbsp&nbsp+&nbsp&nbspsize</code> so the first memory address
     * is the <code>base</code> address and the
     * final one is the location asking for the <code>base +
     * size</code> plus one byte address.
     *
     * @param type An implementation specific parameter; for example, an
     *             integer value identifying a raw memory access resource
     * @param base The base address of the range to be accessed.
     * @param size Byte length of the range of memory addresses to
     *             access, starting with the base address
     *
     * @throws SecurityException If there is a permission problem accessing the raw memory
     */
    public RawMemoryAccess(Object type, long base, long size) {
        // Takes the physical base from the caller. The size and permission checks run before the
        // base is validated, so a negative base with missing permission reports the permission
        // failure first.
        super();
        if (size < 0) {
            throw new SizeOutOfBoundsException("Negative size");
        }

        RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
        if (rs != null) {
            rs.checkAccessPhysical();
        }

        this.physicalSize = size;
        this.type = type;
        // Zero is a valid base; only negative bases are rejected.
        if (base >= 0) {
            physicalBase = base;
        } else {
            throw new OffsetOutOfBoundsException();
        }

        // now map the memory
        map();

        // Registered only after map() returns, as in the other constructor.
        addFinalCleanupHooks();
    }

    /**
     * Arranges for finalCleanup to run once this object can no longer be used. In a scoped memory
     * area that is the scope's final cleanup list. Elsewhere it is a finalizer on a helper object
     * that only this instance refers to, so the helper becomes unreachable together with it.
     */
    private void addFinalCleanupHooks() {
        // Register cleanup hooks
        MemoryArea memoryArea = MemoryArea.getCurrentMemoryArea();
        // The area is the one current while the constructor runs, which is where this object was
        // allocated.
        if (memoryArea instanceof ScopedMemory) {
            J9ScopeFinalCleanupWrapper cleanupWrapper = new J9ScopeFinalCleanupWrapper() {
                protected void cleanup() {
                    RawMemoryAccess.this.finalCleanup();
                }
            };
            ((ScopedMemory) memoryArea).addToFinalCleanupList(cleanupWrapper);
        } else {
            // In other areas, we need to use the finalize method to cleanup
            objectWithFinalizer = new Object() {
                // Runs when the helper is collected, which is no earlier than when its owning
                // RawMemoryAccess becomes unreachable.
                protected void finalize() throws Throwable {
                    RawMemoryAccess.this.finalCleanup();
                }
            };
        }
    }

    /**
     * Gets the <code>byte</code> value located at <code>offset</code>, i.e.
     * <code>base</code> <code>+</code> <code>offset</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     *
     * @return The <code>byte</code> value located at <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public byte getByte(long offset) throws OffsetOutOfBoundsException {
        // checkOffset throws before any memory is touched. The returned address is mappedBase plus
        // offset.
        long virtualAddress = checkOffset(offset, LENGTH_OF_BYTE);
        return J9OSMemory.getByteAtomic(virtualAddress);
    }

    /**
     * Sets the <code>byte</code> memory value located at <code>offset</code>, i.e.
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * <code>byte</code> value contained in <code>v</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     * @param v      <code>byte</code> value written in memory at
     *               <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public void setByte(long offset, byte v) throws OffsetOutOfBoundsException {
        // Same checks as getByte; the write goes to mappedBase plus offset.
        long virtualAddress = checkOffset(offset, LENGTH_OF_BYTE);
        J9OSMemory.setByteAtomic(virtualAddress, v);
    }

    /**
     * Gets <code>n</code> <code>byte</code> values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, and 
     * puts them into the <code>byte</code> array <code>bytes</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to access.
     * @param bytes <code>byte</code> array used to hold the returned values.
     * @param low   index of the first position in <code>bytes</code> to
     *              get values.
     * @param n     number of values to get.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void getBytes(long offset, byte[] bytes, int low, int n) throws OffsetOutOfBoundsException {
        // The whole range is checked once before anything is copied. Each element is then checked
        // again by getByte. With n of zero the offset must still lie below the size. An
        // out-of-range low or n raises ArrayIndexOutOfBoundsException after earlier elements are
        // already stored.
        checkOffset(offset, n * LENGTH_OF_BYTE);

        // Offsets advance by one byte. For example, offset 10 with n 3 reads 10, 11 and 12.
        for (int i = 0; i < n; i++) {
            bytes[low + i] = getByte(offset);
            offset += LENGTH_OF_BYTE;
        }
    }

    /**
     * Sets the <code>n</code> <code>byte</code> memory values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * values stored in bytes.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to write.
     * @param bytes <code>byte</code> array containing the values to be 
     *              written in memory.
     * @param low   index of the first value of <code>bytes</code> written.
     * @param n     number of values to write in memory.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void setBytes(long offset, byte[] bytes, int low, int n) throws OffsetOutOfBoundsException {
        // The range is validated before the first write. An array index fault part way through
        // leaves the earlier bytes already written to memory.
        checkOffset(offset, n * LENGTH_OF_BYTE);

        for (int i = 0; i < n; i++) {
            setByte(offset, bytes[low + i]);
            offset += LENGTH_OF_BYTE;
        }
    }

    /**
     * Gets the <code>short</code> value located at <code>offset</code>, i.e.
     * <code>base</code> <code>+</code> <code>offset</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     *
     * @return The <code>short</code> value located at <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code>
     *                                    (<code>base</code> <code>+</code> <code>offset</code>) is
     *                                    is less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public short getShort(long offset) throws OffsetOutOfBoundsException {
        // The two bytes at offset and offset+1 must both lie inside the mapping. For example,
        // mappedSize 16 allows offset 14 but not 15.
        long virtualAddress = checkOffset(offset, LENGTH_OF_SHORT);
        return J9OSMemory.getShortAtomic(virtualAddress);
    }

    /**
     * Sets the <code>short</code> memory value located at 
     * <code>offset</code>, i.e. <code>base</code>  <code>+</code>  
     * <code>offset</code>, with the
     * <code>short</code> value contained in <code>v</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     * @param v      <code>short</code> value written in memory at
     *               <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public void setShort(long offset, short v) throws OffsetOutOfBoundsException {
        // The same two-byte range check as getShort.
        long virtualAddress = checkOffset(offset, LENGTH_OF_SHORT);
        J9OSMemory.setShortAtomic(virtualAddress, v);
    }

    /**
     * Gets <code>n</code> <code>short</code> values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, and 
     * puts them into the <code>short</code> array <code>shorts</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to access.
     * @param shorts <code>short</code> array used to hold the returned values.
     * @param low   index of the first position in <code>shorts</code> to
     *              get values.
     * @param n     number of values to get.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void getShorts(long offset, short[] shorts, int low, int n) throws OffsetOutOfBoundsException {
        // The length passed is n times 2 bytes. For example, n 4 needs offset+8 to be at most
        // mappedSize.
        checkOffset(offset, n * LENGTH_OF_SHORT);

        for (int i = 0; i < n; i++) {
            // Each call re-validates its own two-byte slot.
            shorts[low + i] = getShort(offset);
            offset += LENGTH_OF_SHORT;
        }
    }

    /**
     * Sets the <code>n</code> <code>short</code> memory values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * values stored in shorts.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to write.
     * @param shorts <code>short</code> array containing the values to be 
     *              written in memory.
     * @param low    index of the first value of <code>shorts</code> written.
     * @param n      number of values to write in memory.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void setShorts(long offset, short[] shorts, int low, int n) throws OffsetOutOfBoundsException {
        // Checked up front. Elements are written one at a time, so an array fault leaves earlier
        // shorts stored.
        checkOffset(offset, n * LENGTH_OF_SHORT);

        for (int i = 0; i < n; i++) {
            setShort(offset, shorts[low + i]);
            offset += LENGTH_OF_SHORT;
        }
    }

    /**
     * Gets the <code>int</code> value located at <code>offset</code>, i.e.
     * <code>base</code> <code>+</code> <code>offset</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     *
     * @return The <code>int</code> value located at <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code>
     *                                    (<code>base</code> <code>+</code> <code>offset</code>) is
     *                                    is less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public int getInt(long offset) throws OffsetOutOfBoundsException {
        // Needs four bytes. With mappedSize 16, offset 12 passes (12+4 is 16) and offset 13 fails
        // with SizeOutOfBoundsException.
        long virtualAddress = checkOffset(offset, LENGTH_OF_INT);
        return J9OSMemory.getIntAtomic(virtualAddress);
    }

    /**
     * Sets the <code>int</code> memory value located at 
     * <code>offset</code>, i.e. <code>base</code>  <code>+</code>  
     * <code>offset</code>, with the
     * <code>int</code> value contained in <code>v</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     * @param v      <code>int</code> value written in memory at
     *               <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public void setInt(long offset, int v) throws OffsetOutOfBoundsException {
        // The same four-byte range check as getInt.
        long virtualAddress = checkOffset(offset, LENGTH_OF_INT);
        J9OSMemory.setIntAtomic(virtualAddress, v);
    }

    /**
     * Gets <code>n</code> <code>int</code> values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, and 
     * puts them into the <code>int</code> array <code>ints</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to access.
     * @param ints <code>int</code> array used to hold the returned values.
     * @param low   index of the first position in <code>ints</code> to
     *              get values.
     * @param n     number of values to get.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void getInts(long offset, int[] ints, int low, int n) throws OffsetOutOfBoundsException {
        // The length is n times 4. For example, offset 8 with n 2 covers bytes 8 to 15.
        checkOffset(offset, n * LENGTH_OF_INT);

        for (int i = 0; i < n; i++) {
            ints[low + i] = getInt(offset);
            offset += LENGTH_OF_INT;
        }
    }

    /**
     * Sets the <code>n</code> <code>int</code> memory values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * values stored in ints.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to write.
     * @param ints <code>int</code> array containing the values to be 
     *              written in memory.
     * @param low    index of the first value of <code>ints</code> written.
     * @param n      number of values to write in memory.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void setInts(long offset, int[] ints, int low, int n) throws OffsetOutOfBoundsException {
        // Validated once before the loop. Each setInt call checks again.
        checkOffset(offset, n * LENGTH_OF_INT);

        for (int i = 0; i < n; i++) {
            setInt(offset, ints[low + i]);
            offset += LENGTH_OF_INT;
        }
    }

    /**
     * Gets the <code>long</code> value located at <code>offset</code>, i.e.
     * <code>base</code> <code>+</code> <code>offset</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     *
     * @return The <code>long</code> value located at <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code>
     *                                    (<code>base</code> <code>+</code> <code>offset</code>) is
     *                                    is less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public long getLong(long offset) throws OffsetOutOfBoundsException {
        // Needs eight bytes from offset. With mappedSize 16, only offsets 0 through 8 pass.
        long virtualAddress = checkOffset(offset, LENGTH_OF_LONG);
        return J9OSMemory.getLong(virtualAddress);
    }

    /**
     * Sets the <code>long</code> memory value located at 
     * <code>offset</code>, i.e. <code>base</code>  <code>+</code>  <code>offset</code>,
     * with the <code>long</code> value contained in <code>v</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the address to access.
     * @param v      <code>long</code> value written in memory at
     *               <code>offset</code>.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     * @throws SizeOutOfBoundsException If there is currently no mapping to underlying memory
     */
    public void setLong(long offset, long v) throws OffsetOutOfBoundsException {
        // The same eight-byte range check as getLong.
        long virtualAddress = checkOffset(offset, LENGTH_OF_LONG);
        J9OSMemory.setLong(virtualAddress, v);
    }

    /**
     * Gets <code>n</code> <code>long</code> values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, and 
     * puts them into the <code>long</code> array <code>longs</code>.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to access.
     * @param longs <code>long</code> array used to hold the returned values.
     * @param low   index of the first position in <code>longs</code> to
     *              get values.
     * @param n     number of values to get.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void getLongs(long offset, long[] longs, int low, int n) throws OffsetOutOfBoundsException {
        // The length is n times 8 bytes. For example, offset 0 with n 2 needs mappedSize of at
        // least 16.
        checkOffset(offset, n * LENGTH_OF_LONG);

        for (int i = 0; i < n; i++) {
            longs[low + i] = getLong(offset);
            offset += LENGTH_OF_LONG;
        }
    }

    /**
     * Sets the <code>n</code> <code>long</code> memory values located 
     * starting at <code>offset</code>, i.e. 
     * <code>base</code>  <code>+</code>  <code>offset</code>, with the
     * values stored in longs.
     *
     * @param offset Byte offset from the base of this raw memory
     *               access object that results in the first address to write.
     * @param longs <code>long</code> array containing the values to be 
     *              written in memory.
     * @param low    index of the first value of <code>longs</code> written.
     * @param n      number of values to write in memory.
     *
     * @throws OffsetOutOfBoundsException If the computed <code>offset</code> is
     *                                    less than zero or greater than or equal to the size of the
     *                                    raw memory access object.
     */
    public void setLongs(long offset, long[] longs, int low, int n) throws OffsetOutOfBoundsException {
        // Validated before the first write. Each setLong call checks its own slot.
        checkOffset(offset, n * LENGTH_OF_LONG);

        for (int i = 0; i < n; i++) {
            setLong(offset, longs[low + i]);
            offset += LENGTH_OF_LONG;
        }
    }

    /**
     * Maps the physical memory range to a virtual address memory range for access,
     * using the physical base and size of this object. If the memory is already
     * mapped, the existing mapping is kept and its base address is returned.
     *         
     * @return Base address of the mapped memory range
     */
    public long map() {
        // Idempotent: an existing mapping is returned untouched, even if it came from map(base,
        // size) with a different size.
        if (this.mappedBase != NOT_MAPPED) {
            return this.mappedBase;
        }

        // If this call throws, mappedBase stays NOT_MAPPED and accessors report
        // SizeOutOfBoundsException.
        this.mappedBase = PhysicalMemoryManager.map(type, physicalBase, physicalSize);
        this.mappedSize = physicalSize;
        return this.mappedBase;
    }

    /**
     * Mapping memory range to virtual address for access, using the size of
     * memory set in the constructor. Any previous mapping is unmapped first.
     * 
     * @param base specifies the memory base to be mapped.
     * @return Base address of the mapped memory range
     * @throws IllegalArgumentException If base is less than zero. 
     */
    public long map(long base) {
        // Uses the size fixed at construction. A physicalSize of 0 therefore makes this throw
        // IllegalArgumentException.
        return map(base, this.physicalSize);
    }

    /**
     * Mapping memory range to virtual address memory range for access.
     * Any previous mapping is unmapped first; the new mapping starts at the
     * physical base of this object and covers <code>size</code> bytes.
     * 
     * @param base requested base of the mapping
     * @param size size of the memory range
     * @return Base address of the mapped memory range
     * @throws IllegalArgumentException If base is less than zero or size is
     *                                  less than or equal to zero. 
     */
    public long map(long base, long size) {
        // Both arguments are validated before the existing mapping is released, so a rejected call
        // leaves the old mapping in place.
        if (base < 0)
            throw new IllegalArgumentException("" + base);
        if (size <= 0)
            throw new IllegalArgumentException("" + size);
        // The old mapping is released first. If the new map call then throws, the object stays
        // unmapped.
        unmap();
        // The base argument is only checked for sign. The region is mapped from physicalBase.
        this.mappedBase = PhysicalMemoryManager.map(type, physicalBase, size);
        // mappedSize may now differ from physicalSize. checkOffset bounds offsets by physicalSize
        // and the end of each access by mappedSize.
        this.mappedSize = size;

        return this.mappedBase;
    }

    /**
     * Unmap the virtual address memory range that has been previously
     * mapped using a map method call.  Future access to raw memory access
     * related to the unmapped region results in a <code>SizeOutOfBoundsException</code>
     * exception being thrown.  This is a no-op if there is no mapped memory.
     */
    public void unmap() {
        // Unmaps with the size recorded at map time, which may differ from physicalSize. Resetting
        // to NOT_MAPPED makes repeated calls, including finalCleanup after an explicit unmap,
        // no-ops.
        if (mappedBase != NOT_MAPPED) {
            PhysicalMemoryManager.unmap(mappedBase, this.mappedSize);
            mappedBase = NOT_MAPPED;
        }
    }

    /**
     * Returns base address of the currently mapped memory.
     *
     * @return base address of the currently mapped memory
     * @throws IllegalStateException If there is currently no mapping to underlying memory
     */
    public long getMappedAddress() {
        // Throws IllegalStateException rather than returning the NOT_MAPPED marker.
        if (mappedBase == NOT_MAPPED)
            throw new IllegalStateException();
        return mappedBase;
    }

    /**
     * Invoked from the scope cleanup list or the helper finalizer. Later accesses fail in
     * checkOffset with SizeOutOfBoundsException.
     */
    protected void finalCleanup() {
        // Unmap the memory. But don't throw exception yet.
        // we will do that when someone try to access the memory
        unmap();
    }

    /**
     * Validates the given offset and length against the current mapping and
     * returns the corresponding virtual address (mapped base plus offset).
     */
    long checkOffset(long offset, long length) {
        // mappedBase is read once, so the unmapped test and the returned address use the same
        // value.
        long base = mappedBase;
        if (base == NOT_MAPPED)
            throw new SizeOutOfBoundsException();
        // The offset is bounded by the constructed size, not the current mapping. For example,
        // with physicalSize 16, offset 16 raises OffsetOutOfBoundsException.
        if (offset < 0 || offset >= physicalSize) {
            throw new OffsetOutOfBoundsException(offset + ":" + physicalSize);
        }
        // The end of the access must fit the mapping. For example, offset 6 with length 4 needs
        // mappedSize of at least 10.
        if (offset + length > mappedSize) {
            throw new SizeOutOfBoundsException(offset + "+" + length + ":" + mappedSize);
        }
        return base + offset;
    }

}
