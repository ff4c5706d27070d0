package javax.realtime;

/**
 * Pending arrivals first fill a fixed circular array of one-shot timers. Once the array is full,
 * further arrivals go to a circular list of J9TimerNodes, each owning its own timer.
 */
class J9AsyncEventQueue {
  private static final int INITIAL_MIT_QUEUE_SIZE = 2;
  private J9InternalOneShotTimer[] timers;
  private J9InternalOneShotTimer[] newTimers;
  private int count, head, tail;
  /** Entry point into the extended, circular list of timers that is used once the
   *  number of pending arrivals exceeds the size of the initial timer queue.
   */
  
  J9TimerNode current = null;  
  
  /** When a queue overflow occurs, the timer node that holds the resources for the
   *  next timer.
   */
  J9TimerNode node = null;
  
  /** J9TimerNodePool: a linked list class to hold free J9TimerNodes. */
  final static class J9TimerNodePool{
     J9TimerNode start;

     public J9TimerNodePool() {}
  }
  
  /** Node class to contain relevant information about a J9InternalOneShotTimer.
   *  While in use, J9TimerNode forms a circular list: the nextTimer field of the last node gives
   *  the first node of the list and the prevTimer field of the first node gives the last node.
   *  While in a pool, nextTimer links to the next free node.
   */
  static final class J9TimerNode{
     J9TimerNode nextTimer = null;
     J9TimerNode prevTimer = null;
     J9InternalOneShotTimer timer;
     boolean free = true;
  }
  /* **********************************************************************
   *          Constructor and Setup
   * ****************************************************************** */
  
  /** Constructor: The queue size is based on the AperiodicParameters if in place. Otherwise 
   *               the default value is used which is 2.
   */
  public J9AsyncEventQueue(AsyncEventHandler parentHandler) {
    // The default size is used whenever the handler's release parameters are not
    // AperiodicParameters.
    int initialSize = INITIAL_MIT_QUEUE_SIZE;
    if (parentHandler.getReleaseParameters() instanceof AperiodicParameters) {
      initialSize = ((AperiodicParameters) parentHandler.getReleaseParameters())
              .getInitialArrivalTimeQueueLength();
    }
    // A configured length of 0 is mapped to the same default of 2.
    if (initialSize == 0) {
      /* 0 means to use the implementation default value */
      initialSize = INITIAL_MIT_QUEUE_SIZE; 
    }
    // All array timers are allocated here, so arrivals that fit in the array never allocate.
    timers = new J9InternalOneShotTimer[initialSize];
    for (int i = 0; i < initialSize; i++) {
      timers[i] = J9InternalOneShotTimer.allocate(this);
    }

    count = 0;
    head = 0;
    // tail starts at -1 so the first nextPosition(tail) yields slot 0.
    tail = -1;
    lock = new Object();
  } 
  
  /** Reset: Reset the initial timer queue and stop all of its timers and the timers
   *         of the extended list that are in use.
   */
  public synchronized void reset(){
   count = 0;
   head = 0;
   tail = -1;

   for(int i = 0; i < timers.length; i++){
     timers[i].stop();
   }
   J9TimerNode tempNode = null;
   // The walk follows prevTimer from current and ends at null or at the node whose prevTimer is
   // current; only nodes in use are stopped.
   for (tempNode = current; 
       !(tempNode == null || tempNode.prevTimer == current);
       tempNode = tempNode.prevTimer) {
     if(!tempNode.free){
      synchronized(lock) {
         tempNode.timer.stop();
      }
     }
   }
 }
  
  /* **********************************************************************
   *      Fire arrival and release arrivals
   * ****************************************************************** */
  Object lock;

  /** AddEventArrival:  Schedule a timer that fires the given handler at the given deadline,
   *                    using the extended list once the initial queue is full.
   */
  public synchronized void addEventArrival(long deadline, AsyncEventHandler handler) {   
    if(count >= timers.length)  {            
      count++;
      node = null;
            
      /**
        * This case indicates that the extended Queue will be used. In general,
        * traverse the time arrival list to check if exists a timer that is not 
        * being used and is available for reschedule
       **/
      J9TimerNode tempNode = null;
      tempNode = current;
      // Looks for a node marked free to reuse before taking a new one.
      while(!(tempNode == null || tempNode.prevTimer == current)) {
   if(!tempNode.free) {
      tempNode = tempNode.prevTimer;
   } else {
      synchronized(lock) {
         node = tempNode;
      }
      break;
   }
   }
      
   /**
    * if can't find any timer available, then either allocate or recycle
    * from pool a new timer node.
    */
   if(node == null) {
   // A new node is taken from the shared pool or allocated, then linked into the circular list
   // just before current.
   node = getOrCreateTimerNode();
   synchronized(lock) {
   if(current == null) {
     // A single node links to itself in both directions.
     node.nextTimer = node;
     node.prevTimer = node;
     current = node;
   } else {
     // Splices the node between current.prevTimer and current, which makes it the last node of the
     // list.
     node.nextTimer = current;
     node.prevTimer = current.prevTimer;
     current.prevTimer.nextTimer = node;
     current.prevTimer = node;
   }}}
   // A fresh timer is allocated for every overflow arrival, with the node as its owner.
   node.timer = J9InternalOneShotTimer.allocate(node);
   node.free = false;
   // Deadline and handler are set before start so the timer never runs with stale values.
   node.timer.reschedule(deadline);
   node.timer.setHandler(handler);
   node.timer.start();
   return;

    }
    
    // timer is not fired yet, put in queue
    count++;
    // Advances tail circularly. With length 2, tail goes -1, 0, 1, 0.
    tail = nextPosition(tail);
    timers[tail].reschedule(deadline);
    timers[tail].setHandler(handler);
    timers[tail].start();
  }
  
