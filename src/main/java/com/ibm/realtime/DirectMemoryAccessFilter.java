package com.ibm.realtime;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;

/** An instance of DirectMemoryAccessFilter simulates physical memory using memory instead
 *  of a real portion of physical memory.  It "contains" memory based on supplied indicated 
 *  contiguous range, provided by an application-supplied DirectMemoryAccess object.
 *  
 */
public class DirectMemoryAccessFilter implements javax.realtime.PhysicalMemoryTypeFilter { 

	/**
	 * vLow and pLow name the same first byte in the two address spaces. pSize is shared, so the
	 * virtual and physical ranges always have equal length.
	 */
	private DirectMemoryAccess dma;
	private long vLow;  // base virtual address
	private long pLow;  // base physical address
	private long pSize; // size of physical area

	/** Create an instance of this class that has a zero length area of memory.
	 */
	public DirectMemoryAccessFilter() { pSize = 0; pLow = 0; vLow = 0; }

	/**
	 * Create an instance of this class.
	 * 
	 * @param dma_in this is used to get the memory area to use as
	 *        simulated physical memory.
	 */
	public DirectMemoryAccessFilter(DirectMemoryAccess dma_in) { 
		// A null dma_in fails inside init, when its length is read.
		init(dma_in, 0); 
	}

	/** Create an instance of this class.
	 * 
	 * @param dma_in this is used to get the memory area to use as
	 *        simulated physical memory.
	 * @param physicalBase indicates the base of the simulated physical
	 *        memory.
	 */
	public DirectMemoryAccessFilter(DirectMemoryAccess dma_in, long physicalBase) { 
		init(dma_in, physicalBase); 
	}
	
	/** Common initialization for the constructors. */
	protected void init(DirectMemoryAccess dma_in, long physicalBase) {
		// Length and base are read from dma only once. Later changes reported by dma are not
		// reflected in this filter.
		dma = dma_in; 
		pLow = physicalBase;
		pSize =  dma.length();
		vLow = dma.base();
	}

