/*
 * Keeps the async event handlers attached to an event in a singly linked list ordered from highest
 * to lowest priority, and reuses removed nodes through a private pool. Handlers in another memory
 * area are held through wrapped references. When a no-heap realtime thread works on a list outside
 * heap memory that holds heap handlers, the work is handed to the thread's heapHelper if it has
 * one. While contributingToFireability is set, attaching and detaching adjust each handler's
 * fireable count. Cleanup runs from a scope shutdown hook or from a finalizer, depending on where
 * the list was created.
 */
package javax.realtime;

class J9HandlerList {
	/**
	 * J9HandlerList is a priority-based list of priority-scheduled handlers
     * used by various related classes in the javax.realtime package.
	 */
    final static int handlerListDefaultSize = 8;

	//protecting lists of different priorities for safety
	private Object listLock = new Object();

    /**
     * Head of the active list, in descending priority order.
     */
    private J9HandlerNode   handlers;
    /**
     * Nodes detached by cleanImpl_1 that wait for cleanImpl_2 to drop their references and pool
     * them.
     */
    private J9HandlerNode   finList;
    /**
     * Free nodes that createJ9HandlerNode hands out before it allocates new ones.
     */
    private J9HandlerNode   handlerPool;
    private int   numHandlers;
    /**
     * Counts handlers attached from heap memory or marked polluted. When this is nonzero on a list
     * outside heap memory, a no-heap thread delegates to its heapHelper.
     */
    private int   numHeapHandlers=0;

	/**
	 * memorySpaceRef of the memory area that holds this list, set by allocate.
	 */
	private long fromRef;
	/**
	 * True when the list lives outside heap memory; it gates the heapHelper delegation in
	 * setHandler and fireHandlers.
	 */
	private boolean possiblePollutionCase = false;

	/**
	 * When true, attaching calls incFireable on the handler and detaching calls decFireable.
	 */
	boolean contributingToFireability = false;

    // It is necessary to have an object that finalize()s so that if the
    // creating scope is still alive when this object is finalized the J9HandlerList
	// will be cleaned.
	private Object objectWithFinalizer = null;

	/**
        * Constructor
		*/
    J9HandlerList() {
		addShutdownHooks();
    }

	private void addShutdownHooks() {
		MemoryArea memoryArea = MemoryArea.getCurrentMemoryArea();
		// A list in scoped memory is cleaned when its scope shuts down. Elsewhere, an object that
		// finalizes is kept in a field, so collecting the list also runs finalShutdown.
		if (memoryArea instanceof ScopedMemory) {
			J9ScopeShutdownWrapper shutdownWrapper = new J9ScopeShutdownWrapper() {
				protected boolean shutdown() {return finalShutdown();}};
			((ScopedMemory)memoryArea).addToShutdownList(shutdownWrapper);
		} else {
			objectWithFinalizer = new Object(){ // finalize to call the appropriate method in the list, if necessary
					protected void finalize() throws Throwable {
						finalShutdown();
					}};
        }
    }  

	boolean finalShutdown(){
			return clean();
    }

