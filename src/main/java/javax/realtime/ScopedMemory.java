package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Used to manage memory with a lifetime.
 */
public abstract class ScopedMemory extends MemoryArea {

    private static final StackTraceElement emptyTrace[] = new StackTraceElement[0];

    /**
     * cloneScopeString returns these shared instances for common names, so no copy has to be
     * allocated.
     */
    private static final String COMMON_STRINGS[] = {
        "javax.realtime.RealtimeThread", "javax.realtime.MemoryArea",
        "javax.realtime.ScopedMemory", "ScopedMemory.java", 
        "RealtimeThread.java", "MemoryArea.java", "setParent", "enter", 
        "run", "runImpl"
    };

    /**
     * Constructor signatures tried in order by cloneThrowable; the first one the class declares
     * publicly is used. The empty signature last means the no-argument constructor is tried only
     * after every message/cause form has failed.
     */
    private static final Class<?> CONSTRUCTOR_SIGNATURES[][] = {
        {String.class}, {String.class, Throwable.class}, {Throwable.class,
                String.class}, {Exception.class, String.class},
        {Throwable.class}, {Exception.class}, {}
    };

    private static final J9SynchronizedCounter count = new J9SynchronizedCounter(0);

    private static boolean loadedBoundaryError = false;

    /**
     * Parent ref of every outermost scope. Parent walks stop here, and asScope maps it to 0.
     */
    static final long SCOPE_BASE_REF = ImmortalMemory.instance().memorySpaceRef;

    /**
     * Guarded by destroyLock. Once set it is never cleared.
     */
    private boolean destroyed;

    private Object destroyLock = new Object();

    /**
     * Keeps the helper reachable exactly as long as this ScopedMemory is, so its finalize() runs
     * only after this object becomes unreachable.
     */
    private Object objectWithFinalizer = null;

    private final long maxSize;

    private final String name;

    /**
     * Constructor used to create similar ScopedMemory objects.
     * 
     * @param size
     *            The size of the memory area in bytes.
     * @throws IllegalArgumentException
     *             Thrown when size is less than 0.
     */
    public ScopedMemory(long size) {
        this(size, size, true);
    }

    /**
     * Constructor used to create similar ScopedMemory objects.
     * 
     * @param size
     *            The size of the memory area in bytes.
     * @param logic
     *            The Runnable object to execute in the scope.
     * @throws IllegalArgumentException
     *             Thrown when size is less than 0.
     */
    public ScopedMemory(long size, Runnable logic) {
        this(size, size, logic, true);
    }

    /**
     * Constructor used to create similar ScopedMemory objects.
     * 
     * @param size
     *            The size to allocate for the memory area in bytes.
     * @throws IllegalArgumentException
     *             Thrown when size is null.
     */
    public ScopedMemory(SizeEstimator size) {
        this(size, size);
    }

    /**
     * Constructor used to create similar ScopedMemory objects.
     * 
     * @param size
     *            The size to allocate for the memory area in bytes.
     * @param logic
     *            The Runnable object to execute in the scope.
     * @throws IllegalArgumentException
     *             Thrown when size is null.
     */
    public ScopedMemory(SizeEstimator size, Runnable logic) {
        this(size, size, logic);
    }