  /** releaseEvent:  release the event, the head of the queue minus one event
   */
  public synchronized void releaseEvent(AsyncEventHandler handler) {
    if(count > timers.length)  {
      synchronized(current) {
      if(current != null) {
        current.timer.stop();
        if (handler != null) current.timer.removeHandler(handler);
        current.free = true;
        current = current.nextTimer;
        count--;
      }}
    } else {
      // The head timer is stopped even when count is 0. head and count move only when an arrival
      // is pending.
      timers[head].stop();   
    if (count > 0) {
      head = nextPosition(head);
      count--;
    }
    }
  }
  

  /* **********************************************************************
   *          Private Support methods or internal users
   * ****************************************************************** */
  
  private int previousPosition(int position) {
    // Wraps backwards. With length 2, position 0 gives 1.
    if (position > 0) {
      return position - 1;
    }
    return timers.length - 1;
  }
  
  /**
   * Wraps forwards. With length 2, position 1 gives 0.
   */
  private int nextPosition(int position) {
    if (position < timers.length - 1) {
      return position + 1;
    }
    return 0;
  }
 
  /** toString: Decoration method to print content of an associated async event queue
   */
  public String toString() {
    J9TimerNode tempNode = null;
    StringBuffer sb = new StringBuffer();
    sb.append("------------------------\n");
    
    // Only in-use nodes of the extended list are printed; the array timers are not.
    for (tempNode = current; 
    !(tempNode == null || tempNode.prevTimer == current);
    tempNode = tempNode.prevTimer) {
    if(!tempNode.free){
     sb.append(tempNode.timer);
     sb.append( '\n');
    }
    }
    sb.append("------------------------");
    return sb.toString();
}
  /* ******************************************************************
   *     Memory Management methods
   * ************************************************************* */
  
  /**
   * static pool of list nodes to hold J9InternalOneShotTimer to be requested by J9AsyncEventQueue when
   * needing to extend the list timer to handle the arrivals. These pools are shared by any 
   * J9AsyncEventQueue. One pool for those internal timers that are used in ImmortalMemory. 
   * One pool for those internal timers that are used in heap memory.
   */
  static J9TimerNodePool immortalNodePool = new J9TimerNodePool();  
  /**
   * Both pools are static and shared by every queue, so pool access is synchronized on the pool.
   */
  static J9TimerNodePool heapNodePool = new J9TimerNodePool(); 
  
  /**getOrCreateTimerNode:  used when non-initial time arrival data will be used. It first checks the free 
   * pool to re-use a node, else creates new time data. Based on the current thread
   * this method will use the appropriate static pool; Meaning NH can't use or request
   * the heap pool.
   */
  
  static J9TimerNode getOrCreateTimerNode() {
    J9TimerNodePool pool=null;
    J9TimerNode node = null;
    MemoryArea area = null;
   
    // A NoHeapRealtimeThread must not use heap objects, so its nodes come from, and are allocated
    // in, immortal memory.
    if(RealtimeThread.currentThread() instanceof NoHeapRealtimeThread) {
      pool = immortalNodePool;
      area = ImmortalMemory.instance();
    }else{
      pool = heapNodePool;
      area = HeapMemory.instance();  
    }
    
    if(pool.start != null) {
      synchronized(pool) {
          // Pops the head of the free list and detaches it.
          node = pool.start;
          pool.start = node.nextTimer;
          node.nextTimer = null;
      }
          return node;
    }
   
    try{
      // Reflective allocation in the chosen area. Failures are rethrown unchecked with the cause
      // attached.
      node = (J9TimerNode) area.newInstance(J9TimerNode.class);
      return node;
    }catch (InstantiationException e) {
      throw (RuntimeException) new RuntimeException().initCause(e);
    } catch (IllegalAccessException e) {
      throw (RuntimeException) new RuntimeException().initCause(e);
    }
 }
  
 /*
  * method used to reclaim a timer node to the pool according to its
  * memory area and insert the free node as first element in the free list.
  */
 void addTimerNodeToPool(J9TimerNode node) {
   
   J9TimerNodePool pool=null;
   
   if(node == null) { return;}
   
   // The pool is chosen by the node's own memory area, matching where getOrCreateTimerNode placed
   // it.
   if( MemoryArea.getMemoryArea(node) instanceof ImmortalMemory) {
      pool = immortalNodePool;
   }else{
      pool = heapNodePool;
   }
    
    synchronized(pool) {
       /* insert node at head of the free list */
       node.nextTimer = pool.start;
       // The free list links through nextTimer; prevTimer of the old head is also set to the new
       // node.
       if(pool.start != null){
          pool.start.prevTimer = node;
       }
       pool.start = node;
    }
    
    return;
 }
 
 /*
  * Finalizer object to add the timer nodes back to the free list
  */ 
 Object finalizer = new Object() {  
    // Runs when this queue becomes unreachable and returns only the current node to its pool.
    protected void finalize() {
       addTimerNodeToPool(current); 
    }
 };
}
