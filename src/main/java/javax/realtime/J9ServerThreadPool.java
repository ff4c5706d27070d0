/*
 * Keeps reusable J9ServerThread objects for a memory area, in one pool for requests from
 * NoHeapRealtimeThreads and one for other threads. getServerThread takes an idle server of the
 * matching kind from the pool, or allocates and starts a new one, then binds it to the handler.
 * returnToPool puts a server back. emptyPool wakes the pooled servers with their pool settings
 * cleared, after which that Pool takes no more. _J9_initializeClass pre-starts servers, using
 * J9ServerThreadPoolCounter to wait for each batch.
 */
package javax.realtime;

/**
 * This class handles the pool of J9ServerThread object.
 *
 */
final class J9ServerThreadPool {
	private Pool regularServerPool = new Pool(32);
	private Pool NHRTServerPool = new Pool(32);
	private static boolean classInitialized;
	private static class Pool {
		private final J9ServerThread[] threads;
		private final Object removeLock = new Object();
		/**
		 * Kept as bytes; numThreads is their difference, so only that difference matters, not
		 * either total.
		 */
		private byte threadsAdded;
		private byte threadsRemoved;
		private boolean hasBeenEmptied = false;

		Pool(int maxThreads) {
			threads = new J9ServerThread[maxThreads];
		}

		int numThreads() {
			return threadsAdded - threadsRemoved;
		}

