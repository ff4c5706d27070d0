package javax.realtime;

/**
 * Up to three timer threads run here, each with its own queue sorted by fire time. They cover heap
 * timers, non-heap timers, and timers whose handlers are all non-heap.
 */
final class J9TimerThread {
	static AperiodicParameters rel = new AperiodicParameters();

	static J9TimerThread instance = new J9TimerThread(ImmortalMemory.instance());

	private HeapTimerThread heapTimerThread;
	// heapTimerThreadPolluted is actually in the heap, but it can't handle Timers backed by NHRT handlers.
	private HeapTimerThread heapTimerThreadPolluted;
	// noHeapTimerThread is actually in immortal memory, but it can't handle Timers from the heap.
	private NoHeapTimerThread noHeapTimerThread;
	
	static final String HEAP_TIMER_NAME = "RTTimer";
	static final String POLLUTED_HEAP_TIMER_NAME = "RTTimerPolluted";

	/**
	 * Integer.MAX_VALUE means no latency is known. Otherwise the value is taken off fire times, so
	 * timers fire that many nanoseconds early.
	 */
	static int dispatchLatency = Integer.MAX_VALUE;
	static int numHandlerDispatches = 0;
	static final boolean enableLatency = true;

	AbsoluteTime absTime = new AbsoluteTime();

	public J9TimerThread(MemoryArea mem) {
		int heapTimerThreadPriority = getTimerThreadPriority(false);
		heapTimerThread = new HeapTimerThread(new PriorityParameters(heapTimerThreadPriority, true), HEAP_TIMER_NAME);
		heapTimerThreadPolluted = new HeapTimerThread(new PriorityParameters(heapTimerThreadPriority, true), POLLUTED_HEAP_TIMER_NAME);
		// The no-heap thread exists only when this object is not built in heap memory. instance is
		// built in immortal memory.
		if (HeapMemory.instance() != mem) {
			int noHeapTimerThreadPriority = getTimerThreadPriority(true);
			noHeapTimerThread = new NoHeapTimerThread(new PriorityParameters(noHeapTimerThreadPriority, true));
			noHeapTimerThread.start();
		}
		heapTimerThread.start();
		heapTimerThreadPolluted.start();
	}

	void addTimer(Timer timer) {
		TimerThreadStatus status;
		boolean useReferenceFromHeap = false;
		// The no-heap queue is used only when every handler is non-heap. Other timers not from the
		// heap go to the polluted queue. Heap timers get a heap reference.
		if (timer._J9_canUseNoHeapTimerQueue() && timer.getNumberOfHandlers() == timer.numNonHeapHandlers) {
			status = noHeapTimerThread.status;
		} else if (!timer.isFromHeap){
			status = heapTimerThreadPolluted.status;
		} else {
			status = heapTimerThread.status;
			useReferenceFromHeap = true;
		}
		synchronized(status) {
			// If in the queue take out of the queue first
			while (null != timer.timerThreadStatus) {
				removeTimer(timer);
			}
			if (timer.numNonDaemonHandlers > 0) {
				status.incNumNonDaemonEntries();
			}

			Timer curTimer;
			Timer.TimerReference curRef = status.lastInsertedTimer;
			Timer.TimerReference prev;
			Timer.TimerReference next;
			// The search starts from lastInsertedTimer, not from the head. Equal fire times go
			// after existing ones: a new 20 added to 10,20,30 lands between 20 and 30.
			boolean searchBackwards = false;
			if (null == curRef) {
				next = status.firstTimer;
			} else {
				curTimer = curRef.getTimer();
				if (timer.fireTime >= curTimer.fireTime) {
					next = curTimer.nextInTimerQueue;
				} else {
					searchBackwards = true;
					next = curRef;
					curRef = curTimer.prevInTimerQueue;
				}
			}
			if (searchBackwards) {
				while (null != curRef) {
					curTimer = curRef.getTimer();
					if (timer.fireTime >= curTimer.fireTime) {
						break;
					}
					next = curRef;
					curRef = curTimer.prevInTimerQueue;
				}
			} else {
				while (null != next) {
					curTimer = next.getTimer();
					if (timer.fireTime < curTimer.fireTime) {
						break;
					}
					curRef = next;
					next = curTimer.nextInTimerQueue;
				}
			}
			prev = curRef;
			
			Timer.TimerReference referenceToInsert = timer.getTimerReference(useReferenceFromHeap);
			
			timer.prevInTimerQueue = prev;
			timer.nextInTimerQueue = next;
			if (null != next) {
				curTimer = next.getTimer();
				curTimer.prevInTimerQueue = referenceToInsert;
			}

			if (null == prev) {
				status.firstTimer = referenceToInsert;
				// Wake up the timer thread every time a new timer is added to the front of the queue.
				status.wakeupTimerThread();
			} else {
				curTimer = prev.getTimer();
				curTimer.nextInTimerQueue = referenceToInsert;
			}
	
			status.lastInsertedTimer = referenceToInsert;
			timer.timerThreadStatus = status;
		}
	}

