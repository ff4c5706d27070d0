package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

/**
 * An area of memory in which objects are allocated. The VM keeps one memory space per area,
 * named by memorySpaceRef, and each thread's current allocation context is one of these spaces.
 */
public abstract class MemoryArea {

	/**
	 * Native handle to this area's memory space.
	 */
	long memorySpaceRef;

	/**
	 * The reserved size given to the constructor.
	 */
	long size;

	/**
	 * The logic run by enter() and the joinAndEnter forms without a Runnable.
	 */
	Runnable logic;

	/**
	 * fromScope and fromRef describe the memory area in which this MemoryArea object was created.
	 */
	boolean fromScope;
	long fromRef;

	/**
	 * The server thread pool of a heap or immortal area, created on first use.
	 */
	private J9ServerThreadPool serverPool;

	/**
	 * The heap and immortal singletons record themselves as the areas of their memory spaces when
	 * they are created, so they exist before any area is looked up.
	 */
	static {
		HeapMemory.instance();
		ImmortalMemory.instance();
	}

	/**
	 * Used by the singletons, which set memorySpaceRef themselves during class initialization.
	 */
	MemoryArea() {
	}

	/**
	 * @throws IllegalArgumentException if size is less than 0.
	 */
	protected MemoryArea(long size) {
		this(size, null);
	}

	/**
	 * @throws IllegalArgumentException if size is less than 0.
	 */
	protected MemoryArea(long size, Runnable logic) {
		if (size < 0) {
			throw new IllegalArgumentException("size is negative");
		}
		this.size = size;
		this.logic = logic;
		MemoryArea current = RealtimeThread.getCurrentMemoryArea();
		fromScope = current instanceof ScopedMemory;
		fromRef = current.memorySpaceRef;
	}

	/**
	 * @throws IllegalArgumentException if size is null.
	 */
	protected MemoryArea(SizeEstimator size) {
		this(size, null);
	}

	/**
	 * @throws IllegalArgumentException if size is null.
	 */
	protected MemoryArea(SizeEstimator size, Runnable logic) {
		this(estimate(size), logic);
	}

	private static long estimate(SizeEstimator size) {
		if (size == null) {
			throw new IllegalArgumentException("size is null");
		}
		return size.getEstimate();
	}

	/**
	 * Creates this area's memory space. A physical space gets its base later, from assign_base0.
	 */
	void create(long size, boolean immortal, boolean physical) {
		memorySpaceRef = create0(size, immortal, physical);
	}

