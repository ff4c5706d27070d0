package javax.realtime;

/**
 * A realtime thread that runs handlers' releases. Pool servers park in the pool of their memory
 * area between handlers; a bound handler's server parks between that handler's releases. The
 * thread owns this object's monitor from its start until it first parks, and parks by waiting on
 * it, so wakeUp cannot be lost.
 */
final class J9ServerThread implements Runnable {
	RealtimeThread thread;
	boolean isNonHeapServer;
	/**
	 * The area whose pool the server returns to; cleared when the pool is emptied.
	 */
	MemoryArea poolMemoryArea;
	long poolMemoryRef;
	boolean poolFromScope;
	boolean returnToNHRTPool;
	/**
	 * The handler a server started with waitAtStart false serves at once.
	 */
	AsyncEventHandler dispatchHandlerRef;

	/**
	 * The scheduling parameters the thread goes back to between handlers.
	 */
	private final SchedulingParameters idleParameters;
	private final Object startLock = new Object();
	private boolean running;
	private boolean waitAtStart;
	private boolean poolThread;
	private J9ServerThreadPoolCounter counter;
	private boolean woken;
	private boolean terminate;
	/**
	 * True while the server holds the areas it entered to serve after a park.
	 */
	private boolean entered;

	/**
	 * A server for handler, created in the handler's creation context.
	 */
	J9ServerThread(AsyncEventHandler handler) {
		this(handler.nonHeapHandler, handler.getSchedulingParameters());
	}

	private J9ServerThread(boolean nonHeap, SchedulingParameters scheduling) {
		isNonHeapServer = nonHeap;
		if (nonHeap) {
			thread = new NoHeapRealtimeThread(scheduling, null, null, this);
		} else {
			thread = new RealtimeThread(scheduling, null, null, null, null, this);
		}
		thread.isAsyncEventHandlerThread = true;
		thread.setDaemon(true);
		idleParameters = thread.getSchedulingParameters();
	}

	/**
	 * A server for handler, allocated through the handler's allocator in the scope chain the
	 * handler was created in.
	 */
	static J9ServerThread allocate(MemoryArea handlerMemory, AsyncEventHandler handler) {
		return handler.allocator.alloc();
	}

	/**
	 * A server with no handler yet, allocated in area.
	 */
	static J9ServerThread allocate(MemoryArea area, final boolean nhrt) {
		final J9ServerThread[] server = new J9ServerThread[1];
		area.executeInArea(new Runnable() {
			public void run() {
				server[0] = new J9ServerThread(nhrt, null);
			}
		});
		return server[0];
	}

	/**
	 * Starts the thread and returns once it holds this object's monitor. With waitAtStart the
	 * server parks until woken, otherwise it serves its dispatch handler at once. A pool thread
	 * first puts itself in its pool and counts itself on counter.
	 */
	void start(boolean waitAtStart, boolean poolThread, J9ServerThreadPoolCounter counter) {
		this.waitAtStart = waitAtStart;
		this.poolThread = poolThread;
		this.counter = counter;
		synchronized (startLock) {
			thread.start();
			while (!running) {
				try {
					startLock.wait();
				} catch (InterruptedException e) {
					// keep waiting
				}
			}
		}
	}

	/**
	 * Wakes the parked server; with terminate the server ends instead of serving.
	 */
	void wakeUp(boolean terminate) {
		synchronized (this) {
			if (terminate) {
				this.terminate = true;
			}
			woken = true;
			notifyAll();
		}
	}

	public void run() {
		synchronized (this) {
			synchronized (startLock) {
				running = true;
				startLock.notifyAll();
			}
			if (poolThread) {
				if (!returnToPool()) {
					return;
				}
				if (counter != null) {
					counter.increment();
				}
			}
			if (waitAtStart && !park()) {
				return;
			}
		}
		AsyncEventHandler handler = dispatchHandlerRef;
		dispatchHandlerRef = null;
		do {
			serve(handler != null ? handler : thread.handler);
			handler = null;
		} while (parkAfterServing());
		// A server its pool refused ends without parking; one that parked has nothing left here.
		leaveScope();
	}

	/**
	 * Runs the handler's releases until none is pending. The handler is detached under its lock
	 * when the count is found to be 0, so a fire that comes later associates a server again.
	 */
	private void serve(AsyncEventHandler handler) {
		for (;;) {
			thread._J9_runHandler(handler);
			synchronized (handler.lock) {
				if (handler.getPendingFireCount() == 0) {
					handler.associatedServerThread = null;
					return;
				}
			}
		}
	}

	/**
	 * A bound server parks for its handler's next release. A pool server is returned to a neutral
	 * state and to its pool first, while its scope is still current, which a scope's pool needs to
	 * be made. Returns false when the thread is to end.
	 */
	private boolean parkAfterServing() {
		AsyncEventHandler handler = thread.handler;
		if (handler == null || !handler.isBoundHandler()) {
			thread._J9_initializeState(idleParameters);
			return returnToPool() && park();
		}
		return park();
	}

	/**
	 * A parked server holds none of the scopes it was made in, so they can be finalized (which
	 * ends it) and reset while it waits; woken to serve, it enters them again.
	 */
	private boolean park() {
		leaveScope();
		synchronized (this) {
			while (!woken) {
				try {
					wait();
				} catch (InterruptedException e) {
					// keep waiting
				}
			}
			woken = false;
			if (terminate) {
				return false;
			}
		}
		if (thread.fromScope) {
			ScopedMemory.enterAllAreas(thread.fromRef);
			entered = true;
		}
		return true;
	}

	/**
	 * The first time, the server pops the areas its start counted, as threadCleanup does for other
	 * threads, so the reset of the scope it was made in waits for the thread's end; later it exits
	 * the areas it entered to serve. Called with nothing held, it does nothing: the popped stack
	 * keeps only its base.
	 */
	private void leaveScope() {
		if (entered) {
			entered = false;
			ScopedMemory.exitAllAreas(thread.fromRef);
		} else {
			thread.popStackAreas();
		}
	}

	private boolean returnToPool() {
		J9ServerThreadPool pool;
		if (poolFromScope) {
			pool = ScopedMemory.createServerPool(poolMemoryRef);
		} else {
			pool = (poolMemoryArea == null) ? null : poolMemoryArea.createServerPool();
		}
		return pool != null && pool.returnToPool(this, returnToNHRTPool);
	}
}