	/** 
	 * This method removes a timer from the queue of timers.  It should be synchronized on the timer.
	 */
	boolean removeTimer(Timer timer) {

		// Read without the lock and rechecked under it, since another thread may move or remove
		// the timer in between.
		TimerThreadStatus status = timer.timerThreadStatus;
		if (null == status) {
			return false;
		}
		synchronized(status) {
			if (timer.timerThreadStatus != status) {
				return false;
			}

			Timer.TimerReference prev = timer.prevInTimerQueue;
			Timer.TimerReference next = timer.nextInTimerQueue;

			if (next != null) {
				Timer curTimer = next.getTimer();
				curTimer.prevInTimerQueue = prev;
			}

			Timer curTimer;
			Timer.TimerReference referenceToBeRemoved;
			if (prev == null) {
				referenceToBeRemoved = status.firstTimer;
				status.firstTimer = next;
			} else {
				curTimer = prev.getTimer();
				referenceToBeRemoved = curTimer.nextInTimerQueue;
				curTimer.nextInTimerQueue = next;
			}
			// Keeps the insertion hint on a node that is still queued, or null once the queue is
			// empty.
			if (referenceToBeRemoved == status.lastInsertedTimer) {
				status.lastInsertedTimer = (prev != null) ? prev : next;
			}
			
			if (timer.numNonDaemonHandlers > 0) {
				status.decNumNonDaemonEntries();
			}

			timer.timerThreadStatus = null;
			timer.prevInTimerQueue = null;
			timer.nextInTimerQueue = null;
			// The reference the neighbours held is released only after every link to it is gone.
			if (null != referenceToBeRemoved) {
				referenceToBeRemoved.removeReference();
			}
			return true;
		}
	}
	
	void setHasNonDaemonHandlers(Timer timer, boolean hasThem) {
		TimerThreadStatus status = timer.timerThreadStatus;
		if (null != status) {
			synchronized(status) {
				if (hasThem) {
					status.incNumNonDaemonEntries();
				} else {
					status.decNumNonDaemonEntries();
				}
			}
		}
	}

	void stopTimerThread() {
		heapTimerThread.stopTimerThread();
		heapTimerThreadPolluted.stopTimerThread();
		noHeapTimerThread.stopTimerThread();
	}

	void runTimerThreadWithoutNanoSleep(RealtimeThread thread, TimerThreadStatus status) {
		while (!status.stopThread) {
			Timer timer;
			synchronized(status) {
				checkDaemonStatus(thread, status);
				Timer.TimerReference timerRef = status.firstTimer;
				if (null == timerRef) {
					status.waitForever();
					continue;
				} else {
					timer = timerRef.getTimer();
				}
				long nanos;
				if (timer.clock == J9RealtimeClock.instance()) {
					nanos = timer.fireTime - J9RealtimeClock.getCurrentTimeNanos();
				} else {
					AbsoluteTime time = timer.clock.getTime(absTime);
					long currentNanos = time._J9_convertToNanos();
					nanos = timer.fireTime - currentNanos;
				}
				if (timer._J9_useDispatchLatency() && dispatchLatency != Integer.MAX_VALUE) {
					nanos -= dispatchLatency;
				}
				
				// Any wait restarts the loop, since the head may have changed meanwhile.
				if (nanos > 0) {
					status.waitInterruptable(nanos);
					continue;
				}
			}
			// The status lock is released first. removeTimer takes status inside timer.lock, so
			// the two locks are never nested the other way here.
			synchronized (timer.lock) {
				timer.firing++;
				// Timers moved to another queue are skipped. removeTimer succeeds only while the
				// timer is still queued, so each entry fires at most once.
				if (null != timer.timerThreadStatus && status != timer.timerThreadStatus) {
					timer.firing--;
					continue;
				}
				if (removeTimer(timer)) {
					timer._J9_fireTimer();
				}
				timer.firing--;
				if (timer.destroyed) {
					// Threads waiting on a destroyed timer are woken once firing drops.
					timer.lock.notifyAll();
				}
				timer = null;
			}
		}
	}

