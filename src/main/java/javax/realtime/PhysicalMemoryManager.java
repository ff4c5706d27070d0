package javax.realtime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the filters that describe each type of physical memory, and maps ranges of physical
 * memory of a type to the virtual addresses at which raw memory access objects and physical
 * memory areas reach them. Nothing is registered by default: a type is known only once an
 * application has registered a filter under its name.
 */
public final class PhysicalMemoryManager {

	/**
	 * Filters by type name. Entries are put in immortal memory, so a caller in a scope leaves no
	 * scoped node in this static table.
	 */
	private static final HashMap filters = new HashMap();

	/**
	 * The live mappings, oldest first, held in immortal memory. The same range may be mapped more
	 * than once; each map adds an entry and each unmap removes one.
	 */
	private static final ArrayList mappings = new ArrayList();

	/**
	 * One live mapping. It holds its filter, so a filter removed while its memory is still mapped
	 * (an OverlayPhysicalMemory frees its block when collected) stays until the last unmap.
	 */
	private static final class Mapping {
		final long virtualBase;
		final long size;
		final long physicalBase;
		final PhysicalMemoryTypeFilter filter;

		Mapping(long virtualBase, long size, long physicalBase, PhysicalMemoryTypeFilter filter) {
			this.virtualBase = virtualBase;
			this.size = size;
			this.physicalBase = physicalBase;
			this.filter = filter;
		}
	}

	private PhysicalMemoryManager() {
	}

	/**
	 * Registers filter as the filter of the type name.
	 *
	 * @throws DuplicateFilterException if a filter is already registered under name.
	 * @throws IllegalArgumentException if name or filter is null.
	 * @throws SecurityException if setting a filter is not permitted.
	 */
	public static void registerFilter(final Object name, final PhysicalMemoryTypeFilter filter)
			throws DuplicateFilterException {
		if (name == null || filter == null) {
			throw new IllegalArgumentException();
		}
		RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
		if (rs != null) {
			rs.checkSetFilter();
		}
		synchronized (filters) {
			if (filters.containsKey(name)) {
				throw new DuplicateFilterException(name.toString());
			}
			ImmortalMemory.instance().executeInArea(new Runnable() {
				public void run() {
					filters.put(name, filter);
				}
			});
		}
	}

	/**
	 * Removes the filter registered under name; nothing happens if there is none. Ranges already
	 * mapped through it stay mapped until they are unmapped.
	 *
	 * @throws SecurityException if setting a filter is not permitted.
	 */
	public static void removeFilter(Object name) {
		RealtimeSecurity rs = RealtimeSystem.getSecurityManager();
		if (rs != null) {
			rs.checkSetFilter();
		}
		synchronized (filters) {
			filters.remove(name);
		}
	}

	/**
	 * Maps size bytes of physical memory of the given type, from physicalBase, or from the first
	 * place the type's filter finds when physicalBase is -1. The filter translates addresses:
	 * the first byte it finds from 0 in each address space is the same byte, so physical address
	 * p is reached at vFind(0, 0) + (p - find(0, 0)).
	 *
	 * @return the virtual address of the first byte.
	 * @throws UnsupportedPhysicalMemoryException if no filter is registered for type.
	 * @throws MemoryTypeConflictException if the memory at physicalBase is not of the type.
	 * @throws SizeOutOfBoundsException if the range runs past the memory of the type, or no
	 *         range of size bytes of the type exists.
	 * @throws OffsetOutOfBoundsException from the filter, for a negative physicalBase other than -1.
	 * @throws IllegalArgumentException from the filter, for a negative size.
	 */
	static long map(Object type, long physicalBase, final long size) {
		final PhysicalMemoryTypeFilter filter;
		synchronized (filters) {
			filter = (PhysicalMemoryTypeFilter) filters.get(type);
		}
		if (filter == null) {
			throw new UnsupportedPhysicalMemoryException(String.valueOf(type));
		}
		final long physical = physicalBase == -1 ? filter.find(0, size) : physicalBase;
		if (physical == -1) {
			throw new SizeOutOfBoundsException(type + ": " + size);
		}
		// A found base is checked too: a filter's find may answer a start with too little room.
		if (!filter.contains(physical, size)) {
			// A base inside the type's memory has only its size to blame.
			if (filter.contains(physical, 0)) {
				throw new SizeOutOfBoundsException(physical + "+" + size);
			}
			throw new MemoryTypeConflictException(type + ": " + physical);
		}
		final long virtual = filter.vFind(0, 0) + (physical - filter.find(0, 0));
		filter.initialize(physical, virtual, size);
		synchronized (mappings) {
			ImmortalMemory.instance().executeInArea(new Runnable() {
				public void run() {
					mappings.add(new Mapping(virtual, size, physical, filter));
				}
			});
		}
		return virtual;
	}

	/**
	 * Releases one mapping made by map with this virtual base and size.
	 *
	 * @throws IllegalArgumentException if there is no such mapping.
	 */
	static void unmap(long virtualBase, long size) {
		synchronized (mappings) {
			mappings.remove(find(virtualBase, size));
		}
	}

	/**
	 * @return the physical address of the first byte of the live mapping at virtualBase of size
	 *         bytes; the newest one if the range is mapped more than once.
	 * @throws IllegalArgumentException if there is no such mapping.
	 */
	static long findPhysical(long virtualBase, long size) {
		synchronized (mappings) {
			return ((Mapping) mappings.get(find(virtualBase, size))).physicalBase;
		}
	}

	/**
	 * The index of the newest mapping at virtualBase of size bytes. The caller holds the
	 * mappings lock.
	 */
	private static int find(long virtualBase, long size) {
		for (int i = mappings.size() - 1; i >= 0; i--) {
			Mapping m = (Mapping) mappings.get(i);
			if (m.virtualBase == virtualBase && m.size == size) {
				return i;
			}
		}
		throw new IllegalArgumentException("Not mapped: " + virtualBase + ", " + size);
	}
}
