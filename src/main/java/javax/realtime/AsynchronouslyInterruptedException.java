package javax.realtime;

/**
 * The exception used to asynchronously interrupt the logic of an
 * {@link Interruptible} running in a {@link javax.realtime.RealtimeThread}.
 */
public class AsynchronouslyInterruptedException extends InterruptedException
{
	/**
	 * Guards boundThread, enabled and waitingForEnable. enable, disable and fire all take this
	 * lock before rtThread.threadLock; keep that order to avoid deadlock.
	 */
	Object lock = new Object();
	/**
	 * 0 means unbound; otherwise the value from RealtimeThread.uniqueValueForRunningThread for the
	 * thread running doInterruptible.
	 */
	long boundThread;
	/**
	 * Thread nesting depth when bound. A smaller value is an outer doInterruptible; fire compares
	 * it with pendingAIENesting.
	 */
	int doInterruptibleNesting;
	private boolean enabled;
	private boolean waitingForEnable;

	/**
	 * Shared generic instance. isGenericAiePendingOnThread expects it pending at nesting 0.
	 */
	static AsynchronouslyInterruptedException AIE0= new AsynchronouslyInterruptedException();

static {
	/* Run the class initialization in a separate RealtimeThread and wait until it is done,
	 * unless it has already completed. */
	boolean classInitializationDone = J9Utils.getClassInitializationDone();
	if (!classInitializationDone) {
		Runnable classInitializer = new Runnable() {
			@Override
			public void run() {
				final Object sync = new Object();
				// Initialization runs on its own RealtimeThread, which holds sync for the whole
				// run and notifies when done.
				RealtimeThread initThread = new RealtimeThread() {
					@Override
					public void run() {
						synchronized (sync) {
							J9Utils.initializeClasses();
							sync.notify();							
						}
					}
				};
				initThread.start();
				synchronized (sync) {
					// Rechecked under sync. If initThread finished before this block took the
					// lock, its notify is already gone and an unchecked wait would block for good.
					if (!J9Utils.getClassInitializationDone()) {
						try {
							sync.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		};
		Thread currentThread = Thread.currentThread();
		// A NoHeapRealtimeThread may not use HeapMemory, so the initializer runs in its current
		// area.
		if (currentThread instanceof NoHeapRealtimeThread) {
			classInitializer.run();
		} else {
			HeapMemory.instance().executeInArea(classInitializer);				
		}
	}
}

	/**
	 * Register an AsynchronouslyInterruptedException to be thrown on the VM level thread.
	 *
	 * @param rtThread The RealtimeThread to be interrupted
	 * @param aie The AIE to be thrown
	 */
	static native void postAieOnVmThread(RealtimeThread rtThread, AsynchronouslyInterruptedException aie);
	
	/**
	 * Clear any AsynchronouslyInterruptedException on the VM level thread.
	 *
	 * @param rtThread The RealtimeThread whose AIE is cleared
	 */
	static native void clearAieFromVmThread(RealtimeThread rtThread);
	
	/**
	 * Throw a Throwable on the current native thread.
	 *
	 * @param throwable The Throwable to be thrown.
	 */
	static native void throwException(Throwable throwable);

	/**
	 * Returns the shared generic AsynchronouslyInterruptedException.
	 *
	 * @return a generic AIE
	 *
	 * @throws IllegalThreadStateException if the current thread is not a RealtimeThread
	 */
	public static AsynchronouslyInterruptedException getGeneric()
	{
		// null makes the check use the current thread.
		checkForRealTimeThread(null);
		return AIE0;
	}

	/**
	 * <p>Enables the AsynchronouslyInterruptedException. If it is pending on
	 * the current thread while disabled, it is delivered now.
	 *
	 * <p>Only has an effect when this AsynchronouslyInterruptedException
	 * is bound to the current thread.
	 *
	 * @return <i>true</i> if the state changed from disabled to enabled;
	 * <p>			<i>false</i> if it was already enabled or is not bound to the current thread.
	 */
	public boolean enable() {
		Thread thread = Thread.currentThread();
		synchronized (lock) {
			// Nothing changes unless this AIE is bound to the calling thread.
			if (enabled || !isBoundToThread(thread)) {
				return false;
			}
			enabled = true;
			final RealtimeThread rtThread = (RealtimeThread) thread;
			synchronized (rtThread.threadLock) {
				// A disabled pending state comes from fire (waitingForEnable set, nothing
				// delivered yet) or from disable (the VM-level post was withdrawn). The first is
				// delivered by interrupt, the second by posting again.
				if (isAieBoundAndPendingOnThread(this, rtThread) && rtThread.pendingAIEDisabled) {
					rtThread.pendingAIEDisabled = false;
					if (waitingForEnable) {
						waitingForEnable = false;
						// fireRelatedAIE names this AIE to interrupt only for the duration of the
						// call.
						rtThread.fireRelatedAIE = this;
						rtThread.interrupt();
						rtThread.fireRelatedAIE = null;
					} else {
						postAieOnVmThread(rtThread, this);
					}
				}
			}
			return true;
		}
	}

	/**
	 * <p>When an AsynchronouslyInterruptedException is disabled,
	 * it will remain in the pending state and will not be thrown
	 * in the associated {@link Interruptible} until the
	 * AsynchronouslyInterruptedException is enabled.
	 *
	 * <p>Only has an effect when this AsynchronouslyInterruptedException
	 * is bound to the current thread.
	 *
	 * @return <i>true</i> if the state changed from enabled to disabled;
	 * <p>		<i>false</i> if it was already disabled or is not bound to the current thread.
	 */
	public boolean disable() {
		Thread thread = Thread.currentThread();
		synchronized (lock) {
			if (!enabled || !isBoundToThread(thread)) {
				return false;
			}
			enabled = false;
			RealtimeThread rtThread = (RealtimeThread) thread;
			synchronized (rtThread.threadLock) {
				if (isAieBoundAndPendingOnThread(this, rtThread)) {
					// Withdrawn from the VM thread so it is not thrown while disabled.
					// pendingAIEDisabled lets enable post it again.
					clearAieFromVmThread(rtThread);
					rtThread.pendingAIEDisabled = true;
				}
			}
			return true;
		}
	}

	/**
	 * <p>Returns the enabled state of the AsynchronouslyInterruptedException.
	 * <p>Returns <i>false</i> when the AsynchronouslyInterruptedException
	 * is not bound to the current thread.
	 *
	 * @return <i>true</i> if the AsynchronouslyInterruptedException is enabled;
	 * <p>		<i>false</i> otherwise.
	 */
	public boolean isEnabled() {
		Thread thread = Thread.currentThread();
		// Read without lock, so the result can be stale if another thread fires or rebinds
		// concurrently.
		return enabled && isBoundToThread(thread);
	}

	/**
	 * <p>Causes the AsynchronouslyInterruptedException to be delivered
	 * to the thread it is bound to.
	 * <p>
	 * If it is enabled, the bound thread is interrupted. If it is disabled,
	 * it is left pending on the thread and delivered when it is enabled.
	 * If an AIE of a more deeply nested doInterruptible is already pending,
	 * that one is delivered instead, provided it is enabled.
	 * Nothing happens if the AIE is not bound to a thread.
	 *
	 * @return true if the bound thread was interrupted with this
	 *         AsynchronouslyInterruptedException.
	 */
	public boolean fire() {
		boolean didFire = false;

		synchronized (lock) {
			if (0 == boundThread) {
				/* not bound to a thread, nothing to do */
			} else {
				// boundThread is non-zero here, so it resolves to the running bound thread.
				RealtimeThread rtThread = RealtimeThread.runningThreadForUniqueValue(boundThread);
				synchronized (rtThread.threadLock) {
					AsynchronouslyInterruptedException pendingAIE = rtThread.pendingAIE;
					// Only an outer AIE may replace a pending one. With one pending at nesting 2,
					// firing at nesting 1 takes over; firing at 2 or 3 leaves the pending one in
					// place.
					boolean canSetAIEOnThread = (null == pendingAIE) ||
					(this.doInterruptibleNesting < rtThread.pendingAIENesting);
				
					if (canSetAIEOnThread) {
						/* normal case: we can interrupt this thread with this AIE */
						if (enabled) {
							rtThread.fireRelatedAIE = this;
							rtThread.interrupt();
							rtThread.fireRelatedAIE = null;
							didFire = true;
						} else {
							// Recorded as pending. waitingForEnable makes enable deliver it by
							// interrupt.
							rtThread.pendingAIE = this;
							rtThread.pendingAIENesting = doInterruptibleNesting;
							rtThread.pendingAIEDisabled = true;
							waitingForEnable = true;
							/* event will be seen when the thread next enables */
						}
					} else {
						/* the pending AIE belongs to a more deeply nested doInterruptible; if it is enabled, deliver it */
						if (pendingAIE.enabled) {
							// didFire stays false: the thread is interrupted with the deeper AIE,
							// not this one.
							rtThread.fireRelatedAIE = pendingAIE;
							rtThread.interrupt();
							rtThread.fireRelatedAIE = null;
						}
					}
				}
			}
		}
		return didFire;
	}

	/**
	 * Binds this AsynchronouslyInterruptedException to the current thread
	 * and executes the logic of the given Interruptible using its
	 * {@link Interruptible#run} method. If this exception interrupts the
	 * logic, {@link Interruptible#interruptAction} is called.
	 * Any other throwable is rethrown after the binding has been released.
	 *
	 * @param logic - the {@link javax.realtime.Interruptible} whose logic should be run.
	 *
	 * @return true when the logic was executed; false when
	 *         the AsynchronouslyInterruptedException is already bound to a thread.
	 *
	 * @throws IllegalThreadStateException if the current thread is not a RealtimeThread
	 * @throws IllegalArgumentException if logic is null
	 */
	public boolean doInterruptible(Interruptible logic) {
		Thread thread = Thread.currentThread();

		// false when this AIE is already bound, even to the calling thread; logic is not run.
		if (!doInterruptibleInitialization(this, logic, thread)) {
			return false;
		}

		// Any throwable is captured, not propagated, so termination always unbinds before it is
		// rethrown.
		Throwable throwable = doInterruptibleRunLogic(this, logic);

		doInterruptibleTermination(this, thread, throwable);

		return true;
	}

	/**
	 * Clears this AsynchronouslyInterruptedException if it is pending
	 * on the current thread.
	 *
	 * @return true if the AsynchronouslyInterruptedException was cleared.
	 *
	 * @throws IllegalThreadStateException if the current thread is not a RealtimeThread
	 */
	public boolean clear()
	{
		Thread thread = Thread.currentThread();
		checkForRealTimeThread(thread);
		RealtimeThread rtThread = (RealtimeThread) thread;
		return clearAieFromRealtimeThread(this, rtThread);
	}

	/**
	 * Tests whether this AsynchronouslyInterruptedException is pending on
	 * the current thread and, if so, clears it.
	 * If <i>propagate</i> is true and another exception is pending,
	 * that exception is thrown.
	 *
	 * @param propagate When true, a pending AIE other than this one is thrown
	 * @return <i>true</i> when this AsynchronouslyInterruptedException was pending;
	 *         <i>false</i> otherwise.
	 *
	 * @throws IllegalThreadStateException if the current thread is not a RealtimeThread
	 */
	public boolean happened(boolean propagate) {
		Thread thread = Thread.currentThread();
		checkForRealTimeThread(thread);
		RealtimeThread rtThread = (RealtimeThread) thread;

		synchronized (rtThread.threadLock) {
			AsynchronouslyInterruptedException pendingAIE = rtThread.pendingAIE;
			// Identity comparison. Only this exact instance counts as having happened.
			boolean isCurrentException = pendingAIE == this;
	
			/* happened(false) and happened(true) behave the same, except that happened(true) throws another pending AIE */
			if (propagate) {
				if (isCurrentException) {
					clearAieFromRealtimeThread(this, rtThread);
				} else if (pendingAIE != null) {
					throwException(pendingAIE);
				}
			} else {
				if (isCurrentException) {
					clearAieFromRealtimeThread(this, rtThread);
				}
			}
	
			return isCurrentException;
		}
	}
	
	/*****
	 * private methods
	 *****/
	
	private static void checkForRealTimeThread(Thread t)
	{
		if (t == null) {
			t = Thread.currentThread();
		}
		if (!(t instanceof RealtimeThread)) {
			throw new IllegalThreadStateException("Thread is not a RealtimeThread");
		}
	}

	/**
	 * Throws the AsynchronouslyInterruptedException pending on the
	 * current thread, if there is one.
	 *
	 * @throws IllegalThreadStateException if the current thread is not a RealtimeThread
	 **/
	public static void propagate() {
		Thread thread = Thread.currentThread();
		checkForRealTimeThread(thread);
		RealtimeThread rtThread = (RealtimeThread) thread;
		AsynchronouslyInterruptedException pendingAIE = rtThread.pendingAIE;
		if (null != pendingAIE) {
			throwException(pendingAIE);
		}
	}
	
	/**
	 * Binds the AIE to rtThread and increments the thread's nesting depth.
	 * Fails if the AIE is already bound to a thread.
	 */
	static boolean bindAieToThread(AsynchronouslyInterruptedException aie, RealtimeThread rtThread) {
		synchronized(aie.lock) {
			// A second bind fails, so one AIE cannot be used in nested doInterruptible calls.
			if (aie.boundThread != 0) {
				return false;
			}
			aie.boundThread = RealtimeThread.uniqueValueForRunningThread(rtThread);
			// Depth increases per binding. The first doInterruptible gives 1, a nested one with
			// another AIE gives 2.
			rtThread.doInterruptibleNesting++;
			aie.doInterruptibleNesting = rtThread.doInterruptibleNesting;
			aie.enabled = true;
			return true;
		}
	}

	static void unbindAieFromThread(AsynchronouslyInterruptedException aie, RealtimeThread rtThread) {
		synchronized(aie.lock) {
			aie.boundThread = 0;
			// Decrementing 2 leaves the thread and this AIE at depth 1.
			rtThread.doInterruptibleNesting--;
			aie.doInterruptibleNesting = rtThread.doInterruptibleNesting;
		}
	}

	private boolean isBoundToThread(Thread thread) {
		if (thread instanceof RealtimeThread) {
			RealtimeThread rtThread = (RealtimeThread) thread;
			long rtThreadUnique = RealtimeThread.uniqueValueForRunningThread(rtThread);
			if (boundThread == rtThreadUnique) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param aie An AIE that is bound to a thread
	 * @param rtThread A thread with an AIE context bound to it
	 * @return true iff the argument AIE is pending on the argument thread at its own nesting level
	 */
	static boolean isAieBoundAndPendingOnThread(AsynchronouslyInterruptedException aie, RealtimeThread rtThread) {
		// Both must match: the same AIE pending at a different nesting level is not counted.
		return (rtThread.pendingAIE == aie) && (rtThread.pendingAIENesting == aie.doInterruptibleNesting);
	}

	static boolean isGenericAiePendingOnThread(RealtimeThread rtThread) {
		return (rtThread.pendingAIE == AIE0) && (rtThread.pendingAIENesting == 0);
	}

	static boolean haveEnabledAiePendingOnThread(RealtimeThread rtThread) {
		return (rtThread.pendingAIE != null) && (!rtThread.pendingAIEDisabled);
	}
	
	/**
	 * @param aie An AIE or AIE0 that may or may not be pending on rtThread
	 * @param rtThread A thread, possibly with an AIE pended on it
	 * @return TRUE if the AIE was pending on the thread and was cleared, FALSE otherwise
	 */
	private static boolean clearAieFromRealtimeThread(AsynchronouslyInterruptedException aie, RealtimeThread rtThread) {
		boolean clearedAIE = false;
		synchronized(rtThread.threadLock) {
			if (aie == rtThread.pendingAIE) {
				clearedAIE = true;
				rtThread.pendingAIE = null;
				// All pending state is reset together, so a later fire sees no pending AIE.
				rtThread.pendingAIENesting = 0;
				rtThread.pendingAIEDisabled = false;
				
				clearAieFromVmThread(rtThread);				
			}
		}
		return clearedAIE;
	}

	/**
	 * Checks the arguments of doInterruptible and binds the AIE to the thread.
	 * @param aie
	 * @param logic
	 * @param thread
	 * @return true if the AIE was bound to the thread
	 */
	static boolean doInterruptibleInitialization(AsynchronouslyInterruptedException aie, Interruptible logic, Thread thread) {
		// Checked before the cast below.
		checkForRealTimeThread(thread);

		if (logic == null) {
			throw new IllegalArgumentException("logic is null");
		}

		RealtimeThread rtThread = (RealtimeThread) thread;
		return bindAieToThread(aie, rtThread);
	}

	/**
	 * Invokes the interruptible logic.
	 * @param aie
	 * @param logic
	 * @return Null or the throwable to be rethrown: a non-AIE throwable from the logic, or any throwable from interruptAction.
	 */
	static Throwable doInterruptibleRunLogic(AsynchronouslyInterruptedException aie, Interruptible logic) {
		Throwable throwable = null;
		try {
			logic.run(aie);
		} catch (Throwable t) {
			// Any AIE, not only the bound one, ends run and calls interruptAction.
			if (t instanceof AsynchronouslyInterruptedException) {
				/* this is the expected exit pathway for doInterruptible */
				try {
					logic.interruptAction((AsynchronouslyInterruptedException) t);
				} catch (Throwable t2) {
					// A throwable from interruptAction is the one rethrown.
					throwable = t2;
				}
			} else {
				/* pass the throwable on up */
				throwable = t;
			}
		}
		return throwable;
	}

	/**
	 * Occurs at the completion of calling doInterruptible
	 * @param aie
	 * @param thread
	 * @param throwable
	 */
	static void doInterruptibleTermination(AsynchronouslyInterruptedException aie, Thread thread, Throwable throwable) {
		RealtimeThread rtThread = (RealtimeThread) thread;
		// Unbound first so a concurrent fire finds boundThread 0, then any pending state for this
		// AIE is cleared.
		unbindAieFromThread(aie, rtThread);

		clearAieFromRealtimeThread(aie, rtThread);
		
		/* rethrow what the logic or its interruptAction threw */
		if (throwable != null) {
			throwException(throwable);
		}
	}
}
