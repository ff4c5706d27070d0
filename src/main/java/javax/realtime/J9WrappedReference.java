/*
 * Holds a reference from a memory area to an object in a scoped area it may not refer to directly.
 * The reference is written through a native setter at an offset resolved once. Entering all areas
 * of the scope keeps it alive while held. Instances in immortal memory are reused through a singly
 * linked free list guarded by lock.
 */
package javax.realtime;

class J9WrappedReference implements Timer.TimerReference {
	// for Timer
	private Object referent;
	private static final int referenceFieldOffset  = J9Utils.getFieldOffset(J9WrappedReference.class, "referent", "Ljava/lang/Object;");
	
	// for immortal Timer caching
	private static J9WrappedReference immortalReferenceList = null;
	private static Object lock = new Object();
	private J9WrappedReference next;

	private boolean isCached;
	
	static boolean canReference(MemoryArea from, MemoryArea to) {
		return from.canReference(to);
	}
	
	/**
	 * Returns null when from may reference hostedArea directly, so callers keep the object itself.
	 * Otherwise hostedArea is taken to be ScopedMemory.
	 */
	static J9WrappedReference getWrappedReference(MemoryArea from, Object hostedActivity, MemoryArea hostedArea) {
		if (!from.canReference(hostedArea)) {
			J9WrappedReference ref = getReference(from);
			ref.setScopeReference(hostedActivity, (ScopedMemory)hostedArea);
			return ref;
		} else {
			return null;
		}
	}
	
	/**
	 * Only immortal instances are popped from the free list; others are always newly allocated in
	 * fromMemory.
	 */
	private static J9WrappedReference getReference(MemoryArea fromMemory) {
		if (fromMemory == ImmortalMemory.instance()) {
			synchronized(lock) {
				J9WrappedReference ref = immortalReferenceList;
				if (ref != null) {
					immortalReferenceList = ref.next;					
					return ref;
				}
			}
		}
		return createReference(fromMemory);
	}
	
	private static J9WrappedReference createReference(MemoryArea fromMemory) {
		try {
			J9WrappedReference result = (J9WrappedReference)fromMemory.newInstance(J9WrappedReference.class);
			// Only immortal instances are marked, so only they return to the free list in
			// removeReference.
			result.isCached = (fromMemory == ImmortalMemory.instance());
			return result;
		} catch (InstantiationException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
	}
	
	void setScopeReference(Object ref, ScopedMemory m) {
		// An unchanged referent is a no-op and avoids an exit and re-entry. The old scope is
		// released before the new one is entered and stored.
		if (ref == referent) return;
		removeScopeReference();
		if (ref != null) {
			ScopedMemory.enterAllAreas(m.memorySpaceRef);
			// store the cross-scope reference through the native field setter
			J9Utils.setReferenceField(this, referenceFieldOffset, ref);
		}
	}
	
	void removeScopeReference() {
		if (referent != null) {
			// The area is looked up before the field is cleared, because it is found from the
			// referent.
			ScopedMemory m = (ScopedMemory)MemoryArea.getMemoryArea(referent);
			referent = null;
			m.exitAllAreas();
		}
	}

	public Timer getTimer() {
		return (Timer)referent;
	}

	public AsyncEventHandler getHandler() {
		return (AsyncEventHandler)referent;
	}

	/**
	 * The scope is released before the instance is pushed, so a reused instance starts empty.
	 */
	public void removeReference() {
		removeScopeReference();
		if (isCached) {
			synchronized(lock) {
				next = immortalReferenceList;
				immortalReferenceList = this;
			}
		}
	}

	boolean isCached() {
		return isCached;
	}
}