	/**
	 * Determines whether the given physical addresses are contained within the physical memory
	 * simulated by this class.
	 * @param base a long with the physical address of the start of the region of 
	 *        physical memory. 
	 * @param size a long with the size of the region of physical memory.
	 * @return true only if the entire region lies within the physical memory simulated
	 *         by this class, false otherwise.
	 * @exception javax.realtime.OffsetOutOfBoundsException is thrown if base is negative, 
	 * @exception javax.realtime.SizeOutOfBoundsException is thrown if (base+size) is negative, 
	 * @exception IllegalArgumentException is thrown if size is negative.
	 * 
	 */
	public boolean contains(long base, long size) {
		// Checks run in this order: size, then base, then the sum. So size -1 with base -1 raises
		// IllegalArgumentException, not OffsetOutOfBoundsException.
		if (size < 0)  throw new IllegalArgumentException();
		if (base < 0) throw  new javax.realtime.OffsetOutOfBoundsException();
		// Both values are non-negative here, so a negative sum can only mean long overflow. For
		// example, Long.MAX_VALUE + 1 wraps to negative.
		if (base + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		// The whole region must lie in [pLow, pLow + pSize]. With pLow 0x1000 and pSize 0x100,
		// base 0x10F0 fits with size 0x10 but not with size 0x11. A zero size at pLow + pSize
		// counts as contained.
		return (base >= pLow && (base + size) <= (pLow + pSize));
	}
		
	/**
	 * Finds a region of physical memory simulated by this class, with the given base address and
	 * contiguous size (not considering the aligned size value).
	 * @param base a long with the base of the prospective (sub) region of physical memory.
	 * @param size a long with the minimum size of the prospective (sub) region of physical memory.
	 * @return if (base + size) exceeds the physical memory simulated by this class, 
	 *         -1 is returned, otherwise the base of the first sub area within the 
	 *         physical memory simulated by this class that contains at least size
	 *         contiguous bytes and starting no earlier than base is returned.
	 * @exception javax.realtime.OffsetOutOfBoundsException is thrown if base is negative, 
	 * @exception javax.realtime.SizeOutOfBoundsException is thrown if (base+size) is negative, 
	 * @exception IllegalArgumentException is thrown if size is negative.
	 * 
	 */
	public long find(long base, long size) {
		if (size < 0)  throw new IllegalArgumentException();
		if (base < 0) throw new javax.realtime.OffsetOutOfBoundsException();
		if (base + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		// The last start that still fits is pLow + pSize - size. With pLow 100, pSize 50 and size
		// 20, bases up to 130 succeed and 131 returns -1. A base below pLow is tested as pLow, so
		// a size above pSize returns -1 from any base.
		if (Math.max(base, pLow) > (pLow + pSize  - size)) return -1L;
		// A base below the simulated area is moved up to the area's start.
		return Math.max(base, pLow);
	}
	
	/**
	 * Finds a region of memory simulated by this class, with the given base virtual address and
	 * contiguous size (not considering the aligned size value).
	 * @param vBase a long with the base of the prospective (sub) region of virtual memory.
	 * @param size a long with the minimum size of the prospective (sub) region of virtual memory.
	 * @return -1 if (vBase + size) exceeds the memory simulated by this class, otherwise,
	 *         the base address of the first sub area within this class simulated 
	 *         memory that contains at least size contiguous bytes, and starting no earlier 
	 *         than vBase.
	 * @exception javax.realtime.OffsetOutOfBoundsException is thrown if vBase is negative, 
	 * @exception javax.realtime.SizeOutOfBoundsException is thrown if (vBase+size) is negative, 
	 * @exception IllegalArgumentException is thrown if size is negative.
	 */
	public long vFind(long vBase, long size)  {
		if (size < 0)  throw new IllegalArgumentException();
		if (vBase < 0) throw new javax.realtime.OffsetOutOfBoundsException();
		if (vBase + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		// Same rule as find, using virtual addresses: vLow replaces pLow and the same pSize
		// applies.
		if (Math.max(vBase, vLow) > (vLow + pSize  - size)) return -1L;
		return Math.max(vBase, vLow); 
	}

	/** Returns the virtual memory attributes; none are used by this simulation. */
	public  int getVMAttributes() { return 0; }
	/** Returns the virtual memory flags; none are used by this simulation. */
	public  int getVMFlags() { return 0; }

    /** Initialize a Memory Technology's physical memory region.  In this simulation
     *  the region should already be initialized so nothing is done.
	 * @exception javax.realtime.OffsetOutOfBoundsException is thrown if base or vBase is negative, 
     * @exception javax.realtime.SizeOutOfBoundsException is thrown if (base+size) or 
     *            (vBase+size) is negative, 
     * @exception IllegalArgumentException is thrown if size is negative.
     */
	public void initialize(long base, long vBase, long size) {
		// Only validates the arguments; nothing is mapped, cleared or recorded.
		if (size < 0)  throw new IllegalArgumentException();
		if (base < 0 || vBase < 0) throw new javax.realtime.OffsetOutOfBoundsException();
		if (base + size < 0 || vBase + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		return;
	}

	/** Check if a region of physical memory provided by this memory technology is 
	  * currently present.
	  * @param base is the physical address of the start of the region. 
	  * @param size is the size of the region.
	  * @return true only if the given region is entirely contained within the 
	   *        region of physical memory provided by this memory technology, 
	   *        and the region is present.
	   */
	public boolean isPresent(long base, long size) {
		if (size < 0)  throw new IllegalArgumentException();
		if (base < 0) throw new javax.realtime.OffsetOutOfBoundsException();
		if (base + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		// Presence is the same as containment, because this simulated memory is never removed.
		return (base >= pLow && (base + size) <= (pLow + pSize));
	}

	/** Returns whether physical memory can be removed.  In this simulation,
	  * false is always returned.
     *
	 * @return false.
     */
	public boolean isRemovable() {
		return false;
	}

	/** Sets the AsyncEventHandler to be used for signaling 
	  * when physical memory in this simulation is inserted.
	  * No handler is registered in this simulation.
	  * @exception java.lang.IllegalArgumentException is thrown if base and size 
	  *            are both non-negative.
	  */
	public void onInsertion(long base, long size, AsyncEventHandler aeh) {
		// Only a negative base or size returns normally, and even then no handler is stored.
		if (base >= 0 && size >= 0) throw new IllegalArgumentException();
		return;
	}

	/** Sets the AsyncEvent to be used for signaling 
	  * when physical memory in this simulation is inserted.
	  * This method always throws IllegalArgumentException per specification
	  * since this is a simulated physical memory.
	  * @exception IllegalArgumentException 
	  *            is always thrown per specification.
	  */
	public void onInsertion(long base, long size, AsyncEvent ae) {
		// Unlike the handler form, this throws for every argument, negative ones included.
		throw new IllegalArgumentException();
	}

	/** Unregisters the specified AsyncEvent from being triggered when memory in the 
	 * specified range is inserted. Note that in this simulation
	 * no AsyncEvent can be successfully unregistered since none are
	 * registered.  Only parameter values which might violate the specification,
	 * produce an exception.
	 * 
	 * @returns false always.
	 * @exception javax.realtime.OffsetOutOfBoundsException is thrown if base is negative.
	 * @exception javax.realtime.SizeOutOfBoundsException is thrown if (base+size) is negative.
	 * @exception java.lang.IllegalArgumentException is thrown if size is negative.
	 */
	public boolean unregisterInsertionEvent(long base, long size, 
			AsyncEvent ae) {
		// Validated in the same order as contains, so the same bad inputs raise the same
		// exceptions.
		if (size < 0) throw new IllegalArgumentException();
		if (base < 0) throw new javax.realtime.OffsetOutOfBoundsException();
		if (base + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		// onInsertion never registers an event, so there is never one to remove.
		return false;
	}

	/** Sets the AsyncEventHandler to be used for signaling 
	  * when physical memory in this simulation  is removed.  This 
	  * simulation doesn't support remove, so no handler is registered.
	  * @exception java.lang.IllegalArgumentException is thrown if base and size 
	  *         are both non-negative.
	  */
	public void onRemoval(long base, long size, AsyncEventHandler aeh) {
		// Same rule as onInsertion with a handler: every non-negative range is rejected and
		// nothing is stored.
		if (base >= 0 && size >= 0) throw new IllegalArgumentException();
		return;
	}

	/**  Sets the AsyncEvent to be used for signaling when physical 
	  * memory in this simulation is removed.  This simulation
	  * doesn't support removal of memory so this method always 
	  * throws an exception.
	  * @exception java.lang.IllegalArgumentException is thrown always
	  *         as per specification.
	  */
	
	public void onRemoval(long base, long size,AsyncEvent ae) {
		// Throws for every argument, like onInsertion with an AsyncEvent.
		throw new IllegalArgumentException();
	}

	/** Unregisters the specified AsyncEvent from being triggered when memory in 
	 * the specified range is removed. This method always returns false
	 * as long as parameter values are correct, since this simulation does not
	 * register any AsyncEvent in onRemoval from which a successful
	 * unregistration is possible.
	 * Only parameter values which violate the specification produce an exception.
	 * 
	 * @returns false always.
	 * @exception javax.realtime.OffsetOutOfBoundsException is thrown if base is negative.
	 * @exception javax.realtime.SizeOutOfBoundsException is thrown if (base+size) is negative.
	 * @exception java.lang.IllegalArgumentException is thrown if size is negative.
	 */
	public boolean unregisterRemovalEvent(long base, long size,
			AsyncEvent ae) {
		if (size < 0) throw new IllegalArgumentException();
		if (base < 0) throw new javax.realtime.OffsetOutOfBoundsException();
		if (base + size < 0)  throw new javax.realtime.SizeOutOfBoundsException();
		// onRemoval never registers an event, so the result is always false.
		return false;
	}

}
