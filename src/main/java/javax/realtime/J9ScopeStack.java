package javax.realtime;

/**
 * A thread's memory-area stack, kept as memory space refs. The visible stack is the part from base
 * to the top; executeInArea pushes a new part above the current one and pops it afterwards, so
 * the entries below base are hidden meanwhile. For each entry the stack also records the innermost
 * scope at that point, 0 meaning none.
 */
class J9ScopeStack {
	private static final int INITIAL_SIZE = 8;

	private long[] refs = new long[INITIAL_SIZE];
	private long[] topScopes = new long[INITIAL_SIZE];
	private int top;
	private int base;
	private long topScopeRef;

	/**
	 * The base and innermost scope of each hidden part, innermost last.
	 */
	private int[] savedBases = new int[INITIAL_SIZE];
	private long[] savedTopScopes = new long[INITIAL_SIZE];
	private int savedParts;

	private boolean defaultInitialMemoryArea = true;
	/**
	 * The scope whose initial-memory-area count this stack holds, 0 when none.
	 */
	private long initialMemoryAreaRef;

	/**
	 * A stack whose only entry is area.
	 */
	J9ScopeStack(MemoryArea area) {
		push(area);
	}

	/**
	 * A copy of the visible entries of other.
	 */
	J9ScopeStack(J9ScopeStack other) {
		set(other);
	}

	/**
	 * Replaces the whole content with a copy of the visible entries of other.
	 */
	void set(J9ScopeStack other) {
		clear();
		append(other);
	}

	void clear() {
		top = 0;
		base = 0;
		savedParts = 0;
		topScopeRef = 0;
	}

	int getDepth() {
		return top - base;
	}

	long getRefOfTop() {
		return refs[top - 1];
	}

	MemoryArea getTop() {
		return MemoryArea.getMemoryAreaFromRef(getRefOfTop());
	}

	long getRefOfTopScope() {
		return topScopeRef;
	}

	/**
	 * Index 0 is the outermost visible entry.
	 */
	long getMemoryRefAtIndex(int index) {
		return refs[base + index];
	}

	/**
	 * Null when index is not a position on the visible stack.
	 */
	MemoryArea getAreaAtIndex(int index) {
		if (index < 0 || index >= getDepth()) {
			return null;
		}
		return MemoryArea.getMemoryAreaFromRef(refs[base + index]);
	}

	/**
	 * The 1-based position of ref on the visible stack, counted from the outermost entry, or 0 if
	 * it is absent. The innermost occurrence is found.
	 */
	int findDepth(long ref) {
		for (int i = top - 1; i >= base; i--) {
			if (refs[i] == ref) {
				return i - base + 1;
			}
		}
		return 0;
	}

	int findDepth(MemoryArea area) {
		return findDepth(area.memorySpaceRef);
	}

	boolean scopeInStack(long ref) {
		return findDepth(ref) != 0;
	}

	/**
	 * Pushes a heap or immortal entry; the innermost scope does not change.
	 */
	void push(MemoryArea area) {
		add(area.memorySpaceRef, topScopeRef);
	}

	void pushScope(ScopedMemory scope) {
		topScopeRef = scope.memorySpaceRef;
		add(topScopeRef, topScopeRef);
	}

	/**
	 * Pops the top scope entry. newTopScopeRef is its scoped parent, or 0 when the parent is the
	 * base, and becomes the innermost scope.
	 */
	void popScope(long newTopScopeRef) {
		top--;
		topScopeRef = newTopScopeRef;
	}

	/**
	 * Pops a heap or immortal entry.
	 */
	void pop() {
		top--;
		topScopeRef = (top > base) ? topScopes[top - 1] : 0;
	}

	/**
	 * Drops every visible entry above the outermost one. Nothing changes when that is the only one.
	 */
	void popToBase() {
		if (top > base + 1) {
			top = base + 1;
			topScopeRef = topScopes[base];
		}
	}

