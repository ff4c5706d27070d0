/*
 * Creates J9ServerThread objects inside the memory area that was current when this allocator was
 * built. The constructor records that area and, for a scoped area, a scope-stack layout. alloc
 * runs the Allocator runnable directly when the caller is already in that area; otherwise it
 * enters immortal memory and lets StackPreparer rebuild the scope stack and enter the area before
 * running it. The new server is handed back through Allocator.server.
 */
package javax.realtime;

class J9ServerThreadAllocator {
	private final long[] requiredScopeStack;
	private Allocator allocator;
	private StackPreparer preparer;

	public J9ServerThreadAllocator(AsyncEventHandler aeh) {
		long topRef;
		int count;
		long ref;
		MemoryArea memoryArea = RealtimeThread.getCurrentMemoryArea();
		topRef = memoryArea.memorySpaceRef;
		allocator = new Allocator(aeh);
		if (!(memoryArea instanceof ScopedMemory)) {
			preparer = new StackPreparer(memoryArea);
			requiredScopeStack = new long[] { topRef };
		} else {
			preparer = new StackPreparer((ScopedMemory)memoryArea);
			count = 1;
			ref = topRef;
			// Counts the area plus each ancestor up to the base; a lone scope whose parent is the
			// base ends with count 2.
			do {
				ref = ScopedMemory.getParent(ref);
				count++;
			} while (ref != ScopedMemory.SCOPE_BASE_REF);
			if (count > 2) {
				count++;
			}
			// Example with scope T inside P inside the base: count is 3, bumped to 4, and the
			// array becomes {base, P, immortal, T}. A lone scope gives {immortal, T}.
			requiredScopeStack = new long[count];
			requiredScopeStack[--count] = topRef;
			requiredScopeStack[--count] = ImmortalMemory.instance().memorySpaceRef;
			if (count > 0) {
				ref = topRef;
				do {
					ref = ScopedMemory.getParent(ref);
					requiredScopeStack[--count] = ref;
				} while (count > 0);
			}
		}
	}
	
	private class StackPreparer implements Runnable {
		MemoryArea memArea;
		StackPreparer(MemoryArea area) {
			memArea = area;
		}

		public void run() {
			if (!(memArea instanceof ScopedMemory)) {
				memArea.executeInArea(allocator);
			} else {
				RealtimeThread thread = RealtimeThread.currentRealtimeThread();
				J9ScopeStack stack = thread.scopeStack;
				ScopedMemory topScope;
				int requiredLength = requiredScopeStack.length;
				topScope = (ScopedMemory)memArea;
				if (requiredLength > 2) {
					long parentOfTopScope = requiredScopeStack[requiredLength-3];
					stack.push(requiredScopeStack, 1, requiredLength-2, parentOfTopScope);
				}
				topScope.enterPrivate(allocator, false);
				stack.popToBase();
			}
		}
	}
	
	private class Allocator implements Runnable {
		private J9ServerThread server = null;
		private final AsyncEventHandler handler;

		Allocator(AsyncEventHandler handler) {
			this.handler = handler;
		}

		public void run() {
			server = new J9ServerThread(handler);
		}
	}

	public J9ServerThread alloc() {
		long ref = RealtimeThread.getCurrentMemoryRef();
		if (requiredScopeStack[requiredScopeStack.length -1] == ref) {
			allocator.run();
		} else {
			ImmortalMemory.instance().executeInArea(preparer);
		}
		// Cleared after reading so a later call cannot return this server again.
		J9ServerThread res = allocator.server;
		allocator.server = null;
		return res;
	}
}