		boolean addServer(J9ServerThread server) {
			if (hasBeenEmptied) {
				return false;
			}
			for (int i = 0; i < threads.length; i++) {
				if (null == threads[i]) {
					threads[i] = server;
					byte oldThreadsAdded = threadsAdded;
					oldThreadsAdded++;
					// The increment wrapped past the byte range, so both counters are rebased:
					// with 127 added and 120 removed, added becomes 127-120+1 = 8 and removed 0,
					// keeping numThreads at 8.
					if (oldThreadsAdded < threadsAdded) {
						synchronized (removeLock) {
							threadsAdded -= threadsRemoved - 1;
							threadsRemoved = 0;
						}
					} else {
						threadsAdded = oldThreadsAdded;
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * A match seen without the lock is checked again under removeLock, because another remover
		 * may have taken it meanwhile. The scan stops at an empty slot once as many servers as
		 * numThreads have been seen.
		 */
		J9ServerThread getServer(boolean nonHeap) {
			int threadsChecked = 0;
			for (int i = 0; i < threads.length; i++) {
				J9ServerThread thread = threads[i];
				if (null != thread) {
					threadsChecked++;
					if (thread.isNonHeapServer == nonHeap) {
						synchronized (removeLock) {
							thread = threads[i];
							if (null != thread && thread.isNonHeapServer == nonHeap) {
								threads[i] = null;
								threadsRemoved++;
								return thread;
							}
						}
					}
				} else if (threadsChecked >= numThreads()){
					break;
				}
			}
			return null;
		}

		synchronized boolean returnToPool(J9ServerThread server) {
			if (numThreads() >= threads.length) {
				return false;
			}
			return addServer(server);
		}

		/**
		 * hasBeenEmptied is set before draining, so later addServer calls return false and no
		 * server is pooled afterwards.
		 */
		synchronized void emptyPool() {
			if (!hasBeenEmptied) {
				hasBeenEmptied = true;
				J9ServerThread server;
				while ((server = getServer(true)) != null) {
					terminateServer(server);
				}
				while ((server = getServer(false)) != null) {
					terminateServer(server);
				}
			}
		}

		private static void terminateServer(J9ServerThread server) {
			server.poolMemoryArea = null;
			server.poolMemoryRef = 0;
			server.poolFromScope = false;
			server.wakeUp(true);
		}
	}

	private static Pool getPoolForThread(MemoryArea handlerMemory) {
		J9ServerThreadPool serverPool = handlerMemory.getServerPool();
		if (null != serverPool) {
			// The pool is chosen by the calling thread's kind; the handler's nonHeapHandler flag
			// then selects the server type within it.
			if (Thread.currentThread() instanceof NoHeapRealtimeThread) {
				return serverPool.NHRTServerPool;
			} else {
				return serverPool.regularServerPool;
			}
		}
		return null;
	}

	private static void prepareServer(J9ServerThread server, AsyncEventHandler handler,
			MemoryArea handlerMemory) {
		initializePoolParams(server, handlerMemory, Thread.currentThread() instanceof NoHeapRealtimeThread);
		server.thread.setScheduler(Scheduler.getDefaultScheduler());
		server.thread._J9_prepareToRunHandler(handler);
		handler.associatedServerThread = server;
	}

	static boolean getServerThread(AsyncEventHandler handler, boolean waitAtStart) {
		// default to using the pool
		return getServerThread(handler, waitAtStart, true);
	}
	static boolean getServerThread(AsyncEventHandler handler, boolean waitAtStart, boolean usePool) {
		MemoryArea handlerMemory = MemoryArea.getMemoryArea(handler);
		J9ServerThread server = null;

		if (usePool) {
			Pool pool = getPoolForThread(handlerMemory);
			if (null != pool) {
				server = pool.getServer(handler.nonHeapHandler);
			}
			if (null != server) {
				prepareServer(server, handler, handlerMemory);
				return true;
			}
		} 
		// For a heap handler, the restore priority is read before allocation and, if positive, put
		// back on the calling thread afterwards.
		int restorePriority = (handlerMemory == HeapMemory.instance()) ? PriorityScheduler.getRestorePriority() : -1;
		server = J9ServerThread.allocate(handlerMemory, handler);
		if (restorePriority > 0) {
			Thread.currentThread().setPriority(restorePriority);
		}
		prepareServer(server, handler, handlerMemory);
		server.dispatchHandlerRef = handler;
		server.start(waitAtStart, false, null);
		if (!usePool) {
			// Block until the started server releases its monitor.
			synchronized(server){}
		}
		return waitAtStart;
	}

	boolean returnToPool(J9ServerThread serverThread, boolean returnToNHRTPool) {
		Pool pool = returnToNHRTPool ? NHRTServerPool : regularServerPool;
		return pool.returnToPool(serverThread);
	}

	/**
	 * Returns the Pool itself, the monitor that returnToPool and emptyPool synchronize on.
	 */
	Object getAddLock(boolean returnToNHRTPool) {
		return returnToNHRTPool ? NHRTServerPool : regularServerPool;
	}

	void emptyPool() {
		regularServerPool.emptyPool();
		NHRTServerPool.emptyPool();
	}

	int numThreads() {
		return NHRTServerPool.numThreads() + regularServerPool.numThreads();
	}

	/**
	 * Runs once, and only from a thread that is not a NoHeapRealtimeThread; such a call returns
	 * false and starts nothing. It starts 6 heap servers, then 2 regular and 2 no-heap servers in
	 * immortal memory, waiting for each batch before the next. Finally it loads and initializes
	 * J9InternalMemoryPortal.
	 */
	static boolean _J9_initializeClass() {
		if (!classInitialized) {
			if (!(Thread.currentThread() instanceof NoHeapRealtimeThread)) {
				classInitialized = true;
				int i;
				J9ServerThreadPoolCounter poolCounter = J9ServerThreadPoolCounter.instance;
				MemoryArea area = HeapMemory.instance();
				poolCounter.reset(6);
				for (i = 0 ; i < 6; i++) {
					createServerThread(area, false, poolCounter);
				}
				poolCounter.waitForInitialization();
				area = ImmortalMemory.instance();
				poolCounter.reset(2);
				for (i = 0 ; i < 2; i++) {
					createServerThread(area, false, poolCounter);
				}
				poolCounter.waitForInitialization();
				poolCounter.reset(2);
				for (i = 0 ; i < 2; i++) {
					createServerThread(area, true, poolCounter);
				}
				poolCounter.waitForInitialization();
				Class clazz = J9InternalMemoryPortal.class;
				try {
					Class.forName(clazz.getName(), true, clazz.getClassLoader());
				} catch(ClassNotFoundException e) {}
			}
		}
		return classInitialized;
	}

	private static void createServerThread(MemoryArea area, boolean nhrt,
			J9ServerThreadPoolCounter poolCounter) {
		J9ServerThread serverThread = null;
		serverThread = J9ServerThread.allocate(area, nhrt);
		initializePoolParams(serverThread, area, nhrt);
		serverThread.start(true, true, poolCounter);
	}

	private static void initializePoolParams(J9ServerThread serverThread, MemoryArea area, boolean nhrt) {
		serverThread.poolMemoryArea = area;
		serverThread.poolMemoryRef = area.memorySpaceRef;
		serverThread.poolFromScope = area instanceof ScopedMemory;
		serverThread.returnToNHRTPool = nhrt;
	}
}
