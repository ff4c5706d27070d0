package javax.realtime;

/**
 * A filter for one type of physical memory. It is registered with
 * {@link PhysicalMemoryManager#registerFilter(Object, PhysicalMemoryTypeFilter)} under the name
 * of its type, and tells the manager where memory of that type lies and at which virtual address
 * each physical address can be reached.
 *
 * Every address range is given as a base and a size. The methods that look a range up throw
 * IllegalArgumentException for a negative size, OffsetOutOfBoundsException for a negative base
 * and SizeOutOfBoundsException when base plus size overflows.
 */
public interface PhysicalMemoryTypeFilter {

	/**
	 * @return true only if the whole physical range [base, base + size) is memory of this type.
	 */
	public boolean contains(long base, long size);

	/**
	 * @return the first physical address, no lower than base, from which size bytes of this type
	 *         follow, or -1 if there is none.
	 */
	public long find(long base, long size);

	/**
	 * @return the first virtual address, no lower than vBase, from which size bytes of this type
	 *         follow, or -1 if there is none.
	 */
	public long vFind(long vBase, long size);

	/**
	 * @return the virtual memory attributes that memory of this type needs when it is mapped.
	 */
	public int getVMAttributes();

	/**
	 * @return the virtual memory flags that memory of this type needs when it is mapped.
	 */
	public int getVMFlags();

	/**
	 * Prepares the physical range at base, reached at virtual address vBase, for use.
	 */
	public void initialize(long base, long vBase, long size);

	/**
	 * @return true only if the whole physical range is memory of this type and is present now.
	 */
	public boolean isPresent(long base, long size);

	/**
	 * @return true if memory of this type can be removed while the system runs.
	 */
	public boolean isRemovable();

	/**
	 * Asks for aeh to be released when memory in the range is inserted.
	 */
	public void onInsertion(long base, long size, AsyncEventHandler aeh);

	/**
	 * Asks for ae to be fired when memory in the range is inserted.
	 */
	public void onInsertion(long base, long size, AsyncEvent ae);

	/**
	 * Asks for aeh to be released when memory in the range is removed.
	 */
	public void onRemoval(long base, long size, AsyncEventHandler aeh);

	/**
	 * Asks for ae to be fired when memory in the range is removed.
	 */
	public void onRemoval(long base, long size, AsyncEvent ae);

	/**
	 * @return true if ae was registered by onInsertion for the range and no longer is.
	 */
	public boolean unregisterInsertionEvent(long base, long size, AsyncEvent ae);

	/**
	 * @return true if ae was registered by onRemoval for the range and no longer is.
	 */
	public boolean unregisterRemovalEvent(long base, long size, AsyncEvent ae);
}
