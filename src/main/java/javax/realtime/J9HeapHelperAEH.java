package javax.realtime;

/* Internal AsyncHandler for the J9 heap helper. */
class J9HeapHelperAEH extends AsyncEventHandler
{
	private long throwableScopeMemorySpace;
	private int throwableObjectReference;
	private Throwable throwable;
	private J9ScopeStack originalScopeStack;
	private J9ScopeStack targetScopeStack;
	private J9NHRTHeapHelper.Interaction interaction;
	private boolean completed;

	J9HeapHelperAEH() {
		super(new PriorityParameters(), null, null, null, null, false);
		this.throwableScopeMemorySpace = 0;
		this.throwableObjectReference = 0;
		this.throwable = null;
		this.originalScopeStack = null;
		this.targetScopeStack = null;
		this.originalScopeStack = this.scopeStack;
		// originalScopeStack is the handler's own stack. targetScopeStack is a separate copy that
		// each execute overwrites.
		this.targetScopeStack = new J9ScopeStack(this.scopeStack);
	}

	void incFireable()
	{
	}

	/**
	 * Fireability counting is switched off for this handler. decFireable always reports false.
	 */
	boolean decFireable()
	{
		return false;
	}

	void setTargetScopeStack(J9ScopeStack targetScopeStack)
	{
		this.targetScopeStack.set(targetScopeStack);
	}

	/** Wakes the thread waiting in runAndWaitForCompletion(). */
	void notifyWaiters() {
		synchronized (this) {
			completed = true;
			notify();
		}
	}

	/** Fires this handler and waits until notifyWaiters() signals completion. */
	private void runAndWaitForCompletion() {
		// The fire count is raised while holding this lock, and notifyWaiters needs the same lock,
		// so its notify cannot land before wait() releases it. Only notifyWaiters ends the wait.
		synchronized (this) {
			completed = false;
			getAndIncrementPendingFireCount();
			while (!completed) {
				try {
					wait();
				} catch (InterruptedException e) {
					/* Ignore interrupts and keep waiting. */
				}
			}
		}
	}

	/** Runs the interaction on the target scope stack and stores any
	 * throwable it raises for getThrowable().
	 */
	@Override
	public void handleAsyncEvent() {
		// Runs the interaction on the supported thread's scope stack. The finally block restores
		// the handler's own stack and clears the copy even when the interaction throws.
		RealtimeThread.currentRealtimeThread()._J9_setScopeStack(targetScopeStack);
		try {
			// Reset so a throwable from an earlier firing is never returned again.
			throwableScopeMemorySpace = 0;
			throwableObjectReference = 0;
			throwable = null;
			try {
				interaction.runInteraction();
			} catch (Throwable e) {
				MemoryArea memArea = MemoryArea.getMemoryArea(e);
				if (memArea.memorySpaceRef != this.fromRef &&
						memArea != ImmortalMemory.instance()) {
					/* Throwable lives in a scope other than the from area:
					 * keep it in that scope's reference list.
					 */
					throwable = null;
					throwableScopeMemorySpace = ((ScopedMemory)memArea).memorySpaceRef;
					throwableObjectReference = ((ScopedMemory)memArea).addObjectToReferenceList(e);
				}
				else {
					/* Throwable is in the from area or in immortal memory:
					 * hold it directly.
					 */
					throwableScopeMemorySpace = 0;
					throwableObjectReference = 0;
					throwable = e;
				}
			}
		} finally {
			RealtimeThread.currentRealtimeThread()._J9_setScopeStack(originalScopeStack);
			targetScopeStack.clear();
		}
	}

	/** Returns the stored throwable, taking it out of its scope's reference
	 * list if it was kept there. Returns null if none was thrown.
	 */
	Throwable getThrowable() {
		Throwable ret = throwable;
		if (ret == null) {
			if (throwableScopeMemorySpace != 0) {
				ScopedMemory scopeMem = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(throwableScopeMemorySpace);
				ret = (Throwable)scopeMem.getObjectFromReferenceListAndRemove(throwableObjectReference);
			}
		}
		return ret;
	}

	/**
	 * Serializes callers. The helper takes the calling thread's priority before it fires.
	 */
	synchronized void execute() {
		RealtimeThread threadBeingSupported = RealtimeThread.currentRealtimeThread();
		((PriorityParameters) this.getSchedulingParameters()).
			setPriority(((PriorityParameters) threadBeingSupported.getSchedulingParameters()).getPriority());
		setTargetScopeStack(threadBeingSupported.scopeStack);
		// Fire this handler and wait for the interaction to complete.
		runAndWaitForCompletion();
	}

	void setInteraction(J9NHRTHeapHelper.Interaction interaction) {
		this.interaction = interaction;
	}
}