	/**
	 * Pushes count refs starting at refs[start]; topScopeRef is the innermost scope among them.
	 */
	void push(long[] refs, int start, int count, long topScopeRef) {
		this.topScopeRef = topScopeRef;
		for (int i = start; i < start + count; i++) {
			add(refs[i], topScopeRef);
		}
	}

	/**
	 * Pushes the visible entries of other, as a new part of this stack when newStack is set.
	 */
	void push(J9ScopeStack other, boolean newStack) {
		if (newStack) {
			savePart();
		}
		append(other);
	}

	/**
	 * Pushes a new part made of the visible entries up to and including scope. Returns false,
	 * pushing nothing, when scope is not on the visible stack.
	 */
	boolean pushNewTruncatedStack(ScopedMemory scope) {
		int depth = findDepth(scope);
		if (depth == 0) {
			return false;
		}
		int oldBase = base;
		savePart();
		for (int i = oldBase; i < oldBase + depth; i++) {
			add(refs[i], topScopes[i]);
		}
		topScopeRef = scope.memorySpaceRef;
		return true;
	}

	/**
	 * Pushes a new part whose only entry is area, with no scope in it.
	 */
	void pushNewStack(MemoryArea area) {
		savePart();
		topScopeRef = 0;
		add(area.memorySpaceRef, 0);
	}

	/**
	 * Removes the part pushed last and makes the part below it visible again.
	 */
	void popStack() {
		top = base;
		savedParts--;
		base = savedBases[savedParts];
		topScopeRef = savedTopScopes[savedParts];
	}

	void setTop(MemoryArea area) {
		refs[top - 1] = area.memorySpaceRef;
	}

	void setTopRef(long ref) {
		refs[top - 1] = ref;
	}

	/**
	 * Pushes the initial memory area unless it is already the top. A pushed scope gets an
	 * initial-memory-area count, held until removeContributionToInitialMemoryAreaCount.
	 */
	void setInitialMemoryArea(MemoryArea area) {
		if (area.setAsInitialFor(this)) {
			defaultInitialMemoryArea = false;
			if (area instanceof ScopedMemory) {
				ScopedMemory.incrementInitialMemoryAreaCount(area.memorySpaceRef);
				initialMemoryAreaRef = area.memorySpaceRef;
			}
		}
	}

	boolean hasDefaultInitialMemoryArea() {
		return defaultInitialMemoryArea;
	}

	/**
	 * Only the first call after setInitialMemoryArea has an effect.
	 */
	void removeContributionToInitialMemoryAreaCount() {
		long ref = initialMemoryAreaRef;
		if (ref != 0) {
			initialMemoryAreaRef = 0;
			ScopedMemory.decrementInitialMemoryAreaCount(ref);
		}
	}

	private void append(J9ScopeStack other) {
		for (int i = other.base; i < other.top; i++) {
			add(other.refs[i], other.topScopes[i]);
		}
		topScopeRef = other.topScopeRef;
	}

	private void savePart() {
		if (savedParts == savedBases.length) {
			savedBases = (int[]) grow(savedBases, int.class);
			savedTopScopes = (long[]) grow(savedTopScopes, long.class);
		}
		savedBases[savedParts] = base;
		savedTopScopes[savedParts] = topScopeRef;
		savedParts++;
		base = top;
	}

	/**
	 * A copy of array twice as long, allocated in the area that holds this stack, not in the area
	 * current while the stack grows.
	 */
	private Object grow(Object array, Class type) {
		int length = java.lang.reflect.Array.getLength(array);
		Object bigger = MemoryArea.getMemoryArea(this).newArray(type, length * 2);
		System.arraycopy(array, 0, bigger, 0, length);
		return bigger;
	}

	private void add(long ref, long scopeRef) {
		if (top == refs.length) {
			refs = (long[]) grow(refs, long.class);
			topScopes = (long[]) grow(topScopes, long.class);
		}
		refs[top] = ref;
		topScopes[top] = scopeRef;
		top++;
	}
}