	void runTimerThreadWithNanoSleep(RealtimeThread thread, TimerThreadStatus status) {
		// Steps are 200,000 ns. A timer more than 2 ms out gets a monitor wait until 2 ms before
		// its fire time, then 0.2 ms sleeps and a final sleepUntil. Example: with 5 ms left, wait
		// 3 ms, then about ten short sleeps.
		int sleepIncrement = 200000;
		long waitLeadTime = sleepIncrement * 10;
		long nanosLeft = 0;
		long fireTimeNanos = 0;
		// The head of the queue that nanosLeft was worked out for, and its fire time then.
		Timer.TimerReference head = null;
		long headFireTime = 0;
		while(!status.stopThread) {
			if (nanosLeft > waitLeadTime) {
				// The timer fires a ways in the future, so wait for it to get
				// close to firing. A timer queued at the head since nanosLeft was worked out
				// found no one waiting to wake, so the wait does not start then.
				synchronized(status) {
					if (status.firstTimer == head && head.getTimer().fireTime == headFireTime) {
						status.waitInterruptable(nanosLeft - waitLeadTime);
					}
				}
				if (status.stopThread) {
					return;
				}
			} else if (nanosLeft > 0) {
				// The timer fires a little in the future, so sleep a little
				// bit longer, and check again.
				if (nanosLeft > sleepIncrement) {
					HighResolutionTime.sleepForWithEarlyReturn(sleepIncrement);
				} else {
					// If we're close, sleep until the fire time.  We don't want to
					// go over the fire time.
					HighResolutionTime.sleepUntil(fireTimeNanos, true);
				}
			}

			while(true) {
				Timer timer;
				synchronized(status) {
					// Checked before an empty queue is waited on, as in runTimerThreadWithoutNanoSleep,
					// so the thread is a daemon again once its last non-daemon timer has fired.
					checkDaemonStatus(thread, status);
					if (null == status.firstTimer) {
						status.waitForever();
					}

					Timer.TimerReference timerRef = status.firstTimer;
					// An empty queue here, for example after an interrupt, sets nanosLeft to 0.
					// That skips sleeping and lets the outer loop recheck stopThread.
					if (null == timerRef) {
						nanosLeft = 0;
						break;
					} else {
						timer = timerRef.getTimer();
					}
					head = timerRef;
					headFireTime = timer.fireTime;
					// fireTimeNanos already has the latency taken off and is the target of
					// sleepUntil.
					fireTimeNanos = timer.fireTime;
					if (timer._J9_useDispatchLatency() && dispatchLatency != Integer.MAX_VALUE) {
						fireTimeNanos -= dispatchLatency;
					}
					if (timer.clock == J9RealtimeClock.instance()) {
						nanosLeft = fireTimeNanos - J9RealtimeClock.getCurrentTimeNanos();
					} else {
						AbsoluteTime time = timer.clock.getTime(absTime);
						long currentNanos = time._J9_convertToNanos();
						nanosLeft = fireTimeNanos - currentNanos;
						// sleepUntil measures the realtime clock, so the target is moved onto it.
						fireTimeNanos = J9RealtimeClock.getFutureTimeNanos(nanosLeft);
					}
					if (nanosLeft > 0) {
						break;
					}
				}
				synchronized (timer.lock) {
					timer.firing++;
					if (null != timer.timerThreadStatus && status != timer.timerThreadStatus) {
						timer.firing--;
						continue;
					}
					if (removeTimer(timer)) {
						timer._J9_fireTimer();
					}
					timer.firing--;
					if (timer.destroyed) {
						timer.lock.notifyAll();
					}
					timer = null;
				}
			}
		}
	}