	/**
	 * Enters this area and runs the logic given at construction.
	 *
	 * @throws IllegalArgumentException if no logic was given.
	 */
	public void enter() {
		if (GlobalTracePoints.MemoryArea22.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea22, System.identityHashCode(this));
		}
		enterPrivate(true);
		if (GlobalTracePoints.MemoryArea23.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea23);
		}
	}

	/**
	 * Enters this area and runs logic with it as the allocation context.
	 *
	 * @throws IllegalArgumentException if logic is null.
	 * @throws IllegalThreadStateException if the caller is not a RealtimeThread.
	 */
	public void enter(Runnable logic) {
		if (GlobalTracePoints.MemoryArea24.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea24, System.identityHashCode(this));
		}
		enterPrivate(logic, true);
		if (GlobalTracePoints.MemoryArea25.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea25);
		}
	}

	void enterPrivate(boolean waitForFinalization) {
		enterPrivate(logic, waitForFinalization);
	}

	/**
	 * Heap and immortal memory are pushed on the scope stack as plain entries. ScopedMemory
	 * overrides this with the single-parent rule and reference counting.
	 */
	void enterPrivate(Runnable logic, boolean waitForFinalization) {
		RealtimeThread currentThread = getCurrentRealtimeThread();
		if (logic == null) {
			throw new IllegalArgumentException();
		}
		currentThread.checkNHRTUse(this);
		long topRef = currentThread.scopeStack.getRefOfTop();
		currentThread.scopeStack.push(this);
		enterPushed(currentThread, logic, topRef);
	}

	/**
	 * This area is already on top of the thread's stack. The finally pops it and makes the area the
	 * thread came from current again, even when the logic throws.
	 */
	void enterPushed(RealtimeThread currentThread, Runnable logic, long currentAreaRef) {
		try {
			activate(memorySpaceRef);
			runEnterLogic(logic);
		} finally {
			popOff(currentThread.scopeStack);
			activate(currentAreaRef);
		}
	}

	void runEnterLogic(Runnable logic) {
		logic.run();
	}

	void popOff(J9ScopeStack stack) {
		stack.pop();
	}

	/**
	 * Runs logic with this area as the allocation context. On a RealtimeThread the scope stack
	 * holds only this area for the duration.
	 *
	 * @throws IllegalArgumentException if logic is null.
	 */
	public void executeInArea(Runnable logic) {
		if (GlobalTracePoints.MemoryArea33.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea33, System.identityHashCode(this));
		}
		if (logic == null) {
			throw new IllegalArgumentException("Null logic");
		}
		Thread currentThread = Thread.currentThread();
		if (!(currentThread instanceof RealtimeThread)) {
			activateNewArea(getCurrentMemoryArea(), logic);
		} else {
			RealtimeThread realtimeThread = (RealtimeThread) currentThread;
			MemoryArea old = realtimeThread.getCurrentArea();
			if (old == this) {
				logic.run();
			} else {
				executeInNonScope(old, logic, realtimeThread);
			}
		}
		if (GlobalTracePoints.MemoryArea34.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea34);
		}
	}

	/**
	 * Plain threads have no scope stack: this area is activated for the logic, then old again.
	 */
	void activateNewArea(MemoryArea old, Runnable logic) {
		long oldRef = old.memorySpaceRef;
		try {
			activateImpl();
			logic.run();
		} finally {
			activate(oldRef);
		}
	}

	/**
	 * The thread's stack gets a new part holding only this area; the finally removes it and
	 * reactivates the area that was current before.
	 */
	void executeInNonScope(MemoryArea old, Runnable logic, RealtimeThread thread) {
		J9ScopeStack stack = thread.scopeStack;
		stack.pushNewStack(this);
		try {
			activateImpl();
			logic.run();
		} finally {
			stack.popStack();
			activate(stack.getRefOfTop());
		}
	}

	/**
	 * The caller has already pushed the part of the stack that ends with this scope. Reference
	 * counts do not change, since the scope is already held by the stack below.
	 */
	void executeInPushedArea(MemoryArea old, Runnable logic, RealtimeThread thread) {
		J9ScopeStack stack = thread.scopeStack;
		try {
			activate(memorySpaceRef);
			logic.run();
		} finally {
			stack.popStack();
			activate(stack.getRefOfTop());
		}
	}

	/**
	 * A stack whose only entry is this area, for a thread created while this area is current.
	 */
	J9ScopeStack createScopeStack() {
		return new J9ScopeStack(this);
	}

	/**
	 * Pushes this area when it is not already the top; returns whether it pushed.
	 */
	boolean setAsInitialFor(J9ScopeStack stack) {
		if (memorySpaceRef != stack.getRefOfTop()) {
			stack.push(this);
			return true;
		}
		return false;
	}

	/**
	 * Objects in heap and immortal memory may not reference scoped memory.
	 */
	boolean canReference(MemoryArea target) {
		return !(target instanceof ScopedMemory);
	}

	boolean canReference(ScopedMemory target) {
		return false;
	}

	boolean canReference(Object object) {
		return canReference(getMemoryArea(object));
	}

	void activateImpl() {
		activate(memorySpaceRef);
	}

	/**
	 * Makes memory space ref the current thread's allocation context and installs the memory
	 * budgets that apply in it.
	 */
	static void activate(long ref) {
		activateImpl0(ref);
		RealtimeThread.setupMemParms(ref);
	}

	/**
	 * @return the size of this area's memory space in bytes.
	 */
	public long size() {
		return getSize();
	}

	/**
	 * @return the number of bytes still free in this area.
	 */
	public long memoryRemaining() {
		return getMemoryRemaining();
	}

	/**
	 * @return the number of bytes allocated in this area.
	 */
	public long memoryConsumed() {
		return getSize() - getMemoryRemaining();
	}

	long getSize() {
		return getSize0(memorySpaceRef);
	}

	long getMemoryRemaining() {
		return getMemoryRemaining0(memorySpaceRef);
	}

	/**
	 * Allocates an object of the class with this area as the allocation context.
	 */
	public Object newInstance(Class type) throws InstantiationException, IllegalAccessException {
		if (GlobalTracePoints.MemoryArea29.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea29, System.identityHashCode(type), System.identityHashCode(this));
		}
		long oldRef = getCurrentAreaRef();
		Object result;
		try {
			activate(memorySpaceRef);
			result = type.newInstance();
		} finally {
			activate(oldRef);
		}
		if (GlobalTracePoints.MemoryArea30.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea30, System.identityHashCode(result));
		}
		return result;
	}

	/**
	 * Allocates an object through the constructor with this area as the allocation context.
	 */
	public Object newInstance(Constructor c, Object[] args) throws InstantiationException, IllegalAccessException, InvocationTargetException {
		if (GlobalTracePoints.MemoryArea31.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea31, System.identityHashCode(c), System.identityHashCode(this));
		}
		long oldRef = getCurrentAreaRef();
		Object result;
		try {
			activate(memorySpaceRef);
			c.setAccessible(true);
			result = c.newInstance(args);
		} finally {
			activate(oldRef);
		}
		if (GlobalTracePoints.MemoryArea32.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea32, System.identityHashCode(result));
		}
		return result;
	}

	/**
	 * Allocates an array with this area as the allocation context. When this area is already
	 * current the array is allocated directly (exit 1); otherwise the context is switched around
	 * the allocation (exit 2).
	 */
	public Object newArray(Class type, int number) {
		if (GlobalTracePoints.MemoryArea26.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea26, number, System.identityHashCode(type), System.identityHashCode(this));
		}
		long oldRef = getCurrentAreaRef();
		Object result;
		if (oldRef == memorySpaceRef) {
			result = java.lang.reflect.Array.newInstance(type, number);
			if (GlobalTracePoints.MemoryArea27.enabled()) {
				RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea27, System.identityHashCode(result));
			}
			return result;
		}
		try {
			activate(memorySpaceRef);
			result = java.lang.reflect.Array.newInstance(type, number);
		} finally {
			activate(oldRef);
		}
		if (GlobalTracePoints.MemoryArea28.enabled()) {
			RealtimeTrace.scopesLogger.trace(GlobalTracePoints.MemoryArea28, System.identityHashCode(result));
		}
		return result;
	}

	J9ServerThreadPool getServerPool() {
		return serverPool;
	}

	/**
	 * The pool is allocated in this area the first time it is asked for.
	 */
	synchronized J9ServerThreadPool createServerPool() {
		if (serverPool == null) {
			try {
				serverPool = (J9ServerThreadPool) newInstance(J9ServerThreadPool.class);
			} catch (InstantiationException e) {
				throw (RuntimeException) new RuntimeException().initCause(e);
			} catch (IllegalAccessException e) {
				throw (RuntimeException) new RuntimeException().initCause(e);
			}
		}
		return serverPool;
	}

	/**
	 * @return the memory area in which object was allocated.
	 * @throws IllegalArgumentException if object is null.
	 */
	public static MemoryArea getMemoryArea(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("object is null");
		}
		return getMemoryAreaImplStatic(object);
	}

	/**
	 * The current thread's allocation context. A NoHeapRealtimeThread is given immortal memory in
	 * place of the heap.
	 */
	static MemoryArea getCurrentMemoryArea() {
		Thread current = Thread.currentThread();
		if (current instanceof RealtimeThread) {
			return ((RealtimeThread) current).safeArea(getCurrentAreaRef());
		}
		return getMemoryAreaFromRef(getCurrentAreaRef());
	}

	/**
	 * @throws IllegalThreadStateException if the current thread is not a RealtimeThread.
	 */
	static RealtimeThread getCurrentRealtimeThread() {
		Thread current = Thread.currentThread();
		if (!(current instanceof RealtimeThread)) {
			throw new IllegalThreadStateException("Current thread is not a RealtimeThread");
		}
		return (RealtimeThread) current;
	}

	/**
	 * An object living in fromRef (a scope when fromScope) may hold param only if param is outside
	 * scoped memory, or in the same scope or one that encloses it.
	 *
	 * @throws IllegalAssignmentError if it may not.
	 */
	static void compatibilityCheck(boolean fromScope, long fromRef, Object param) {
		if (param != null) {
			MemoryArea paramArea = getMemoryArea(param);
			compatibilityCheck(fromScope, fromRef, paramArea instanceof ScopedMemory, paramArea.memorySpaceRef);
		}
	}

	static void compatibilityCheck(boolean fromScope, long fromRef, boolean paramFromScope, long paramFromRef) {
		if (paramFromScope) {
			if (!fromScope || !getMemoryAreaFromRef(fromRef).canReference(getMemoryAreaFromRef(paramFromRef))) {
				throw new IllegalAssignmentError();
			}
		}
	}

	/**
	 * A reference a NoHeapRealtimeThread may not hold: a non-null object in heap memory.
	 */
	static boolean isUnsafeNHRTReference(Object object) {
		return object != null && getMemoryArea(object) == HeapMemory.instance();
	}

	/**
	 * Allocates an interruptible I/O context in memory space ref for the thread.
	 */
	static com.ibm.jvm.InterruptibleIOContext newIOC(long ref, boolean fromScope, RealtimeThread thread) {
		long oldRef = getCurrentAreaRef();
		try {
			activate(ref);
			return new com.ibm.jvm.InterruptibleIOContext();
		} finally {
			activate(oldRef);
		}
	}

	public String toString() {
		return getClass().getName();
	}

	static native MemoryArea getMemoryAreaImplStatic(Object object);

	static native MemoryArea getMemoryAreaFromRef(long ref);

	static native long getCurrentAreaRef();

	static native void activateImpl0(long ref);

	static native void assign_base0(long ref, long base);

	private static native long create0(long size, boolean immortal, boolean physical);

	private static native long getSize0(long ref);

	private static native long getMemoryRemaining0(long ref);
}