    /**
     * Creates the list in the same memory area as inThisArea and notes whether that area is not
     * heap memory. Reflection failures are rethrown as an unchecked RuntimeException that keeps
     * the original cause.
     */
    static J9HandlerList allocate(Object inThisArea) {
    try {
			J9HandlerList handlerList = (J9HandlerList) MemoryArea.getMemoryArea(inThisArea).newInstance(J9HandlerList.class);
			handlerList.fromRef = MemoryArea.getMemoryArea(inThisArea).memorySpaceRef;
			handlerList.possiblePollutionCase = handlerList.fromRef != HeapMemory.instance().memorySpaceRef;
			return handlerList;
		} catch (InstantiationException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
    }

	//Returns whether or not the given handler was actually added.  False would
	//happen if null is passed as "handler" or if the given handler happens to 
	//already be attached to this list if this occurs, no exception is thrown.
    //If that is desired or even not desired, the caller should check before
    //calling on this method.
    boolean addHandler(AsyncEventHandler handler) 
    {
    	int priority = 0;
    	if (handler == null)
    		return false;
 
    	// A no-heap thread gets the priority from its heapHelper, and without one the priority
    	// stays 0. Other threads cast the scheduling parameters to PriorityParameters, which
    	// throws ClassCastException for any other parameter kind.
    	Thread currentThread = RealtimeThread.currentThread();
    	boolean iAmNHRT = (currentThread instanceof NoHeapRealtimeThread);
    	if (iAmNHRT){
    		if (((NoHeapRealtimeThread)currentThread).heapHelper != null)
    			priority = ((NoHeapRealtimeThread)currentThread).heapHelper.getPriority(handler);
    	} else {
    		priority = ((PriorityParameters)handler.getSchedulingParameters()).getPriority();
    	}
    	// One pass both rejects a duplicate, matched by fromRef and then by identity of the direct
    	// or wrapped handler, and finds the last node of strictly higher priority. For priorities
    	// 30, 20, 20, 10 and a new handler at 20, insertAfter is the 30 node, so the new node goes
    	// ahead of the existing 20s.
    	synchronized(listLock){
    		J9HandlerNode insertAfter=null;
    		J9HandlerNode next;
    		for (next=handlers; next != null; next = next.nextHandler){
    			if (next.fromRef == handler.fromRef){
    				if ((next.ref == null && next.theHandler == handler) || 
    						(next.ref != null && next.ref.getHandler() == handler))
    					return false;
    			}
    			if (priority < next.priority)
    				insertAfter = next;
    		}
    		J9HandlerNode node = createJ9HandlerNode();
    		// A wrapped reference is used when one is returned for this pair of memory areas; a
    		// null result means the handler is stored directly.
    		J9WrappedReference ref = J9WrappedReference.getWrappedReference(MemoryArea.getMemoryArea(this), handler,MemoryArea.getMemoryArea(handler));
    		if (ref == null)
    			node.theHandler = handler;
    		else
    			node.ref = ref;
    		node.fromRef = handler.fromRef;
    		node.priority = priority;

    		if (insertAfter != null){
    			node.nextHandler = insertAfter.nextHandler;
    			insertAfter.nextHandler = node;
    		} else {
    			node.nextHandler = handlers;
    			handlers = node;
    		}
    		// The handler counts as a heap handler if it lives in heap memory or is marked
    		// polluted.
    		if (MemoryArea.getMemoryArea(handler) == HeapMemory.instance() || handler.isPolluted)
    			numHeapHandlers++;
    		if (contributingToFireability)
    			handler.incFireable();
    		numHandlers++;
    		handler.hasBeenAttached = true;
    		return true;
    	}
    }

    boolean removeHandler(AsyncEventHandler handler){
    	boolean removed=false;
    	if (handler == null)
    		return false;
    	synchronized(listLock){
    		// Walks until a node matches both fromRef and handler identity, keeping prev so that
    		// node can be unlinked.
    		J9HandlerNode next=handlers, prev=null;
    		while (next != null && 
    				(next.fromRef != handler.fromRef || ((next.ref == null && next.theHandler != handler) || (next.ref != null && next.ref.getHandler() != handler)))
    		){
    			prev = next;
    			next = next.nextHandler;
    		}
    		if (next != null){
    			if (prev != null)
    				prev.nextHandler = next.nextHandler;
    			else
    				handlers = next.nextHandler;
    			if (next.fromRef == HeapMemory.instance().memorySpaceRef)
    				numHeapHandlers--;
    			// The wrapped reference is released and the node's fields are cleared before it
    			// goes to the pool, so pooled nodes keep no link to the handler.
    			if (next.ref != null){
    				next.ref.removeReference();
    				next.ref = null;
    			}
    			next.fromRef = 0;
    			next.nextHandler = null;
    			numHandlers--;
    			addHandlerToPool(next);
    			removed = true;
    		}

    		// decFireable is called only when a node was actually removed.
    		if (contributingToFireability && removed)
    			handler.decFireable();
    	}
    	return removed;
    }

    boolean handledBy(AsyncEventHandler handler){
    	if (handler == null)
    		return false;
    	synchronized(listLock){
    		J9HandlerNode next;
    		for (next=handlers; next!=null; next = next.nextHandler){
    			// Same match rule as addHandler: fromRef first, then identity of the direct or
    			// wrapped handler.
    			if (handler.fromRef == next.fromRef){
    				if ((next.ref == null && next.theHandler == handler) || 
    						(next.ref != null && next.ref.getHandler() == handler))
    					return true;
    			}
    		}
			return false;
    	}
    }

	/**
	 * Replaces all attached handlers with the given one; a null handler just empties the list. The
	 * result is always true.
	 */
	boolean setHandler(AsyncEventHandler handler){
		boolean set = false;

		synchronized(listLock){
			Thread currentThread = RealtimeThread.currentThread();
			boolean iAmNHRT = (currentThread instanceof NoHeapRealtimeThread);

			if (numHandlers>0){
				// A no-heap thread that clears a list outside heap memory holding heap handlers
				// hands the work to its heapHelper, if it has one.
				if (possiblePollutionCase && iAmNHRT && numHeapHandlers>0){
					if (((NoHeapRealtimeThread)currentThread).heapHelper != null)
						((NoHeapRealtimeThread)currentThread).heapHelper.removeAllHandlers(this);
					else
						removeAllHandlersImpl();
				} else
					removeAllHandlersImpl();
			}
			// addHandler takes listLock again, which Java's reentrant monitors allow.
			if (handler != null)
				addHandler(handler);
			set = true;
		}
		return set;
	}
 

	/**
	 * Pushes the node onto the front of the free pool.
	 */
	private void addHandlerToPool(J9HandlerNode node){
		if (node == null)
			return;
		node.nextHandler = handlerPool;
		handlerPool = node;
	}

    /**
     * Pops a pooled node if there is one; otherwise allocates a new node in the memory area that
     * holds this list.
     */
    private J9HandlerNode createJ9HandlerNode()
    {
      J9HandlerNode node = null;

  	if (handlerPool != null) {
  		node = handlerPool;
  		handlerPool = node.nextHandler;
  		node.nextHandler = null;
  		return node;
  	}

  	try {
              node = (J9HandlerNode) MemoryArea.getMemoryArea(this).newInstance(J9HandlerNode.class);

  		return node;
      } catch (InstantiationException e) {
          throw (RuntimeException) new RuntimeException().initCause(e);
      } catch (IllegalAccessException e) {
          throw (RuntimeException) new RuntimeException().initCause(e);
      }
    }

    /**
     * ref is set for a handler reached through a wrapped reference, and theHandler is set
     * otherwise. fromRef copies the handler's fromRef and is checked before handler identity.
     */
    static final class J9HandlerNode {
        J9HandlerNode nextHandler;
        AsyncEventHandler theHandler;
     	int priority;
 	    long fromRef;
 	    J9WrappedReference ref;
        } 

    /**
     * Detaches every node, calls decFireable on each handler, and returns all nodes to the pool;
     * the fireability flag is not checked here.
     */
    void removeAllHandlersImpl(){
		J9HandlerNode next=handlers, prev=null;
		while (next != null) {
			numHandlers--;
			if (next.ref == null)
				next.theHandler.decFireable();
			else {
				next.ref.getHandler().decFireable();
				next.ref.removeReference();
				next.ref = null;
			}
			next.theHandler = null; // get references out of old scope
			next.fromRef = 0;
			prev = next;
			next = next.nextHandler;
			addHandlerToPool(prev);
		}
		numHeapHandlers = 0;
		handlers = null; // get head pointer out of old scope
    }

    int getNumberOfHandlers() {
    	return numHandlers;
    }

    /**
     * The dispatch checkpoint is recorded before listLock is taken, when traceDispatchTimes is on.
     */
    void fireHandlers(Timer timer){
        if(J9Debug.traceDispatchTimes) J9Debug.checkpoint("Handler dispatch");
		synchronized(listLock){
			Thread currentThread = RealtimeThread.currentThread();
			boolean iAmNHRT = (currentThread instanceof NoHeapRealtimeThread);

			if (numHandlers>0){
				// Uses the same delegation rule as setHandler.
				if (possiblePollutionCase && iAmNHRT && numHeapHandlers>0){
					if (((NoHeapRealtimeThread)currentThread).heapHelper != null)
						((NoHeapRealtimeThread)currentThread).heapHelper.fireHandlers(this,timer);
					else
						fireHandlersImpl(timer);
				} else
					fireHandlersImpl(timer);
			}
		}
	}

    void fireHandlersImpl(Timer timer) {
    	MITViolationException mitViolationException=null;
    	ArrivalTimeQueueOverflowException arrivalTimeQueueOverflowException=null;
    	// Priorities are read again before dispatch, so handlers are released highest priority
    	// first even if a priority changed since they were attached.
    	handlers = sort(handlers,numHandlers);
    	for (J9HandlerNode next = handlers; next != null; next = next.nextHandler) {
    		AsyncEventHandler handler = next.ref == null? next.theHandler : next.ref.getHandler();
    		Scheduler scheduler = handler.getScheduler();
    		try
    		{
    			// PriorityScheduler handlers are scheduled with the timer's fireTime when a timer
    			// fired them, and without a time otherwise. Other schedulers get fireSchedulable.
    			if (scheduler instanceof PriorityScheduler) {
					if (timer == null)
						PriorityScheduler.schedule(handler);
					else
						PriorityScheduler.schedule(handler, timer.fireTime);
    			}
    			else
    			{
    				scheduler.fireSchedulable(handler);
    			}
    		} catch (MITViolationException e) {
    			// These two kinds are kept so the remaining handlers still fire, and any other
    			// exception stops dispatch at once. If both kinds occur, the MIT violation is
    			// thrown.
    			mitViolationException = e;
    		} catch (ArrivalTimeQueueOverflowException e) {
    			arrivalTimeQueueOverflowException = e;
    		}
    	}

        // the last exception of each kind is rethrown after all handlers have been fired
        if (mitViolationException != null)
    		throw mitViolationException;
    	else if (arrivalTimeQueueOverflowException != null)
    		throw arrivalTimeQueueOverflowException;
    }

    // Re-reads the priorities of the handlers and sorts the list if any of them changed.
    // This sort has no mid-sort allocations.
    private J9HandlerNode sort(J9HandlerNode theList, int numHandlers){
    	boolean sortNeeded = false;
    	J9HandlerNode next;
    	// Each node's stored priority is refreshed, and the list is sorted again only if at least
    	// one priority changed.
    	for (next=theList; next != null; next = next.nextHandler){
    		int newPriority = next.ref == null?
    			((PriorityParameters)next.theHandler.getSchedulingParameters()).getPriority()
    			: ((PriorityParameters)next.ref.getHandler().getSchedulingParameters()).getPriority();
    		if (newPriority != next.priority) {
    			sortNeeded = true;
    			next.priority = newPriority;
    		}
    	}
		if (sortNeeded)
			theList = mergeSort(theList, numHandlers);
    	return theList;
    }

    /**
     * Splits the list three ways around the priority of the node at position listLen/2: higher
     * priorities go to left, equal ones to same, lower ones to right. Left and right are then
     * sorted recursively and joined as left, same, right. For 10, 30, 20, 30 the centre is 20,
     * giving left 30, 30, same 20 and right 10, so the result is 30, 30, 20, 10; equal nodes come
     * out reversed because each is pushed onto the front.
     */
    private static J9HandlerNode mergeSort(J9HandlerNode start,int listLen) {
    	final int SPLIT_FACTOR = 2;
    	if (listLen<=1)
    		return start;
    	int middle = listLen/SPLIT_FACTOR;
    	int centerValue = 0;
    	int sameAsCenterValue=0;
    	int leftCount = 0, rightCount = 0;
    	J9HandlerNode left=null, right=null, same=null;
    	J9HandlerNode next = start;
    	J9HandlerNode tmp = null;
    	while (middle>0) {
    		next = next.nextHandler;
    		middle--;
    	}
    	// listLen must match the real list length, or the walk to the middle can run past the end.
    	centerValue = next.priority;
    	next = start;
    	while (next != null){
    			//pull the elements sorted by priority out of this list and then call mergeSort() recursively on each sublist
    		if (next.priority > centerValue){
    			tmp = next;
    			next = next.nextHandler;
    			tmp.nextHandler = left;
    			left = tmp;
    			leftCount++;
    		} else if (next.priority == centerValue){
    			tmp = next;
    			next = next.nextHandler;
    			tmp.nextHandler = same;
    			same = tmp;
    			sameAsCenterValue++;
    		} else { // (next.priority < centerValue){
    			tmp = next;
    			next = next.nextHandler;
    			tmp.nextHandler = right;
    			right = tmp;
    			rightCount++;
    		}
    	}
    		//If all elements have the same value, we don't need to do another sort since we're done.
    	if(sameAsCenterValue == listLen) return same; 
    	left = mergeSort(left,leftCount);
    	right = mergeSort(right,rightCount);
    		//Now splice left, the elements equal to the center value and right back together
    	for (next = same; next.nextHandler != null; next = next.nextHandler);
    	next.nextHandler = right;
    	// With no higher-priority nodes, same (already linked to right) is the new head.
    	if (left == null) return same;
    	for (next = left; next.nextHandler != null; next = next.nextHandler);
    		//At this point next is the last node in left.
    	next.nextHandler = same;
    	return left;
    }


    /**
     * Empties the list in two phases. Under listLock the nodes move to finList; then, outside the
     * lock, each handler's fireable count is decremented and the nodes are pooled. Returns true if
     * any decFireable call returned true.
     */
    boolean clean(){
    	boolean wentNonFireable=false;
		boolean useHeapHelper = false;

		synchronized(listLock){
			// A no-heap thread with a heapHelper hands both phases to it when the list is outside
			// heap memory and holds heap handlers.
			if (fromRef != HeapMemory.instance().memorySpaceRef && numHeapHandlers>0){
				Thread currentThread = RealtimeThread.currentThread();
				if ((currentThread instanceof NoHeapRealtimeThread) && ((NoHeapRealtimeThread)currentThread).heapHelper != null){
					((NoHeapRealtimeThread)currentThread).heapHelper.clean_1(this);
					useHeapHelper = true;
				} else
					cleanImpl_1();
			} else
				cleanImpl_1();
		}
		if (useHeapHelper){
			Thread currentThread = RealtimeThread.currentThread();
			wentNonFireable = ((NoHeapRealtimeThread)currentThread).heapHelper.clean_2(this);
		} else
			wentNonFireable = cleanImpl_2();
		return wentNonFireable;
   }

    void cleanImpl_1(){
		finList = handlers;
		handlers = null;
		numHeapHandlers = 0;
		numHandlers = 0;
    }

    boolean cleanImpl_2(){
    	boolean wentNonFireable = false;
    	J9HandlerNode next = finList, prev = null;
    	while (next != null) {
	    		// Only nodes that still refer to a handler are released and pooled; other nodes
	    		// are passed over.
	    		if(next.theHandler != null || next.ref.getHandler() != null){
	    		if (next.ref == null){
	    			if (next.theHandler.decFireable())
	    				wentNonFireable = true;
	    		} else {
	    			if (next.ref.getHandler().decFireable())
	    				wentNonFireable = true;
	    		}
	    		if (next.ref != null){
	    			next.ref.removeReference();
	    			next.ref = null;
	    		}
	    		next.theHandler = null;
	    		next.fromRef = 0;
	    		prev = next;
	    		// The next link is read before it is cleared, because pooling overwrites
	    		// nextHandler.
	    		next = prev.nextHandler;
	    		prev.nextHandler = null;
	    		addHandlerToPool(prev);
    		} else
	    		next = next.nextHandler;
    	}
    	return wentNonFireable;
    }

	/**
	 * Does nothing if the flag already has the requested value. Otherwise it adjusts every
	 * attached handler's fireable count once, delegating to heapHelper under the same rule as
	 * clean.
	 */
	void setContributionToFireability(boolean contribute){
		if (contribute == contributingToFireability)
			return;
		synchronized(listLock){
			if (fromRef != HeapMemory.instance().memorySpaceRef && numHeapHandlers>0){
				Thread currentThread = RealtimeThread.currentThread();
				if ((currentThread instanceof NoHeapRealtimeThread) && ((NoHeapRealtimeThread)currentThread).heapHelper != null){
					((NoHeapRealtimeThread)currentThread).heapHelper.setContributionToFireability(this,contribute);
				} else
					setContributionToFireabilityImpl(contribute);
			} else
				setContributionToFireabilityImpl(contribute);
		}
	}

	/**
	 * Increments or decrements each handler's fireable count, then stores the new flag so later
	 * add and remove calls keep the counts in step.
	 */
	void setContributionToFireabilityImpl(boolean contribute){
		J9HandlerNode next;
		for (next=handlers;next!=null;next=next.nextHandler)
			if (contribute)
				if (next.ref == null)
					next.theHandler.incFireable();
				else
					next.ref.getHandler().incFireable();
			else 
				if (next.ref == null)
					next.theHandler.decFireable();
				else 
					next.ref.getHandler().decFireable();
		contributingToFireability = contribute;
    }

}