    /**
     * Creates a memory area of the initial and maximum size specified. This is
     * package private
     * 
     * @param sizeInitial
     *            The size of the reserved memory area in bytes.
     * @param sizeMax
     *            The maximum amount of memory to be allocated for the scope,
     *            inclusive of the reserved area.
     * @param create
     *            true if initialization is needed, false if it is done later.
     */
    ScopedMemory(long sizeInitial, long sizeMax, boolean create) {
        super(sizeInitial);
        // The first construction builds and discards one boundary error. This runs the class
        // loading and initialization that later boundary errors need.
        if (!loadedBoundaryError) {
            buildBoundaryError(new RuntimeException("Initialize classes"));
            loadedBoundaryError = true;
        }
        // namePrefix() is called during construction, so an override must not rely on subclass
        // fields being set yet.
        name = namePrefix() + "Scoped memory # " + assignID();
        maxSize = checkMaxSize(sizeMax);
        if (create) {
            initialize();
        }
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory39.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory39,
                    sizeInitial, sizeMax, System.identityHashCode(this));
        }
    }

    /**
     * Creates a memory area of the initial and maximum size specified. This is
     * package private
     * 
     * @param sizeInitial
     *            The size of the reserved memory area in bytes.
     * @param sizeMax
     *            The maximum amount of memory to be allocated for the scope,
     *            inclusive of the reserved area.
     * @param logic
     *            The Runnable object to execute in the scope.
     * @param create
     *            true if initialization is needed, false if it is done later.
     */
    ScopedMemory(long sizeInitial, long sizeMax, Runnable logic, boolean create) {
        super(sizeInitial, logic);
        if (!loadedBoundaryError) {
            buildBoundaryError(new RuntimeException("Initialize classes"));
            loadedBoundaryError = true;
        }
        /**
         * The name of the object being created and a unique ID appended to it.
         * This variable is bound by the constructors for the class.
         */
        name = namePrefix() + "Scoped memory # " + assignID();
        /**
         * The maximum amount of memory that can be allocated in the instance.
         * This variable is bound by the constructors for the class.
         */
        maxSize = checkMaxSize(sizeMax);
        if (create) {
            initialize();
        }
    }

    /**
     * Creates a memory area. This is package private, used internally.
     * 
     * @param sizeEstimatorInitial
     *            An estimate of the initial size of the reserved memory area in
     *            bytes.
     * @param sizeEstimatorMax
     *            An estimate of the maximum size of the memory area in bytes.
     */
    ScopedMemory(SizeEstimator sizeEstimatorInitial, SizeEstimator sizeEstimatorMax) {
        super(sizeEstimatorInitial);
        if (!loadedBoundaryError) {
            buildBoundaryError(new RuntimeException("Initialize classes"));
            loadedBoundaryError = true;
        }
        /**
         * The name of the object being created and a unique ID appended to it.
         * This variable is bound by the constructors for the class.
         */
        name = namePrefix() + "Scoped memory # " + assignID();
        /**
         * The maximum amount of memory that can be allocated in the instance.
         * This variable is bound by the constructors for the class.
         */
        if (sizeEstimatorMax == null) {
            throw new IllegalArgumentException();
        }
        maxSize = checkMaxSize(sizeEstimatorMax.getEstimate());
        initialize();
    }

    /**
     * Creates a memory area. This is package private, used internally.
     * 
     * @param sizeEstimatorInitial
     *            An estimate of the initial size of the reserved memory area in
     *            bytes.
     * @param sizeEstimatorMax
     *            An estimate of the maximum size of the memory area in bytes.
     * @param logic
     *            the Runnable object to execute in the scope.
     */
    ScopedMemory(SizeEstimator sizeEstimatorInitial, SizeEstimator sizeEstimatorMax, Runnable logic) {
        super(sizeEstimatorInitial, logic);
        if (!loadedBoundaryError) {
            buildBoundaryError(new RuntimeException("Initialize classes"));
            loadedBoundaryError = true;
        }
        /**
         * The name of the object being created and a unique ID appended to it.
         * This variable is bound by the constructors for the class.
         */
        name = namePrefix() + "Scoped memory # " + assignID();
        /**
         * The maximum amount of memory that can be allocated in the instance.
         * This variable is bound by the constructors for the class.
         */
        if (sizeEstimatorMax == null) {
            throw new IllegalArgumentException();
        }
        maxSize = checkMaxSize(sizeEstimatorMax.getEstimate());
        initialize();
    }

    /**
     * Checks that the value passed to the constructor is valid
     */
    private long checkMaxSize(long sizeMax) {
        // A maximum below the reserved size is rejected; a maximum equal to it is allowed.
        if (sizeMax < size) {
            throw new IllegalArgumentException();
        }
        return sizeMax;
    }

    /**
     * Create initial memory areas from the new scoped memory area, initialize
     * system classes
     */
    private void initialize() {
        create(getMaximumSize(), false, false);
        J9Utils.initializeClasses();
        addFinalCleanupHooks();
    }

    /**
     * This function finds the underlying raw memory area and adds a final
     * cleanup object to it
     */
    private void addFinalCleanupHooks() {
        // If the scope is created inside another scope, its final cleanup is queued on that
        // enclosing scope's final-cleanup list. Otherwise the Java finalizer of a helper object
        // triggers it.
        MemoryArea currentArea = MemoryArea.getCurrentMemoryArea();
        if (currentArea instanceof ScopedMemory) {
            J9ScopeFinalCleanupWrapper cleanupWrapper = new J9ScopeFinalCleanupWrapper() {

                @Override
                protected void cleanup() {
                    ScopedMemory.this.finalCleanup();
                }

            };
            ((ScopedMemory) currentArea).addToFinalCleanupList(cleanupWrapper);
        } else {
            // this must be a firstRun, so just attach a finalizable object
            // and when that object is finalized, we can call finalCleanup()
            objectWithFinalizer = new Object() {

                @Override
                protected void finalize() throws Throwable {
                    finalCleanup();
                }

            };
        }
    }

    /* package */void addToFinalCleanupList(J9ScopeFinalCleanupWrapper cleanupWrapper) {
        J9InternalMemoryPortal internalPortal = createInternalPortal(memorySpaceRef);
        synchronized (internalPortal.finalCleanupListLock) {
            // New entries are prepended, so the list is walked newest first.
            cleanupWrapper.next = internalPortal.finalCleanupList;
            internalPortal.finalCleanupList = cleanupWrapper;
        }
    }

    /* package */void addToShutdownList(J9ScopeShutdownWrapper shutdownWrapper) {
        // get the internal portal
        J9InternalMemoryPortal internalPortal = createInternalPortal(memorySpaceRef);
        // store the shutdown wrapper
        synchronized (internalPortal.shutdownListLock) {
            // Precedence 1 goes to the first list; any other value goes to the second list.
            if (shutdownWrapper.getPrecedence() == 1) {
                shutdownWrapper.next = internalPortal.shutdownList1;
                internalPortal.shutdownList1 = shutdownWrapper;
            } else {
                shutdownWrapper.next = internalPortal.shutdownList2;
                internalPortal.shutdownList2 = shutdownWrapper;
            }
            internalPortal.shutdownListModified = true;
        }
    }

    /* package */void addToRealtimeThreadList(RealtimeThread rt) {
        // get the internal portal
        J9InternalMemoryPortal portal = createInternalPortal(memorySpaceRef);
        // store the RealtimeThreadNode
        synchronized (portal.realtimeThreadListLock) {
            rt.nextRealtimeThread = portal.realtimeThreadList;
            portal.realtimeThreadList = rt;
        }
    }

    /**
     * The method causes the calling thread to begin using the scoped memory
     * instance as its allocation context. This variant of enter will not invoke
     * the run() method of a Runnable object.
     */
    @Override
    public void enter() {
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory40.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory40,
                    System.identityHashCode(this));
        }
        enterPrivate(true);
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory41.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory41);
        }
    }

    /**
     * enter
     * 
     * @param logic
     *            The Runnable object to execute in the scope.
     */
    @Override
    public void enter(Runnable logic) {
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory42.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory42,
                    System.identityHashCode(this));
        }
        enterPrivate(logic, true);
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory43.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory43);
        }
    }

    @Override
    /* package */void enterPrivate(Runnable logic, boolean waitForFinalization) {
        RealtimeThread currentThread = getCurrentRealtimeThread();
        // topRef is captured before the push, so enterPushed can tell where the thread was.
        if (logic == null) {
            throw new IllegalArgumentException();
        }
        long topRef = currentThread.scopeStack.getRefOfTop();
        tryPushOn(currentThread.scopeStack, waitForFinalization, false);
        enterPushed(currentThread, logic, topRef);
    }

    /**
     * For a ThrowBoundaryError, the area it came from is the one recorded in fromRef, not the area
     * holding the error object.
     */
    private static MemoryArea getErrorMemoryArea(Throwable t) {
        if (t instanceof ThrowBoundaryError) {
            return MemoryArea.getMemoryAreaFromRef(((ThrowBoundaryError) t).fromRef);
        }
        return getMemoryAreaImplStatic(t);
    }

    /**
     * An exception allocated in this scope cannot be allowed to escape it, so it is replaced by a
     * ThrowBoundaryError built in the outer area. Checked exceptions and other Throwables are
     * always wrapped. Runtime exceptions and errors from other areas pass through unchanged.
     */
    private void runLogicBoundary(Runnable logic) {
        try {
            logic.run();
        } catch (RuntimeException e) {
            if (getMemoryAreaImplStatic(e) == this) {
                throw buildBoundaryErrorInOuterArea(e);
            } else {
                throw e;
            }
        } catch (Exception e) {
            throw buildBoundaryErrorInOuterArea(e);
        } catch (Error e) {
            if (getErrorMemoryArea(e) == this) {
                throw buildBoundaryErrorInOuterArea(e);
            } else {
                throw e;
            }
        } catch (Throwable t) {
            throw buildBoundaryErrorInOuterArea(t);
        }
    }

    @Override
    public void executeInArea(Runnable logic) {
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory44.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory44,
                    System.identityHashCode(this));
        }
        RealtimeThread realtimeThread = MemoryArea.getCurrentRealtimeThread();
        if (logic == null) {
            throw new IllegalArgumentException();
        }
        MemoryArea old = realtimeThread.getCurrentArea();
        // Our ScopedMemory is the current MemoryArea so just execute logic
        if (old == this) {
            logic.run();
            return;
        } else {
            // Fails with InaccessibleAreaException when this scope is not on the thread's current
            // stack.
            if (!realtimeThread.scopeStack.pushNewTruncatedStack(this)) {
                throw new InaccessibleAreaException();
            }
            executeInPushedArea(old, logic, realtimeThread);
        }
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory45.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory45);
        }
    }

    /**
     * The thread briefly steps out to this scope's parent so the error is allocated outside this
     * scope. The finally puts the scope back on the stack and reactivates it, so the caller's
     * finally blocks still run inside this scope.
     */
    private ThrowBoundaryError buildBoundaryErrorInOuterArea(Throwable t) {
        RealtimeThread current = getCurrentRealtimeThread();
        try {
            long scopeParentRef = getScopedParent();
            current.scopeStack.popScope(scopeParentRef);
            long outer = RealtimeThread.getCurrentMemoryRef();
            // SOM in this ScopedMemory is refCounted, so activateImpl is unsafe
            MemoryArea.activate(outer);
            return buildBoundaryError(t);
        } finally {
            current.scopeStack.pushScope(this);
            // Need to use a ref based activate here, since this ScopedMemory
            // may have already finalized.
            // This ScopedMemory is refCounted, so activateImpl is unsafe
            activate(memorySpaceRef);
        }
    }

    /**
     * When fromScope is set, the name is also copied through cloneScopeString. The trace is
     * emptied only when a cause was attached, and an allocation failure while doing so is ignored.
     */
    private ThrowBoundaryError buildBoundaryError(Throwable t) {
        String name = this.name;
        if (fromScope) {
            name = cloneScopeString(name);
        }
        ThrowBoundaryError exc = new ThrowBoundaryError(name);
        Throwable clonedThrow = cloneThrowable(t);
        if (clonedThrow != null) {
            exc.initCause(clonedThrow);
            try {
                exc.setStackTrace(emptyTrace);
            } catch (OutOfMemoryError oome) {
                // do nothing
            }
        }
        return exc;
    }

    /* Methods used to clone Throwable objects and their Strings */
    private static StackTraceElement cloneElement(StackTraceElement element) {
        if (element == null)
            return null;
        if (!(getMemoryAreaImplStatic(element) instanceof ScopedMemory)) { // not scoped, simply return
            return element;
        }
        return new StackTraceElement(cloneString(element.getClassName()),
                cloneString(element.getMethodName()), cloneString(element
                        .getFileName()), element.getLineNumber());
    }

    /**
     * Replaces scoped elements in place and returns the same array; a null array stays null.
     */
    private static StackTraceElement[] cloneTrace(StackTraceElement[] element) {
        if (element == null) {
            return null;
        }

        for (int i = 0; i < element.length; i++) {
            element[i] = cloneElement(element[i]);
        }

        return element;
    }

    /**
     * Strings outside scoped memory are shared as they are, except on a NoHeapRealtimeThread,
     * which always gets a copy.
     */
    private static String cloneString(String string) {
        if (string == null)
            return null;
        else if (!(Thread.currentThread() instanceof NoHeapRealtimeThread)
                && !(getMemoryAreaImplStatic(string) instanceof ScopedMemory)) {
            return string;
        }
        return cloneScopeString(string);
    }

    private static String cloneScopeString(String string) {
        for (int i = 0; i < COMMON_STRINGS.length; i++) {
            if (string.equals(COMMON_STRINGS[i])) {
                return COMMON_STRINGS[i];
            }
        }
        // In immortal memory the copy is interned, so repeated names share one instance.
        if (RealtimeThread.getCurrentMemoryRef() == ImmortalMemory.instance().memorySpaceRef) {
            return string.intern();
        } else {
            return "".concat(string);
        }
    }

    /**
     * Pushes this scope and makes the throwable's area current while the trace is read. The
     * previous area and the stack are restored even if reading throws.
     */
    private StackTraceElement[] getStackTrace(Throwable throwable) {
        MemoryArea memoryArea = getErrorMemoryArea(throwable);
        if (!(memoryArea instanceof ScopedMemory)) {
            return throwable.getStackTrace();
        }
        MemoryArea old = RealtimeThread.getCurrentMemoryArea();
        RealtimeThread current = getCurrentRealtimeThread();
        current.scopeStack.pushScope(this);
        try {
            memoryArea.activateImpl();
            try {
                return throwable.getStackTrace();
            } finally {
                old.activateImpl();
            }
        } finally {
            current.scopeStack.popScope(getScopedParent());
        }
    }

    /**
     * Copies a Throwable that lives in scoped memory into the current area, recursing through its
     * causes. If cloning fails for lack of memory, the copy is left without a cause or trace, or
     * the method returns null, rather than raising OutOfMemoryError.
     */
    private Throwable cloneThrowable(Throwable t) {
        if (t == null) {
            return null;
        }

        if (!(getErrorMemoryArea(t) instanceof ScopedMemory)) {
            return t;
        }

        String r = null;
        Throwable c = null;
        Throwable tx = null;
        boolean doneCause = false;
        Class<?> clsThr = t.getClass();

        // special case OutOfMemoryError since we know there is likely going to
        // not be enough scoped memory to allocate it
        if (clsThr == OutOfMemoryError.class) {
            try {
                if (r == null) {
                    r = cloneString(t.getMessage());
                }
                tx = new OutOfMemoryError(r);
            } catch (OutOfMemoryError oome) {
                // do nothing
            }
        }

        // Skip the String-only constructor for ExceptionInInitializerError
        int start = (t instanceof ExceptionInInitializerError) ? 1 : 0;

        if (tx == null) {
            for (int i = start; i < CONSTRUCTOR_SIGNATURES.length; i++) {
                try {
                    // Reset for each attempt, so only the constructor that actually succeeds
                    // decides whether the cause still needs initCause.
                    doneCause = false; // Assume does not have (Throwable)
                    Constructor cs = clsThr.getConstructor(CONSTRUCTOR_SIGNATURES[i]);
                    Object args[] = new Object[CONSTRUCTOR_SIGNATURES[i].length];
                    for (int j = 0; j < CONSTRUCTOR_SIGNATURES[i].length; j++) {
                        if (CONSTRUCTOR_SIGNATURES[i][j] == String.class) {
                            if (r == null) {
                                r = cloneString(t.getMessage());
                            }
                            args[j] = r;
                        } else if (CONSTRUCTOR_SIGNATURES[i][j] == Throwable.class) {
                            if (c == null) {
                                c = cloneThrowable(t.getCause());
                            }
                            args[j] = c;
                            doneCause = true;
                        } else if (CONSTRUCTOR_SIGNATURES[i][j] == Exception.class
                                && t.getCause() instanceof Exception) {
                            if (c == null) {
                                c = cloneThrowable(t.getCause());
                            }
                            args[j] = c;
                            doneCause = true;
                        }
                    }
                    tx = (Throwable) cs.newInstance(args);
                    break;
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                } catch (InstantiationException e) {
                } catch (IllegalAccessException e) {
                } catch (OutOfMemoryError oome) {
                    // do nothing
                }
            }
        }

        // If no listed constructor worked, a plain Throwable carrying the copied message stands in
        // for the original type.
        if (tx == null) {
            try {
                doneCause = false;
                if (r == null) {
                    r = cloneString(t.getMessage());
                }
                tx = new Throwable(r);
            } catch (OutOfMemoryError oome) {
                // do nothing
            }
        }

        if (tx != null) {
            try {
                if (!doneCause) {
                    if (c == null) {
                        c = cloneThrowable(t.getCause());
                    }
                    tx.initCause(c);
                }
            } catch (OutOfMemoryError oome) {
                // do nothing
            }
            try {
                StackTraceElement[] trace = null;
                // Reading the trace directly can fail with IllegalAssignmentError. In that case it
                // is read from within the throwable's own area, and its elements are copied out.
                // If that also fails, the copy is returned without a trace.
                try {
                    trace = t.getStackTrace();
                } catch (IllegalAssignmentError iae) {
                    try {
                        trace = getStackTrace(t);
                    } catch (Throwable e) {
                        return tx;
                    }
                    trace = cloneTrace(trace);
                }
                tx.setStackTrace(trace);
            } catch (OutOfMemoryError oome) {
                // do nothing
            }
        }

        return tx;
    }

    /**
     * The total amount of memory available for allocation in the memory area.
     * 
     * 
     * @return The maximum amount of memory in bytes.
     */
    public long getMaximumSize() {
        return maxSize;
    }

    /**
     * Get the portal associated with this memory area.
     * 
     * @return The portal for this memory area, or null if the area was destroyed.
     * @throws IllegalAssignmentError
     *             If the current area cannot reference the portal object.
     */
    public Object getPortal() {
        // Returns null once destroyed. Throws IllegalAssignmentError when the caller's current
        // area cannot reference the area holding the portal.
        RealtimeThread thread = getCurrentRealtimeThread();
        // Normal, unchecked exceptions trump the destroyed case
        synchronized (destroyLock) {
            if (destroyed) {
                return null;
            }
            Object portal = getPortal(memorySpaceRef);
            if (portal != null) {
                MemoryArea fromArea = thread.getCurrentArea();
                MemoryArea toArea = MemoryArea.getMemoryArea(portal);
                if (!fromArea.canReference(toArea)) {
                    throw new IllegalAssignmentError();
                }
            }
            return portal;
        }
    }

    /**
     * Set the portal object for the memory area. A null object is ignored.
     * 
     * @param object
     *            A reference to the new portal object.
     * @throws IllegalAssignmentError
     *             if object is not an object allocated in the memory area.
     * @throws InaccessibleAreaException
     *             if the scoped memory is not on the schedulable's scope stack.
     */
    public void setPortal(Object object) {
        RealtimeThread thread = getCurrentRealtimeThread();
        // A null portal is ignored before any other check. A scope absent from the caller's stack
        // (depth 0) gives InaccessibleAreaException.
        if (object == null) {
            return;
        } else if (thread.scopeStack.findDepth(this) == 0) {
            throw new InaccessibleAreaException();
        }
        if (getMemoryArea(object) != this) {
            throw new IllegalAssignmentError();
        }
        synchronized (destroyLock) {
            if (destroyed) {
                throw new IllegalThreadStateException();
            }
            setPortal(memorySpaceRef, object);
        }
    }

    /**
     * The string contains the name of the instance.
     * 
     * @return A string with the name of the memory area.
     */
    @Override
    public String toString() {
        return name;
    }

    /* package */String namePrefix() {
        return "";
    }

    /* package */long assignID() {
        return count.increment();
    }

    @Override
    /* package */J9ScopeStack createScopeStack() {
        return new J9ScopeStack(RealtimeThread.currentRealtimeThread().scopeStack);
    }

    @Override
    /* package */boolean setAsInitialFor(J9ScopeStack scopeStack) {
        // Pushes only when this scope is not already the top; the return value tells the caller
        // whether a push happened.
        if (memorySpaceRef != scopeStack.getRefOfTop()) {
            tryPushOn(scopeStack, true, true);
            return true;
        }
        return false;
    }

    // Join and Enter methods

    public void joinAndEnter() throws InterruptedException {
        joinAndEnter(logic);
    }

    public void joinAndEnter(HighResolutionTime time) throws InterruptedException {
        joinAndEnter(logic, time);
    }

    @Override
    void enterPushed(RealtimeThread currentThread, Runnable logic, long currentAreaRef) {
        try {
            super.enterPushed(currentThread, logic, currentAreaRef);
        } finally {
            // resetIfLast runs on every exit from enterPushed, including exceptional ones.
            resetIfLast(memorySpaceRef);
        }
    }

    /**
     * Returns the inner of this scope and the object's scoped area, whichever can reference the
     * other, or 0 if neither can. For an object outside scoped memory, this scope's ref is kept. A
     * null scope gives 0.
     */
    private static long safeRef(ScopedMemory sma, long objectAreaRef, boolean objectIsScoped) {
        if (sma == null) {
            return 0;
        }
        long ref = sma.memorySpaceRef;
        if (objectIsScoped) {
            if (!(canReference(ref, objectAreaRef, getDepth(objectAreaRef)))) {
                if (canReference(objectAreaRef, ref, getDepth(ref))) {
                    ref = objectAreaRef;
                } else {
                    ref = 0;
                }
            }
        }
        return ref;
    }

    /**
     * Returns this scope if it can reference the object's area, otherwise the object's area if
     * that can reference this scope, otherwise null.
     */
    private static ScopedMemory safeObject(ScopedMemory scope, Object object) {
        if (scope.canReference(object)) {
            return scope;
        }
        MemoryArea objectArea = MemoryArea.getMemoryArea(object);
        if (objectArea.canReference(scope)) {
            return (ScopedMemory) objectArea;
        }
        return null;
    }

    @Override
    void runEnterLogic(Runnable logic) {
        int depth;
        boolean fast;
        RealtimeThread thread = RealtimeThread.currentRealtimeThread();
        long innerRef;
        if (logic != thread) {
            innerRef = safeRef(safeObject(this, logic), thread.fromRef,
                    thread.fromScope);
        } else {
            innerRef = safeRef(this, thread.fromRef, thread.fromScope);
        }
        // A non-zero innerRef enables the fast check with that area's depth plus one. With 0, this
        // scope's own depth is used. The previous setting returned by the first call is passed
        // back in finally.
        fast = (innerRef != 0);
        depth = fast ? getDepth(innerRef) : getDepth(memorySpaceRef);
        try {
            fast = setFastScopeCheck0(depth + 1, fast);
            runLogicBoundary(logic);
        } finally {
            // finalizeIfLast runs even when logic throws, and before the check depth is restored
            // to this scope's depth.
            finalizeIfLast(memorySpaceRef);
            setFastScopeCheck0(getDepth(memorySpaceRef), fast);
        }
    }

    /* package */static void initializeFastScopeCheck(long ref) {
        setFastScopeCheck0(getDepth(ref) + 1, true);
    }

    /**
     * This is called when the Thread's lastArea field is set to imm area to
     * reset any referenced area that thread may still have a pointer in.
     */
    /* package */static void resetThreadObjectAreaIfLast() {
        RealtimeThread currentThread = (RealtimeThread) Thread.currentThread();
        long ref = currentThread.fromRef;
        currentThread = null;
        boolean destroy = false;
        // The parent is read before the reset, because reset can set the parent to 0 and the walk
        // up the chain would then be lost.
        long parentRef = getParent(ref);
        boolean didReset = false;
        try {
            acquireResetLock(ref);
            try {
               acquireRefCountLock(ref);
               if (didReset = readyForReset(ref)) {
                   RealtimeThread.clearVMThreadInfo();
                   reset(ref);
                   boolean destroyScheduled = destroyAfterFinalize(ref);
                   notifyJoiners(ref, destroyScheduled);
                   destroy = destroyScheduled
                           && (getRefCount(ref) == 0)
                           && (getInitialMemoryAreaCount(ref) == 0);
               }
               decrementTermCount(ref);
            } finally {
                releaseRefCountLock(ref);
            }
            // If this thread did not reset the scope, it wakes anything waiting on the thread
            // object and leaves the allocated scope itself.
            if (!didReset) {
                currentThread = (RealtimeThread) Thread.currentThread();
                synchronized (currentThread) {
                    currentThread.notifyAll();
                }
                currentThread.exitAllocatedScope();
                currentThread = null;
                RealtimeThread.clearVMThreadInfo();
            }
        } finally {
            // Destruction and the walk up the parents happen only after the reset lock is
            // released. Both paths take that lock again, possibly on other scopes.
            releaseResetLock(ref);
            if (destroy) {
                destroy(ref);
            }
            exitFromParents(parentRef);
        }
    }

    /**
     * Performs finalization and resets the scoped parents of given scope. Given
     * scope should be the outermost scope (going up the scope stack) of a group of
     * terminated children scopes that should be dropped all at once.
     *
     * @param parentRef
     *            reference of the outermost child scope's parent
     */
    private static void exitFromParents(long parentRef) {
        long nextParent;
        while (parentRef != SCOPE_BASE_REF) {
            // The next parent is read before resetIfLast, for the same reason as in
            // resetThreadObjectAreaIfLast. The walk stops at SCOPE_BASE_REF, so the immortal base
            // is never reset.
            nextParent = getParent(parentRef);
            resetIfLast(parentRef);
            parentRef = nextParent;
        }
    }

    /**
     * Reset refCount to 0 if we're the last thread sitting in an area.
     * Used when the Thread's lastArea field is set.
     */
    private static void resetIfLast(long ref) {
        boolean destroy = false;
        RealtimeThread.clearScopedObjects();
        try {
            acquireResetLock(ref);
            try {
                acquireRefCountLock(ref);
                if (readyForReset(ref)) {
                    reset(ref);
                    boolean destroyScheduled = destroyAfterFinalize(ref);
                    notifyJoiners(ref, destroyScheduled);
                    destroy = destroyScheduled
                            && (getRefCount(ref) == 0)
                            && (getInitialMemoryAreaCount(ref) == 0);
                }
                decrementTermCount(ref);
            } finally {
                releaseRefCountLock(ref);
            }
        } finally {
            releaseResetLock(ref);
            if (destroy) {
                destroy(ref);
            }
        }
    }

    /**
     * Blocks the calling RealtimeThread until the reference count of the
     * ScopedMemory is zero.
     * 
     * @throws IllegalThreadStateException
     */
    public void join() throws InterruptedException {
        /* verify that the current thread is a RealtimeThread */
        getCurrentRealtimeThread();
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory46.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory46,
                    System.identityHashCode(this));
        }
        join(true, 0L);
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory47.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory47);
        }
    }

    /**
     * Blocks the calling RealtimeThread until the reference count of the
     * ScopedMemory is zero or the time interval passed by the HighResolutionTime
     * parameter has elapsed, whichever is sooner. The timeout may be specified
     * in absolute or relative time depending on the subclass of
     * HighResolutionTime used.
     * 
     * @param time -
     *            A HighResolutionTime object that specifies the amount of time
     *            to wait before the thread continues execution.
     *            Throws an IllegalArgumentException if time is null.
     * @throws IllegalThreadStateException
     */
    public void join(HighResolutionTime time) throws InterruptedException {
        /* verify that the current thread is a RealtimeThread */
        getCurrentRealtimeThread();
        if (time == null) {
            throw new IllegalArgumentException();
        }
        long nanos = time._J9_nanosToWait();
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory48.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory48,
                    nanos, System.identityHashCode(this));
        }
        // A zero or negative wait returns at once without registering as a joiner.
        if (nanos <= 0) {
            return;
        }
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory49.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory49);
        }
        join(false, nanos);
    }

    private void join(boolean forever, long timeout)
            throws InterruptedException {
        // Registers as a waiter before waiting. The finally removes the registration, and if the
        // scope was destroyed and this was the last waiter, it wakes scheduleDestroy.
        preventDestruction();
        long ref = memorySpaceRef;
        try {
            acquireRefCountLock(ref);
            try {
                if (getRefCount(ref) > 0) {
                    if (forever) {
                        waitOnRefCountLock(ref);
                    } else {
                        // The timeout in nanoseconds is split into milliseconds plus remaining
                        // nanoseconds. For example, 2,500,000 ns becomes 2 ms and 500,000 ns.
                        waitOnRefCountLock(ref, timeout / 1000000L,
                                (int) (timeout % 1000000L));
                    }
                }
            } finally {
                int threadsWaiting = decrementResetWaitCount(ref);
                if (destroyed && threadsWaiting == 0) {
                    notifyAllRefCountLock(ref);
                }
            }
        } finally {
            releaseRefCountLock(ref);
        }
    }

    private void joinAndEnter(RealtimeThread currentThread, Runnable logic, boolean forever, long deadline) throws InterruptedException {
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory50.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory50,
                    forever ? 0L : deadline, System.identityHashCode(this));
        }
        preventDestruction();
        J9ScopeStack stack = currentThread.scopeStack;
        long topRef = currentThread.scopeStack.getRefOfTop();
        long ref = memorySpaceRef;
        try {
            acquireRefCountLock(ref);
            try {
                for (;;) {
                    // The scope is unused, so it is placed on this stack's innermost scope and
                    // entered.
                    if (getRefCount(ref) <= 0) {
                        initializeWith(stack);
                        pushOn(stack, false);
                        break;
                    }
                    if (forever) {
                        waitOnRefCountLock(ref);
                    } else {
                        long timeout = deadline
                                - J9RealtimeClock.getCurrentTimeNanos();
                        // When the deadline passes, the thread enters anyway through the normal
                        // checked push, even while other users remain.
                        if (timeout <= 0) {
                            tryPushOnWithLock(stack, false);
                            break;
                        }
                        waitOnRefCountLock(ref, timeout / 1000000L, (int) (timeout % 1000000L));
                    }
                }
            } finally {
                int threadsWaiting = decrementResetWaitCount(ref);
                if (destroyed && threadsWaiting == 0) {
                    notifyAllRefCountLock(ref);
                }
            }
        } finally {
            releaseRefCountLock(ref);
        }
        // The scope is entered after refCountLock is released; the push itself already happened
        // under the lock.
        enterPushed(currentThread, logic, topRef);
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory51.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory51);
        }
    }

    public void joinAndEnter(Runnable logic) throws InterruptedException {
        RealtimeThread current = getCurrentRealtimeThread();
        if (logic == null) {
            throw new IllegalArgumentException();
        }
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory52.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory52,
                    System.identityHashCode(this));
        }
        joinAndEnter(current, logic, true, 0L);
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory53.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory53);
        }
    }

    public void joinAndEnter(Runnable logic, HighResolutionTime time) throws InterruptedException {
        RealtimeThread current = getCurrentRealtimeThread();
        if (time == null || logic == null) {
            throw new IllegalArgumentException();
        }
        // A relative time is turned into an absolute deadline once. Each wakeup then waits only
        // for the time still left.
        long deadline = time._J9_convertToNanos();
        if (time instanceof RelativeTime) {
            deadline = J9RealtimeClock.getFutureTimeNanos(deadline);
        }
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory54.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory54,
                    deadline, System.identityHashCode(this));
        }
        joinAndEnter(current, logic, false, deadline);
        if (com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory55.enabled()) {
            com.ibm.realtime.trace.RealtimeTrace.scopesLogger.trace(com.ibm.realtime.trace.GlobalTracePoints.ScopedMemory55);
        }
    }

    /**
     * Throws if the scope is destroyed, otherwise registers the caller as a
     * waiter so that the scope is not destroyed meanwhile.
     * destroyLock must not be held.
     */
    private void preventDestruction() {
        synchronized (destroyLock) {
            if (destroyed) {
                throw new IllegalThreadStateException();
            }
            try {
                acquireRefCountLock(memorySpaceRef);
                incrementResetWaitCount(memorySpaceRef);
            } finally {
                releaseRefCountLock(memorySpaceRef);
            }
        }
    }

    /**
     * Attempts to destroy the memory area.
     * The memory space associated with the memory area does not get destroyed
     * immediately if the memory area is still referenced or has initial memory
     * area users; the destruction is then deferred until after finalization.
     */
    private void scheduleDestroy() {
        // Lock order is destroyLock, then resetLock, then refCountLock. Code that takes them in
        // another order risks deadlock with this method. destroy() is called only after all three
        // are released.
        long ref = memorySpaceRef;
        if (memorySpaceRef == 0) {
            return;
        }
        boolean destroyIsDeferred;
        /*
         * Lock Ordering scheme: destroyLock, resetLock, refCountLock
         */
        synchronized (destroyLock) {
            if (destroyed) {
                return;
            }
            try {
                acquireResetLock(ref); // For internalPortal
                try {
                    acquireRefCountLock(ref);
                    destroyed = true;
                    // If threads or initial-memory-area users still hold the scope, destruction is
                    // deferred until after finalization. Otherwise this waits for joiners, which
                    // releases refCountLock while waiting, and then checks again, because threads
                    // may have entered during the wait.
                    if (destroyIsDeferred =
                            getRefCount(ref) > 0 ||
                            getInitialMemoryAreaCount(ref) > 0) {
                        setDestroyAfterFinalize(ref);
                    } else {
                        // Wait until all threads have joined before destroying scope
                        // Temporarily release refCountLock
                        waitForJoiners(ref);
                        // Check for more references
                        if (destroyIsDeferred =
                                getRefCount(ref) > 0 ||
                                getInitialMemoryAreaCount(ref) > 0) {
                            setDestroyAfterFinalize(ref);
                        }
                    }
                } finally {
                    releaseRefCountLock(ref);
                }
            } finally {
                releaseResetLock(ref);
            }
        }
        if (!destroyIsDeferred) {
            destroy(ref);
        }
    }

    /**
     * Checks to see if we are destroying the current scope.
     * If we are, switch the current thread to immortal memory, then destroy the scope.
     * @param ref
     */
    private static void destroy(long ref) {
        // The current allocation context must not point at a freed space, so a thread destroying
        // its own current scope first switches to immortal memory.
        if (RealtimeThread.getCurrentMemoryRef() == ref) {
            activateImpl0(ImmortalMemory.instance().memorySpaceRef);
        }
        destroy0(ref);
    }

    /**
     * Performs final cleanup of the memory area by scheduling its destruction.
     */
    protected void finalCleanup() {
        scheduleDestroy();
    }

    /*
     * Find the shallowest area between the involved memory areas at the same
     *  depth. If none can be found then the Immortal area must be used.
     */
    /* package */MemoryArea merge(MemoryArea with) {
        if (with instanceof ScopedMemory) {
            return mergeScopes((ScopedMemory) with);
        }
        return ImmortalMemory.instance();
    }

    /**
     * Finds the nearest scope that is this scope or an ancestor of this scope and is also an
     * ancestor of, or equal to, the other scope, by moving otherRef up one level per round. If the
     * other scope is destroyed, or no common scope exists below the base, immortal memory is the
     * result.
     */
    private MemoryArea mergeScopes(ScopedMemory other) {
        long otherRef = other.memorySpaceRef;
        MemoryArea result = ImmortalMemory.instance();
        boolean done = false;
        do {
            if (done = (memorySpaceRef == otherRef)) {
                result = this;
            } else {
                long parentRef = getParent(memorySpaceRef);
                synchronized (destroyLock) {
                    if (!(done = destroyed)) {
                        while (parentRef != SCOPE_BASE_REF) {
                            if (done = (parentRef == otherRef)) {
                                break;
                            }
                            parentRef = getParent(parentRef);
                        }
                    }
                }
                synchronized (other.destroyLock) {
                    if (other.destroyed) {
                        result = ImmortalMemory.instance();
                        done = true;
                    } else if (done) {
                        result = MemoryArea.getMemoryAreaFromRef(parentRef);
                    } else {
                        otherRef = getParent(otherRef);
                    }
                }
            }
        } while (!done && otherRef != SCOPE_BASE_REF);
        return result;
    }

    /**
     * ** Pop and potentially finalize and reset scopes in the stack ***
     * Pops the scopes from the given stack down to its base, finalizing and
     * resetting each scope that has no other users.
     * 
     * @param stack
     * @param protectScope
     * @param refToProtect
     */
    /* package */static void popStackAreas(J9ScopeStack stack, boolean protectScope, long refToProtect) {
        int depth = stack.getDepth();
        if (depth > 1) {
            long topScopeRef = stack.getRefOfTopScope();
            if (topScopeRef != 0) {
                popScopes(stack, topScopeRef, protectScope, refToProtect);
            }
            stack.popToBase();
            RealtimeThread current = RealtimeThread.currentRealtimeThread();
            long topRef = stack.getRefOfTop();
            // After popping to the base, the top is replaced by the thread's safe ref if they
            // differ, and that area is activated.
            long safeRef = current.safeRef(topRef);
            if (topRef != safeRef) {
                stack.setTopRef(safeRef);
            }
            activate(safeRef);
        }
    }

    /**
     * Scope entries are finalized, popped and reset. Non-scope entries are simply popped. When
     * protectScope is set and the protected scope is reached, it and every scope below it are
     * finalized and popped but never reset.
     */
    private static void popScopes(J9ScopeStack stack, long topScopeRef, boolean protectScope, long refToProtect) {
        activateImpl0(topScopeRef);
        long baseRef = SCOPE_BASE_REF;
        for (;;) {
            long topRef = stack.getRefOfTop();
            if (topRef == topScopeRef) {
                if (protectScope && topScopeRef == refToProtect) {
                    topScopeRef = finalizeIfLastAndPopOff(stack, topRef);
                    while (topScopeRef != baseRef) {
                        topRef = stack.getRefOfTop();
                        if (topRef == topScopeRef) {
                            topScopeRef = finalizeIfLastAndPopOff(stack, topRef);
                        } else {
                            stack.pop();
                        }
                    }
                    break;
                } else {
                    topScopeRef = finalizeIfLastAndPopOff(stack, topRef);
                    /*
                     * This is ok to call because we just popped, and may have
                     * the last thread
                     */
                    resetIfLast(topRef);
                }
            } else {
                stack.pop();
            }
            if (topScopeRef == baseRef) {
                break;
            }
        }
    }

    /**
     * Two-phase exit. Every call bumps the term count. While another user still holds the scope
     * (refCount above 1), this thread only decrements the count and leaves. If it is the last
     * user, it takes the finalization lock and checks the count again, since a thread may have
     * entered between the two checks. Only then does it finalize.
     */
    private static void finalizeIfLast(long ref) {
        try {
            do {
                try {
                    acquireRefCountLock(ref);
                    incrementTermCount(ref);
                    int refCount = getRefCount(ref);
                    if (refCount <= 1) {
                        break;
                    }
                    /*
                     * There's at least another thread exiting the scope,
                     * forward execution
                     */
                    decrementRefCount(ref);
                    return;
                } finally {
                    releaseRefCountLock(ref);
                }
            } while (true);
            try {
                acquireFinalizationLockImpl(ref);
                do {
                    try {
                        acquireRefCountLock(ref);
                        int refCount = getRefCount(ref);
                        if (refCount <= 1) {
                            break;
                        }
                        /*
                         * There's at least another thread exiting the scope,
                         * forward execution
                         */
                        decrementRefCount(ref);
                        return;
                    } finally {
                        releaseRefCountLock(ref);
                    }
                } while (true);
                finalizeScope(ref);
            } finally {
                releaseFinalizationLockImpl(ref);
            }
        } finally {
            // This finally runs on every exit, including the early returns above. So whichever
            // thread sees the scope fully finalized empties its server pool and waits for the
            // other listed threads to leave it.
            if (isFullyFinalized(ref)) {
                J9ServerThreadPool pool = getServerPool(ref);
                if (pool != null) {
                    pool.emptyPool();
                }
                waitForAllOthersToExit(ref);
            }
        }
    }

    private static void waitForAllOthersToExit(long ref) {
        J9InternalMemoryPortal internalPortal = getInternalPortal(ref);
        if (internalPortal != null) {
            RealtimeThread rtListElement = internalPortal.realtimeThreadList;
            while (rtListElement != null) {
                // The calling thread and threads never started are skipped. The list is cleared
                // afterwards, so each finalization waits on a thread at most once.
                if (!rtListElement.equals(RealtimeThread.currentRealtimeThread()) 
                    && rtListElement.started) {
                    rtListElement.waitForExitedAllocationScope();
                }
                rtListElement = rtListElement.nextRealtimeThread;
            }
            internalPortal.realtimeThreadList = null;
        }
    }

    /**
     * Repeats until no finalizable objects are left and no shutdown hook asks for another pass.
     * Shutdown hooks run with precedence 1 first, then 2. The refCount lock is released around
     * each hook pass, and refCount is read again afterwards. If a hook reports more work or
     * changes the shutdown lists, the loop starts over from object finalization at precedence 1.
     */
    private static void finalizeScope(long ref) {
        for (;;) {
            boolean moreToFinalize = finalizeObjects(ref);
            try {
                acquireRefCountLock(ref);
                int refCount = getRefCount(ref);
                int precedence = 1;
                while (!moreToFinalize
                        && refCount == 1
                        && (precedence == 1 || precedence == 2)) {
                    releaseRefCountLock(ref);
                    moreToFinalize = runShutdownForObjects(ref, precedence);
                    precedence++;
                    acquireRefCountLock(ref);
                    refCount = getRefCount(ref);
                }
                // A thread entered while finalization was in progress. This thread gives up its
                // own count, leaves the scope to the newcomer, and finalization is not completed.
                if (refCount > 1) {
                    /* if any mutator threads came in, forward their execution */
                    decrementRefCount(ref);
                    return;
                }
                if (moreToFinalize) {
                    continue;
                }
                // Only the sole remaining user marks the scope fully finalized. From then on
                // incReferenceCount and decRefCountIfNotLast refuse to change the count, and
                // entering threads block in waitForFinalizers until reset clears the flag.
                if (refCount == 1) {
                    /**
                     * This signals any join() that the scope shall finalize fully 
                     * and once this is noticed, the finalizing thread will not 
                     * go anywhere
                     */
                    setFullyFinalized(ref, true);
                    runFinalCleanupForObjects(ref);
                    return;
                }
            } finally {
                releaseRefCountLock(ref);
            }
        }
    }

    private static boolean runShutdownForObjects(
            long ref,
            int precedence) {
        boolean moreToFinalize = false;
        J9InternalMemoryPortal internalPortal = getInternalPortal(ref);
        if (internalPortal != null) {
            J9ScopeShutdownWrapper listElement;
            synchronized (internalPortal.shutdownListLock) {
                // The modified flag is cleared and the list head is read under the lock. Hooks
                // added while this pass runs are not walked now, but they set the flag, which
                // makes the caller run another pass.
                internalPortal.shutdownListModified = false;
                if (precedence == 1) {
                    listElement = internalPortal.shutdownList1;
                } else {
                    listElement = internalPortal.shutdownList2;
                }

            }
            while (listElement != null) {
                boolean result = listElement.shutdown();
                moreToFinalize = result || moreToFinalize;
                listElement = listElement.next;
            }
            moreToFinalize = (internalPortal.shutdownListModified || moreToFinalize);
        }
        return moreToFinalize;
    }

    private static void runFinalCleanupForObjects(long ref) {
        J9InternalMemoryPortal internalPortal = getInternalPortal(ref);
        if (internalPortal != null) {
            // Shutdown lists are dropped before the final cleanups run, so no shutdown hook can
            // run after a final cleanup.
            synchronized (internalPortal.shutdownListLock) {
                internalPortal.shutdownList1 = null;
                internalPortal.shutdownList2 = null;
            }
            synchronized (internalPortal.finalCleanupListLock) {
                J9ScopeFinalCleanupWrapper listElement = internalPortal.finalCleanupList;
                while (listElement != null) {
                    listElement.cleanup();
                    listElement = listElement.next;
                }
                internalPortal.finalCleanupList = null;
            }
        }
    }

    /**
     * Joiners are woken only if any are registered. When andWait is set, the caller also blocks
     * until they have left, before it destroys the scope.
     */
    private static void notifyJoiners(long ref, boolean andWait) {
        int resetWaitCount = getResetWaitCount(ref);
        if (resetWaitCount > 0) {
            notifyAllRefCountLock(ref);

            if (andWait) {
                waitForJoiners(ref);
            }
        }
    }


    /**
     * Waits until all joining threads have left the scope.
     *
     * It has an assumption that this will stall mutators using the scope for
     * the duration of the join. Whenever a thread drops in to use the scope
     * it waits for the join to complete. When dropping in to an allocation
     * context that is resetting, waitForFinalizers (in tryPushOn) is
     * invoked prior to adding the thread to the refCount. Thus, if the
     * mutator can drop in successfully, the join should return as soon as the
     * waiting threads are notified. Even if there are other users of the
     * scope at this time, the waiting threads do not wait for them before
     * returning.
     */
    private static void waitForJoiners(long ref) {
        // Waits only while joiners are registered and nobody is using the scope. Once a user drops
        // in, the joiners are expected to return on their own. Interrupts are swallowed so the
        // wait cannot be cut short.
        while (getResetWaitCount(ref) > 0 && getRefCount(ref) == 0) {
            try {
                waitOnRefCountLock(ref);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * A scope is reset only by the last terminating thread (term count exactly 1) and only after
     * finalization has fully completed.
     */
    private static boolean readyForReset(long ref) {
        return (getTermCount(ref) == 1 && isFullyFinalized(ref));
    }

    /**
     * *** Reset a scope ***
     * Reset a memory area, i.e. alloc ptr is beginning of area.
     */
    private static void reset(long ref) {
        // Drops the count held by the finalizing thread. Parent, depth and the scope-to-area
        // mapping are cleared only when no initial-memory-area users remain; otherwise those users
        // still rely on the existing placement.
        decrementRefCount(ref);
        if (getInitialMemoryAreaCount(ref) == 0) {
            /*
             * Reset the depth and parent
             */
            setParent0(ref, 0);
            setDepth(ref, 0);
        }
        /*
         * This signals any join() that the scope is no longer fully finalized.
         */
        setFullyFinalized(ref, false);
        /*
         * Resets portal
         */
        setPortal(ref, null);
        /*
         * Delete the portal
         */
        setInternalPortal(ref, null);
        /*
         * Reset the base
         */
        if (getInitialMemoryAreaCount(ref) == 0) {
            setMemoryAreaForMemorySpace(ref, null);
        }
        reset0(ref);
    }

    /**
     * ** Increment the reference count by 1 ***
     * 
     */
    /* package */static void incReferenceCount(long ref) {
        try {
            acquireRefCountLock(ref);
            // A fully finalized scope is not counted again; entering threads wait in
            // waitForFinalizers instead.
            if  (!isFullyFinalized(ref)) {
                incrementRefCount(ref);
            }
        } finally {
            releaseRefCountLock(ref);
        }
    }

    /*
     * *** Increment Reference Counts ***
     * 
     * pre: the thread stack is pushed down after memory block that is just
     * retrieved.
     */
    /* package */static void incRefCounts(J9ScopeStack stack, boolean toTop) {
        // With toTop false, a scope sitting at the very top of the stack is skipped, and counting
        // starts at its scoped parent.
        long ref = stack.getRefOfTopScope();
        if (ref != 0) {
            if (!toTop && ref == stack.getRefOfTop()) {
                ref = getScopedParent(ref);
            }
            while (ref != 0) {
                incReferenceCount(ref);
                ref = getScopedParent(ref);
            }
        }
    }

    /* package */void exitInitial(J9ScopeStack stack) {
        long currentRef = getCurrentMemoryArea().memorySpaceRef;
        long initialRef = memorySpaceRef;
        try {
            activate(initialRef);
            finalizeIfLastAndPopOff(stack, initialRef);
        } finally {
            activate(currentRef);
            resetIfLast(initialRef);
        }
    }

    private long getParentFromStack(J9ScopeStack stack) {
        long stackParentRef = stack.getRefOfTopScope();
        // An empty scope stack means the new scope's parent is the base.
        if (stackParentRef == 0) {
            return SCOPE_BASE_REF;
        }
        return stackParentRef;
    }

    @Override
    /* package */boolean canReference(MemoryArea targetArea) {
        // Areas that are not scoped can always be referenced.
        return !(targetArea instanceof ScopedMemory) ||
            canReference((ScopedMemory) targetArea);
    }

    @Override
    /* package */boolean canReference(ScopedMemory targetArea) {
        long targetRef = targetArea.memorySpaceRef;
        int targetDepth;
        // Each destroyLock is taken on its own, never nested, so two scopes checking each other
        // cannot deadlock. Either scope being destroyed throws IllegalThreadStateException.
        synchronized (targetArea.destroyLock) {
            if (targetArea.destroyed) {
                throw new IllegalThreadStateException();
            }
            targetDepth = getDepth(targetRef);
        }
        synchronized (destroyLock) {
            if (destroyed) {
                throw new IllegalThreadStateException();
            }
            return canReference(memorySpaceRef, targetRef, targetDepth);
        }
    }

    /**
     * Walks up from ref through its parents until it meets targetRef. The walk gives up once the
     * depth is no greater than the target's, or when it reaches the base. For example, a ref at
     * depth 3 checked against a target at depth 1 looks at ref and then its depth-2 parent, and
     * returns false before reaching depth 1 unless a match was found.
     */
    private static boolean canReference(long ref, long targetRef, long targetDepth) {
        for (;;) {
            if (ref == targetRef) {
                return true;
            }
            if (getDepth(ref) <= targetDepth) {
                return false;
            }
            ref = getParent(ref);
            if (ref == SCOPE_BASE_REF) {
                return false;
            }
        }
    }

    /**
     * Returns true if it had to wait for a finalization in progress. A thread whose fromRef is
     * this scope or one of its descendants would wait on memory that only it can release, so it
     * gets IllegalThreadStateException instead of blocking.
     */
    private boolean waitForFinalizers() {
        long ref = memorySpaceRef;
        if (isFullyFinalized(ref)) {
            Thread current = Thread.currentThread();
            if (current instanceof RealtimeThread) {
                RealtimeThread currentRealtime = (RealtimeThread)current;
                if (currentRealtime.fromScope
                        && canReference(currentRealtime.fromRef, memorySpaceRef,
                                getDepth(memorySpaceRef))) {
                    // Since fromArea is this or one of its children,
                    // waiting would deadlock since memory would never be
                    // released
                    throw new IllegalThreadStateException("Entering scope being finalized with the thread responsible for the finalization");
                }
            }
            do {
                try {
                    waitOnRefCountLock(ref);
                } catch (InterruptedException e) {/* do nothing */}
            } while (isFullyFinalized(ref));
            return true;
        }
        return false;
    }

    private void initializeWith(J9ScopeStack stack) {
        long ref = memorySpaceRef;
        long stackParentRef = getParentFromStack(stack);
        // Outermost scopes get depth 1, and nested scopes get their parent's depth plus one. For
        // example, a parent at depth 2 gives this scope depth 3.
        setDepth(ref, stackParentRef == SCOPE_BASE_REF ? 1 : getDepth(stackParentRef) + 1);
        setParent0(ref, stackParentRef);
        setMemoryAreaForMemorySpace(ref, this);
    }

    private void doTryPushOn(J9ScopeStack stack, boolean waitForFinalization, boolean initialMemoryArea) {
        long ref = memorySpaceRef;
        try {
            acquireRefCountLock(ref);
            try {
                tryPushOnWithLock(stack, initialMemoryArea);
            } finally {
                int threadsWaiting = decrementResetWaitCount(ref);
                if (destroyed && threadsWaiting == 0) {
                    notifyAllRefCountLock(ref);
                }
            }
        } finally {
            releaseRefCountLock(ref);
        }
    }

    private void tryPushOn(J9ScopeStack stack, boolean waitForFinalization, boolean initialMemoryArea) {
        // preventDestruction registers this thread as a waiter, and doTryPushOn always removes it
        // again. If the scope was destroyed meanwhile and this was the last waiter, waitForJoiners
        // in scheduleDestroy is woken.
        preventDestruction();
        long ref = memorySpaceRef;
        // Holding the finalization lock keeps the push from interleaving with the second, locked
        // phase of finalizeIfLast.
        if (waitForFinalization) {
            try {
                acquireFinalizationLockImpl(ref);
                doTryPushOn(stack, waitForFinalization, initialMemoryArea);
            } finally {
                releaseFinalizationLockImpl(ref);
            }
        } else {
            doTryPushOn(stack, waitForFinalization, initialMemoryArea);
        }
    }

    /**
     * Single-parent rule. A scope with parent 0 is unused and takes the stack's innermost scope
     * (or the base) as its parent. A scope already in use may only be entered from a stack whose
     * innermost scope is that same parent; anything else throws ScopedCycleException. After
     * waiting for finalization, the parent is read again, because reset may have cleared it.
     */
    private void tryPushOnWithLock(J9ScopeStack stack, boolean initialMemoryArea) {
        long ref = memorySpaceRef;
        long currentParentRef = getParent(ref);
        if (currentParentRef == 0) {
            initializeWith(stack);
        } else {
            if (waitForFinalizers()) {
                currentParentRef = getParent(ref);
                if (currentParentRef == 0) {
                    initializeWith(stack);
                } else {
                    long stackParentRef = getParentFromStack(stack);
                    if (currentParentRef != stackParentRef) {
                        String prim = "primordial";
                        Object current = currentParentRef == SCOPE_BASE_REF? prim:
                            MemoryArea.getMemoryAreaFromRef(currentParentRef);
                        Object onStack = stackParentRef == SCOPE_BASE_REF? prim:
                            MemoryArea.getMemoryAreaFromRef(stackParentRef);
                        throw new ScopedCycleException(name + ": " + current + ", " + onStack);
                    }
                }
            } else {
                long stackParentRef = getParentFromStack(stack); // slow path
                if (currentParentRef != stackParentRef) {
                    String prim = "primordial";
                    Object current = currentParentRef == SCOPE_BASE_REF? prim:
                        MemoryArea.getMemoryAreaFromRef(currentParentRef);
                    Object onStack = stackParentRef == SCOPE_BASE_REF? prim:
                        MemoryArea.getMemoryAreaFromRef(stackParentRef);
                    throw new ScopedCycleException(name + ": " + current + ", " + onStack);
                }
            }
        }
        pushOn(stack, initialMemoryArea);
    }

    /**
     * Initial-memory-area pushes are not added to refCount; they are tracked by the separate
     * initial-memory-area count.
     */
    private void pushOn(J9ScopeStack stack, boolean initialMemoryArea) {
        if (!initialMemoryArea) {
            incrementRefCount(memorySpaceRef);
        }
        stack.pushScope(this);
    }

    /**
     * ** pop at given ref and finalize if last ***
     */
    private static long finalizeIfLastAndPopOff(J9ScopeStack stack, long ref) {
        finalizeIfLast(ref);
        // The parent is read after finalization, then becomes the active area before the stack is
        // popped to it.
        ref = getParent(ref);
        activateImpl0(ref);
        stack.popScope(asScope(ref));
        return ref;
    }

    /**
     * ** Pop the thread stack to the scoped parent ***
     * 
     * @param stack
     */
    @Override
    /* package */void popOff(J9ScopeStack stack) {
        stack.popScope(getScopedParent());
    }

    /* package */long getScopedParent() {
        return getScopedParent(memorySpaceRef);
    }

    private static long getScopedParent(long ref) {
        return asScope(getParent(ref));
    }

    /* package */static void popScope(long ref, J9ScopeStack scopeStack) {
        finalizeIfLastAndPopOff(scopeStack, ref);
        resetIfLast(ref);
    }

    private static long asScope(long ref) {
        return ref == SCOPE_BASE_REF ? 0 : ref;
    }

    /* package */static int getReferenceCount(long ref) {
        try {
            acquireRefCountLock(ref);
            return getRefCount(ref);
        } finally {
            releaseRefCountLock(ref);
        }
    }

    /**
     * Returns the number of threads using this scope
     * 
     * @return the number of threads using this scope
     */
    public int getReferenceCount() {
        synchronized (destroyLock) {
            if (destroyed) {
                return 0;
            }
            return getReferenceCount(memorySpaceRef);
        }
    }

    /**
     * Enter the chained list of scope memory parents.
     */
    /* package */static void enterAllAreas(long ref) {
        // The first ref is always incremented. Every parent up to, but not including, the base is
        // then incremented too.
        do {
            incReferenceCount(ref);
            ref = getParent(ref);
        } while (ref != SCOPE_BASE_REF);
    }

    /* package */boolean decRefCountIfNotLast() {
        long ref = memorySpaceRef;
        boolean result;
        try {
            acquireRefCountLock(ref);
            // Never takes the count to 0. It returns false if this is the last user or the scope
            // is fully finalized, leaving the caller to run the full exit path.
            if (isFullyFinalized(ref)) {
                result = false;
            } else if (result = getRefCount(ref) > 1) {
                decrementRefCount(ref);
            }
        } finally {
            releaseRefCountLock(ref);
        }
        return result;
    }

    /**
     * Exit the chained list of scope memory parents
     */
    /* package */static void exitAllAreas(long ref) {
        do {
            finalizeIfLast(ref);
            // The parent is read before resetIfLast, which may clear it.
            long nextRef = getParent(ref);
            resetIfLast(ref);
            ref = nextRef;
        } while (ref != SCOPE_BASE_REF);
    }

    /**
     * Exit the chained list of scope memory parents.
     */
    /* package */void exitAllAreas() {
        /*
         * Walk up the parent list and finalize and reset each area
         * that has no other users.
         */
        exitAllAreas(memorySpaceRef);
    }

    @Override
    /* package */long getSize() {
        synchronized (destroyLock) {
            // After destruction, the reserved size field is reported and no memory remains.
            return destroyed? size: super.getSize();
        }
    }

    @Override
    /* package */long getMemoryRemaining() {
        synchronized (destroyLock) {
            return destroyed? 0: super.getMemoryRemaining();
        }
    }

    /**
     * Double-checked creation under refCountLock. The portal is allocated with this scope as
     * allocation context, so it lives inside the scope and is dropped when reset clears it.
     */
    private static J9InternalMemoryPortal createInternalPortal(long ref) {
        J9InternalMemoryPortal internalPortal = getInternalPortal(ref);
        if (internalPortal == null) {
            acquireRefCountLock(ref);
            try {
                internalPortal = getInternalPortal(ref);
                if (internalPortal == null) {
                    if (ref != getCurrentAreaRef()) {
                        MemoryArea.getMemoryAreaFromRef(ref).executeInArea(new Runnable() {

                            @Override
                            public void run() {
                                setInternalPortal(ref, new J9InternalMemoryPortal());
                            }

                        });
                    } else {
                        setInternalPortal(ref, new J9InternalMemoryPortal());
                    }
                    internalPortal = getInternalPortal(ref);
                }
            } finally {
                releaseRefCountLock(ref);
            }
        }
        return internalPortal;
    }

    /* package */static J9ServerThreadPool getServerPool(long ref) {
        J9InternalMemoryPortal internalPortal = getInternalPortal(ref);
        if (internalPortal == null) {
            return null;
        }
        return internalPortal.pool;
    }

    /* package */static void waitForFinalizationAndThenIncReferenceCount(long ref) {
        acquireFinalizationLockImpl(ref);
        incReferenceCount(ref);
        releaseFinalizationLockImpl(ref);
    }

    private static void setServerPool(long ref, J9ServerThreadPool pool) {
        J9InternalMemoryPortal internalPortal = getInternalPortal(ref);
        if (internalPortal == null) {
            // Clearing a pool that was never set does nothing, so no portal is created just to
            // hold null.
            if (pool == null) {
                return;
            }
            internalPortal = createInternalPortal(ref);
        }
        internalPortal.pool = pool;
    }

    @Override
    /* package */J9ServerThreadPool getServerPool() {
        return getServerPool(memorySpaceRef);
    }

    @Override
    /* package */J9ServerThreadPool createServerPool() {
        return createServerPool(memorySpaceRef);
    }

    /* package */static J9ServerThreadPool createServerPool(long ref) {
        acquireResetLock(ref);
        try {
            J9ServerThreadPool pool = getServerPool(ref);
            // A pool is created only while this scope is the current allocation context; otherwise
            // the result is null when no pool exists.
            if (pool == null && RealtimeThread.getCurrentMemoryRef() == ref) {
                pool = new J9ServerThreadPool();
                setServerPool(ref, pool);
            }
            return pool;
        } finally {
            releaseResetLock(ref);
        }
    }

    private static native long getInitialMemoryAreaCountImpl(long memorySpaceRef);

    /* package */static long getInitialMemoryAreaCount(long memorySpaceRef) {
        return getInitialMemoryAreaCountImpl(memorySpaceRef);
    }

    private static native void incInitialMemoryAreaCountImpl(long memorySpaceRef);

    /* package */static void incrementInitialMemoryAreaCount(long memorySpaceRef) {
        try {
            acquireRefCountLock(memorySpaceRef);
            incInitialMemoryAreaCountImpl(memorySpaceRef);
        } finally {
            releaseRefCountLock(memorySpaceRef);
        }
    }

    private static native void decInitialMemoryAreaCountImpl(long memorySpaceRef);

    /* package */static void decrementInitialMemoryAreaCount(long memorySpaceRef) {
        boolean destroyScheduled = false;
        try {
            acquireRefCountLock(memorySpaceRef);
            decInitialMemoryAreaCountImpl(memorySpaceRef);
            // When the last initial-memory-area user leaves an unused scope, its placement is
            // cleared as in reset. A destruction scheduled earlier runs after the lock is
            // released.
            if ((getInitialMemoryAreaCount(memorySpaceRef) == 0)
                    && (getRefCount(memorySpaceRef) == 0)) {
                setParent0(memorySpaceRef, 0);
                setDepth(memorySpaceRef, 0);
                setMemoryAreaForMemorySpace(memorySpaceRef, null);
                destroyScheduled = destroyAfterFinalize(memorySpaceRef);
            }
        } finally {
            releaseRefCountLock(memorySpaceRef);
            if (destroyScheduled) {
                destroy(memorySpaceRef);
            }
        }
    }

    private static native void setMemoryAreaForMemorySpace(long memorySpaceRef, ScopedMemory area);

    private static native void acquireResetLock(long ref);

    private static native void releaseResetLock(long ref);

    private static native void acquireFinalizationLockImpl(long ref);

    private static native void releaseFinalizationLockImpl(long ref);

    private static native void acquireRefCountLock(long ref);

    private static native void releaseRefCountLock(long ref);

    private static native void notifyAllRefCountLock(long ref);

    private native static void waitOnRefCountLock(long ref, long timeout, int nanos)
            throws InterruptedException;

    /**
     * Timeout 0 waits without limit, which is what the unbounded join relies on.
     */
    private static void waitOnRefCountLock(long ref) throws InterruptedException {
        waitOnRefCountLock(ref, 0, 0);
    }

    /**
     * Atomically alter the reset-waits count by the given amount and return the count.
     * @param ref
     * @param alteration
     */
    private static native int alterResetWaitCount(long ref, int alteration);

    private static void incrementResetWaitCount(long ref) {
        alterResetWaitCount(ref, 1);
    }

    private static int decrementResetWaitCount(long ref) {
        return alterResetWaitCount(ref, -1);
    }

    /**
     * An alteration of 0 only reads the count.
     */
    private static int getResetWaitCount(long ref) {
        return alterResetWaitCount(ref, 0);
    }

    /**
     * Atomically alter the termination count by the given amount and return the count.
     * @param ref
     * @param alteration
     */
    private static native int alterTermCount(long ref, int alteration);

    private static void incrementTermCount(long ref) {
        alterTermCount(ref, 1);
    }

    private static void decrementTermCount(long ref) {
        alterTermCount(ref, -1);
    }

    private static int getTermCount(long ref) {
        return alterTermCount(ref, 0);
    }

    /**
     * Atomically alter the reference count by the given amount and return the count.
     * @param ref
     * @param alteration
     */
    private static native int alterRefCount(long ref, int alteration);

    private static void incrementRefCount(long ref) {
        alterRefCount(ref, 1);
    }

    private static void decrementRefCount(long ref) {
        alterRefCount(ref, -1);
    }

    /**
     * Return the current reference count
     * @param ref
     */
    private static int getRefCount(long ref) {
        return alterRefCount(ref, 0);
    }

    private static native void setPortal(long ref, Object portal);

    private static native Object getPortal(long ref);

    /**
     * Do not read or write directly.
     * @param ref
     * @return J9InternalMemoryPortal
     */
    private static native J9InternalMemoryPortal getInternalPortal(long ref);

    /**
     * Do not read or write directly.
     * @param ref
     * @param internalPortal
     */
    private static native void setInternalPortal(long ref, J9InternalMemoryPortal internalPortal);

    private static native boolean isFullyFinalized(long ref);

    private static native void setFullyFinalized(long ref, boolean fullyFinalized);

    private static native boolean destroyAfterFinalize(long ref);

    private static native void setDestroyAfterFinalize(long ref);

    /* package */native static int getDepth(long ref);

    private static native void setDepth(long ref, int depth);

    private static native void setParent0(long ref, long parentRef);

    /* package */static native long getParent(long ref);

    private static native long destroy0(long ref);

    private static native long reset0(long ref);

    private static native boolean finalizeObjects(long ref);

    private static native boolean setFastScopeCheck0(int depth, boolean fast);

    /**
     * Stores the object in the first free slot of the reference list within
     * its own scope.
     * 
     * Returns the array index it was added to or -1 if it can't be added
     * because there are no free spaces.
     * 
     * @param obj
     */
    /* package */int addObjectToReferenceList(Object obj) {
        // Returns the index of the first free slot. If none is free, the portal's run() is
        // executed with this scope as allocation context and the slots are searched again. If
        // there is still no free slot, the result is -1.
        J9InternalMemoryPortal portal = createInternalPortal(memorySpaceRef);
        synchronized (portal.transferListLock) {
            // look for a free slot
            if (portal.transferList != null) {
                for (int i = 0; i < portal.transferList.length; i++) {
                    if (portal.transferList[i] == null) {
                        portal.transferList[i] = obj;
                        return i;
                    }
                }
            }
            // otherwise, need to execute in area
            if (MemoryArea.getCurrentAreaRef() != memorySpaceRef) {
                executeInArea(portal);
            } else {
                portal.run();
            }
            for (int i = 0; i < portal.transferList.length; i++) {
                if (portal.transferList[i] == null) {
                    portal.transferList[i] = obj;
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Gets the object at the given index and then sets that array element to
     * null.
     * 
     * @param objectId
     */
    /* package */Object getObjectFromReferenceListAndRemove(int objectId) {
        // objectId must be an index returned by addObjectToReferenceList. The slot becomes free
        // for reuse.
        J9InternalMemoryPortal portal = createInternalPortal(memorySpaceRef);
        Object val;
        synchronized (portal.transferListLock) {
            val = portal.transferList[objectId];
            portal.transferList[objectId] = null;
        }
        return val;
    }
}
