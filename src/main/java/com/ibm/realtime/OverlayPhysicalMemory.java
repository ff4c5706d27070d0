/*
 * Backs a physical address range, starting at pLow and pSize bytes long, with a native block of
 * the same size that starts at vLow. The constructor allocates that block and finalize frees it.
 * Each range query first validates its arguments in the same order: a negative size, then a
 * negative base, then a base-plus-size sum that wraps negative. It then compares the range with
 * the physical bounds, or with the native bounds in vFind. The filter reports itself as not
 * removable, and its insertion and removal event methods register nothing.
 */
package com.ibm.realtime;

import java.nio.ByteBuffer;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.PhysicalMemoryTypeFilter;
import javax.realtime.SizeOutOfBoundsException;

/**
 * Memory filter which can be used for physical memory filters for memory which
 * is accessed over physical addresses held in a 64-bit long.
 * 
 */

public class OverlayPhysicalMemory implements PhysicalMemoryTypeFilter {
    /**
     * Returns the address of the new native block; the constructor treats a result of 0 as
     * allocation failure.
     */
    private static native long jni_malloc(long size);
    private static native void jni_free(long addr);

    public native java.nio.ByteBuffer getBuffer();
        
    public String toString() {
        return super.toString() + " pLow = " + Long.toHexString(pLow) +
            " pSize = " + Long.toHexString(pSize) + " vLow = " +
            Long.toHexString(vLow);        
    }

    /**
     * pLow and pSize are assigned before allocating, so the OutOfMemoryError message built from
     * toString shows the requested range, with vLow still 0.
     */
    public OverlayPhysicalMemory(long base, long size) {
        pLow = base;
        pSize = size;
        vLow = jni_malloc(size);
        if (vLow == 0)
            throw new OutOfMemoryError("Creating " + this);
    }

    private long vLow;
    private long pLow;
    private long pSize;
    
    /**
     * Releases the block obtained in the constructor and zeroes the fields that describe it.
     */
    protected void finalize() {
        jni_free(vLow);
        vLow = 0;
        pSize = 0;
    }
    
    /**
     * Both ends must lie inside the range; for example, with pLow 0x1000 and pSize 0x100, base
     * 0x10F0 with size 0x20 ends at 0x1110, past 0x1100, so the result is false.
     */
    public boolean contains(long base, long size) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (base < 0) 
            throw new OffsetOutOfBoundsException();
        // base and size are both non-negative here, so a negative sum can only come from long
        // overflow.
        if (base + size < 0)
            throw new SizeOutOfBoundsException();

        return base >= this.pLow && 
            base + size <= this.pLow + this.pSize;
    }

    /**
     * Returns the larger of base and pLow when a block of size bytes starting at base would end by
     * pLow+pSize, and -1 otherwise; with pLow 0x1000 and pSize 0x100, base 0x1080 with size 0x40
     * gives 0x1080, and base 0x10F0 with the same size gives -1.
     */
    public long find(long base, long size) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (base < 0) 
            throw new OffsetOutOfBoundsException();
        if (base + size < 0)
            throw new SizeOutOfBoundsException();
        if (base > this.pLow + this.pSize - size)
            return -1L;
        else {
            return Math.max(base, pLow);
        }
    }

    /**
     * Same computation as find, but against the native block at vLow, which has the same length
     * pSize.
     */
    public long vFind(long vBase, long size) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (vBase < 0) 
            throw new OffsetOutOfBoundsException();
        if (vBase + size < 0)
            throw new SizeOutOfBoundsException();
        if (vBase > this.vLow + this.pSize - size) {
            return -1L;
        }  else {
            return Math.max(vBase, vLow);
        }
    }

    public int getVMAttributes() {
        return 0;
    }

    public int getVMFlags() {
        return 0;
    }

    /**
     * Only rejects bad arguments; the native block already exists from the constructor.
     */
    public void initialize(long base, long vBase, long size) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (base < 0 || vBase < 0) {
            throw new OffsetOutOfBoundsException();
        }
        if (base + size < 0 || vBase + size < 0) {
            throw new SizeOutOfBoundsException();
        }
        /* Nothing to do beyond validating the arguments. */
    }

    /**
     * Uses the same bounds test as contains.
     */
    public boolean isPresent(long base, long size) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (base < 0) 
            throw new OffsetOutOfBoundsException();
        if (base + size < 0)
            throw new SizeOutOfBoundsException();

        return base >= this.pLow && 
            base + size <= this.pLow + this.pSize;
    }

    public boolean isRemovable() {
        return false;
    }

    public void onInsertion(long base, long size, AsyncEventHandler aeh) {
        /* This filter is never missing */
        if (base >= 0 && size >= 0)
            throw new IllegalArgumentException();
    }

    /**
     * Throws on every call, whatever the arguments.
     */
    public void onInsertion(long base, long size, AsyncEvent ae) {
        /* This filter is never missing */
        throw new IllegalArgumentException();
    }

    /**
     * Nothing in this class registers an insertion event, so after validation there is never
     * anything to remove.
     */
    public boolean unregisterInsertionEvent(long base, long size, AsyncEvent ae) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (base < 0) 
            throw new OffsetOutOfBoundsException();
        if (base + size < 0)
            throw new SizeOutOfBoundsException();
        /* This doesn't matter - event should never fire */ 
        return false;
    }

    public void onRemoval(long base, long size, AsyncEventHandler aeh) {
        /* This filter is not removable */
        if (base >= 0 && size >= 0)
            throw new IllegalArgumentException();
    }

    /**
     * Throws on every call, whatever the arguments.
     */
    public void onRemoval(long base, long size, AsyncEvent ae) {
        /* This filter is not removable */
        throw new IllegalArgumentException();
    }

    public boolean unregisterRemovalEvent(long base, long size, AsyncEvent ae) {
        if (size < 0)
            throw new IllegalArgumentException();
        if (base < 0) 
            throw new OffsetOutOfBoundsException();
        if (base + size < 0)
            throw new SizeOutOfBoundsException();
        /* This doesn't matter - event should never fire */ 
        return false;
    }
}