	void runTimerThread(RealtimeThread thread, TimerThreadStatus status) {
		if (HighResolutionTime.nanoSleepSupported) {
			runTimerThreadWithNanoSleep(thread, status);
		} else {
			runTimerThreadWithoutNanoSleep(thread, status);
		}
	}

	private void checkDaemonStatus(RealtimeThread thread, TimerThreadStatus status) {
		status.checkDaemonStatus(thread);
	}

	private static native int getTimerThreadPriority(boolean nonHeap);

	final class TimerThreadStatus {
		Timer.TimerReference firstTimer;
		Timer.TimerReference lastInsertedTimer;
		int numNonDaemonEntries;
		private boolean waiting;
		boolean stopThread;
		/**
		 * Starts true to match setDaemon(true) in the thread constructors.
		 */
		private boolean markedAsDaemon = true;
		private boolean daemonStatusIsWrong;
		final boolean isNoHeapTimer;
		private RealtimeThread thread;

		TimerThreadStatus(RealtimeThread rtthread, boolean isNoHeapTimer) {
			stopThread = false;
			waiting = false;
			this.isNoHeapTimer = isNoHeapTimer;
			this.thread = rtthread;
		}

		/**
		 * Called with the status lock held. The timer thread is marked non-daemon at once, so the
		 * JVM cannot exit before it has woken up to a newly queued non-daemon timer.
		 */
		void incNumNonDaemonEntries() {
			numNonDaemonEntries++;
			daemonStatusIsWrong = markedAsDaemon;
			checkDaemonStatus(thread);
		}

		/**
		 * The thread may become a daemon again only once no non-daemon timer remains.
		 */
		void decNumNonDaemonEntries() {
			numNonDaemonEntries--;
			if (numNonDaemonEntries <= 0) {
				daemonStatusIsWrong = !markedAsDaemon;
			}
		}

		/**
		 * An interrupt is how stopTimerThread ends the wait, so it becomes stopThread.
		 */
		boolean waitForever() {
			waiting = true;
			try {
				HighResolutionTime.waitForever(this);
			} catch (InterruptedException e) {
				stopThread = true;
			}
			waiting = false;
			return stopThread;
		}

		boolean waitInterruptable(long nanos) {
			waiting = true;
			try {
				HighResolutionTime.waitInterruptible(this, nanos);
			} catch (InterruptedException e) {
				stopThread = true;
			}
			waiting = false;
			return stopThread;
		}

		/**
		 * Callers hold the status monitor that notifyAll needs.
		 */
		void wakeupTimerThread() {
			if (waiting) {
				notifyAll();
			}
		}
		
		void checkDaemonStatus(RealtimeThread thread) {
			if (daemonStatusIsWrong) {
				markedAsDaemon = !markedAsDaemon;
				thread.setDaemonRealtime(markedAsDaemon);
				daemonStatusIsWrong = false;
			}
		}
	}

	private final class HeapTimerThread extends RealtimeThread {
		TimerThreadStatus status;

		HeapTimerThread(SchedulingParameters schedParams, String name) {
			super(schedParams, rel);
			setDaemon(true);
			status = new TimerThreadStatus(this, false);
			setName(name);
		}

		public void run() {
			runTimerThread(this, status);
		}

		void stopTimerThread() {
			status.stopThread = true;
			interrupt();
		}
	}
	
	private final class NoHeapTimerThread extends NoHeapRealtimeThread {
		TimerThreadStatus status;

		NoHeapTimerThread(SchedulingParameters schedParams) {
			super(schedParams, rel, ImmortalMemory.instance());
			setDaemon(true);
			status = new TimerThreadStatus(this, true);
			setName("NHRTTimer");
		}

		public void run() {
			runTimerThread(this, status);
		}

		void stopTimerThread() {
			status.stopThread = true;
			interrupt();
		}
	}
}
