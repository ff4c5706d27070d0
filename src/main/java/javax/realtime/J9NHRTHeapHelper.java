/*
 * Routes operations on handler lists, event handlers, internal timers and realtime threads through
 * one shared J9HeapHelperAEH instead of calling their *Impl methods directly. Each wrapper method
 * loads its arguments into a reusable Interaction object, hands that object to heapHelperAEH,
 * calls execute, and then rethrows any RuntimeException or Error the helper reports. Per argument,
 * each Interaction subclass either holds a plain reference or parks the object on its ScopedMemory
 * reference list and keeps only the area ref and index. runInteraction retrieves the parked
 * objects before calling the target method. Results such as a priority or a clean outcome stay in
 * interaction fields, and the wrapper reads them after execute returns.
 */
package javax.realtime;

/**
 * When a NHRT needs access that affects the Heap, the methods collected
 * in this class are the placeholders for such access. Each call is handed
 * to a helper handler that runs the matching *Impl method.
 *
 *
 * Parameters that live in a scoped memory at least as deep as the caller's
 * (and not the caller's own area) are not kept directly; they are put on the
 * reference list of their scope and taken back from it when the interaction
 * runs. Results are read back from the interaction once it has run.
 * 
 *
 */
class J9NHRTHeapHelper {
	/**
	 * Shared by all wrapper methods. Each one replaces the interaction held here with
	 * setInteraction, runs it with execute and then reads the throwable back, so those three steps
	 * belong together for a single call.
	 */
	J9HeapHelperAEH heapHelperAEH = new J9HeapHelperAEH();

	//one reusable interaction per method
	private FireHandlersJ9HandlerListInteractionClass fireHandlersJ9HandlerListInteraction;
	/**
	 * Created by its field initializer rather than in the constructor. Both run while the helper
	 * is being constructed, so this instance takes its fromRef from the same current memory area
	 * as the interactions built in the constructor.
	 */
	private RemoveAllHandlersJ9HandlerListInteractionClass removeAllHandlersJ9HandlerListInteraction = new RemoveAllHandlersJ9HandlerListInteractionClass();
	private SetContributionToFireabilityJ9HandlerListInteractionClass setContributionToFireabilityJ9HandlerListInteraction;
	private CleanJ9HandlerListInteractionClass cleanJ9HandlerListInteraction;
	private SetAssociatedDeadlineMissHandlerAsyncEventHandlerInteractionClass setAssociatedDeadlineMissHandlerAsyncEventHandlerInteraction;
	private IncFireableCommonAsyncEventHandlerInteractionClass incFireableCommonAsyncEventHandlerInteraction;
	private DoWentNonFireableWorkAsyncEventHandlerInteractionClass doWentNonFireableWorkAsyncEventHandlerInteraction;
	private SetAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteractionClass setAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteraction;
	private SetAssociatedDeadlineMissHandlerRealtimeThreadInteractionClass setAssociatedDeadlineMissHandlerRealtimeThreadInteraction;
	private ClearAssociatedDeadlineMissHandlerRealtimeThreadInteractionClass clearAssociatedDeadlineMissHandlerRealtimeThreadInteraction;
	private GetPriorityInteractionClass getPriorityInteraction;

	/*
	 * Core interaction class 
	 */
	abstract class Interaction {
		/**
		 * Memory space ref of the area that was current when this interaction was constructed.
		 * Every setParms compares each argument's area against it to decide whether a plain
		 * reference may be kept.
		 */
		long fromRef;

		/**
		 * Runs only when the helper creates its interactions, so fromRef reflects the memory area
		 * current at helper construction, not at each later wrapper call.
		 */
		Interaction() {
			MemoryArea from = RealtimeThread.getCurrentMemoryArea();
			fromRef = from.memorySpaceRef;
		}
		/**
		 * Invoked after the interaction has been handed to heapHelperAEH. Implementations first
		 * fetch any parked arguments from their scope's reference list and then call the target
		 * method.
		 */
		abstract void runInteraction();
	}

	
	/**
	 * Carries a handler list and an optional timer to fireHandlersImpl. Each is stored either as a
	 * plain reference or as a memory space ref plus reference-list index pair.
	 */
	private class FireHandlersJ9HandlerListInteractionClass extends Interaction {
		private J9HandlerList list=null;
		private Timer timer;
		private long listMemorySpaceRef = 0;
		private long timerMemorySpaceRef = 0;
		private int listRef = 0;
		private int timerRef = 0;
		/**
		 * Zeroes the ref/index pair whenever the plain field is used, and nulls the plain field
		 * whenever the object is parked, so runInteraction can tell which form is current. It must
		 * precede every run, because retrieval removes the parked object from its list.
		 */
		public void setParms(J9HandlerList list, Timer timer) {
			MemoryArea area = MemoryArea.getMemoryArea(list);
			// An object in the caller's own area or in immortal memory can be referenced directly.
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.list=list;
				listMemorySpaceRef = 0;
				listRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				// Reached when the list's scope is shallower than the caller's, for example a list
				// at depth 1 and a caller at depth 2, so the direct reference is kept.
				this.list=list;
				listMemorySpaceRef = 0;
				listRef = 0;
			}
			else {
				// Reached when the list is in another area at the same depth (both at depth 2) or
				// is deeper (depth 3 under a caller at depth 2). The field is cleared, and the
				// list is parked with its index saved for runInteraction.
				this.list=null;
				listMemorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				listRef = ((ScopedMemory)area).addObjectToReferenceList(list);
			}
			//Timer can be null
			if(timer !=null) {
				// The timer goes through the same three-way placement test as the list, using its
				// own pair of fields.
				area = MemoryArea.getMemoryArea(timer);
				if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
					this.timer=timer;
					timerMemorySpaceRef = 0;
					timerRef = 0;
				} 
				else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
					this.timer=timer;
					timerMemorySpaceRef = 0;
					timerRef = 0;
				}
				else {
					this.timer=null;
					timerMemorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
					timerRef = ((ScopedMemory)area).addObjectToReferenceList(timer);
				}
			}
			else {
				// timerMemorySpaceRef stays 0, so runInteraction() passes a null timer to
				// fireHandlersImpl.
				this.timer=null;
				timerMemorySpaceRef = 0;
				timerRef = 0;
			}
		}

		public void runInteraction() {
			// Works on locals, so the retrieved objects are never written back into the reusable
			// fields, and a parked argument stays null in the field for the next setParms to
			// overwrite.
			J9HandlerList locallist =list;
			Timer localTimer = timer;
			if(locallist==null) { //list is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(listMemorySpaceRef);
				// The retrieval also removes the entry from the scope's reference list, so one
				// setParms supports exactly one retrieval.
				locallist = (J9HandlerList) area.getObjectFromReferenceListAndRemove(listRef);
			}
			// A parked timer is told apart from an absent one by its memory space ref, since its
			// index may be 0.
			if(timer==null && timerMemorySpaceRef!=0) { //timer is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(timerMemorySpaceRef);
				localTimer = (Timer) area.getObjectFromReferenceListAndRemove(timerRef);
			}
			// localTimer is still null here when the caller passed no timer, and fireHandlersImpl
			// receives it that way.
			locallist.fireHandlersImpl(localTimer);
		}		

	}
	
	/**
	 * Hands one handler list to removeAllHandlersImpl, placing it with the same rule the
	 * fire-handlers interaction applies to its list.
	 */
	private class RemoveAllHandlersJ9HandlerListInteractionClass extends Interaction {
		private J9HandlerList list=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		/**
		 * Direct when the list is in the caller's area, in immortal memory or in a shallower
		 * scope; otherwise parked on its scope's list.
		 */
		public void setParms(J9HandlerList list) {
			MemoryArea area = MemoryArea.getMemoryArea(list);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.list=list;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.list=list;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.list=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(list);
			}
		}

		public void runInteraction() {
			J9HandlerList locallist =list;
			// A null field marks the parked case, in which memorySpaceRef and objectRef locate the
			// list.
			if(locallist==null) { //list is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				locallist = (J9HandlerList) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			locallist.removeAllHandlersImpl();
		}		

	}
	
	/**
	 * Uses the same list placement plus a boolean flag, which is a primitive and needs no
	 * memory-area handling.
	 */
	private class SetContributionToFireabilityJ9HandlerListInteractionClass extends Interaction {
		private J9HandlerList list=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		private boolean contribute;
		public void setParms(J9HandlerList list, boolean contribute) {
			MemoryArea area = MemoryArea.getMemoryArea(list);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.list=list;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.list=list;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.list=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(list);
			}
			// Recorded after the list is placed and read unchanged by runInteraction.
			this.contribute = contribute;
		}

		public void runInteraction() {
			J9HandlerList locallist =list;
			if(locallist==null) { //list is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				locallist = (J9HandlerList) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			locallist.setContributionToFireabilityImpl(contribute);
		}		

	}

	/**
	 * Serves both clean_1 and clean_2. The caller picks the variant through runCleanImpl and, for
	 * variant 2, reads wentNonFireable after execute.
	 */
	private class CleanJ9HandlerListInteractionClass extends Interaction {
		private J9HandlerList list=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		//selects cleanImpl_1 or cleanImpl_2
		private int runCleanImpl = 1; //by default
		/**
		 * Written only when variant 2 runs. After a variant 1 run it still holds the value from
		 * the last variant 2 run.
		 */
		private boolean wentNonFireable;
		/**
		 * Leaves runCleanImpl untouched, so callers must set it themselves before execute. Both
		 * clean wrappers do so just before this call.
		 */
		public void setParms(J9HandlerList list) {
			MemoryArea area = MemoryArea.getMemoryArea(list);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.list=list;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.list=list;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.list=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(list);
			}
		}

		public void runInteraction() {
			J9HandlerList locallist =list;
			if(locallist==null) { //list is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				locallist = (J9HandlerList) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			// With runCleanImpl 1 the outcome is not captured. Any value other than 1 or 2 calls
			// neither clean method, but the parked list is still removed from its reference list.
			if(runCleanImpl ==1) {
				locallist.cleanImpl_1();
			}
			else if(runCleanImpl ==2) {
				// The boolean result is kept in the interaction so clean_2 can return it after
				// execute.
				wentNonFireable = locallist.cleanImpl_2();
			}
		}
	}
	
	/**
	 * Carries a handler and its ReleaseParameters to the handler's
	 * setAssociatedDeadlineMissHandlerImpl. Each argument is placed independently, so one may be
	 * held directly while the other is parked.
	 */
	private class SetAssociatedDeadlineMissHandlerAsyncEventHandlerInteractionClass extends Interaction {
		private AsyncEventHandler aeh=null;
		private long aehMemorySpaceRef = 0;
		private int aehObjectRef = 0;
		private ReleaseParameters parms=null;
		private long parmsMemorySpaceRef = 0;
		private int parmsObjectRef = 0;
		public void setParms(AsyncEventHandler aeh, ReleaseParameters parms) {
			MemoryArea aehArea = MemoryArea.getMemoryArea(aeh);
			MemoryArea parmsArea = MemoryArea.getMemoryArea(parms);

			if(aehArea.memorySpaceRef==fromRef || aehArea==ImmortalMemory.instance()) {
				this.aeh=aeh;
				aehMemorySpaceRef = 0;
				aehObjectRef = 0;
			} 
			else if(ScopedMemory.getDepth(aehArea.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.aeh=aeh;
				aehMemorySpaceRef = 0;
				aehObjectRef = 0;
			}
			else {
				this.aeh=null;
				aehMemorySpaceRef = ((ScopedMemory)aehArea).memorySpaceRef;
				aehObjectRef = ((ScopedMemory)aehArea).addObjectToReferenceList(aeh);
			}
			// parms goes through the same three-way test as aeh, with its own ref and index, and
			// may be parked in a different scope.
			if(parmsArea.memorySpaceRef==fromRef || parmsArea==ImmortalMemory.instance()) {
				this.parms=parms;
				parmsMemorySpaceRef = 0;
				parmsObjectRef = 0;
			} 
			else if(ScopedMemory.getDepth(parmsArea.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.parms=parms;
				parmsMemorySpaceRef = 0;
				parmsObjectRef = 0;
			}
			else {
				this.parms=null;
				parmsMemorySpaceRef = ((ScopedMemory)parmsArea).memorySpaceRef;
				parmsObjectRef = ((ScopedMemory)parmsArea).addObjectToReferenceList(parms);
			}
		}

		public void runInteraction() {
			AsyncEventHandler localaeh =aeh;
			ReleaseParameters localparms = parms;
			// Each null local is filled from its own scope, so two parked arguments come off two
			// separate reference lists.
			if(localaeh==null) { //aeh is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(aehMemorySpaceRef);
				localaeh = (AsyncEventHandler) area.getObjectFromReferenceListAndRemove(aehObjectRef);
			}
			if(localparms==null) { //parms is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(parmsMemorySpaceRef);
				localparms = (ReleaseParameters) area.getObjectFromReferenceListAndRemove(parmsObjectRef);
			}
			// Runs only after both arguments are resolved, so the target always receives real
			// objects rather than the cleared fields.
			localaeh.setAssociatedDeadlineMissHandlerImpl(localparms);
		}		
	}

	/**
	 * Hands one handler to incFireableCommonImpl using the single-argument placement rule.
	 */
	private class IncFireableCommonAsyncEventHandlerInteractionClass extends Interaction {
		private AsyncEventHandler aeh=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		public void setParms(AsyncEventHandler aeh) {
			MemoryArea area = MemoryArea.getMemoryArea(aeh);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.aeh=aeh;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.aeh=aeh;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.aeh=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(aeh);
			}
		}

		public void runInteraction() {
			AsyncEventHandler localaeh = aeh;
			// A null field means the handler was parked by setParms and must be taken back from
			// its scope.
			if(localaeh==null) { //aeh is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				localaeh = (AsyncEventHandler) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			localaeh.incFireableCommonImpl();
		}		

	}

	
	/**
	 * Has the same shape as the incFireableCommon interaction but ends in
	 * doWentNonFireableWorkImpl.
	 */
	private class DoWentNonFireableWorkAsyncEventHandlerInteractionClass extends Interaction {
		private AsyncEventHandler aeh=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		public void setParms(AsyncEventHandler aeh) {
			MemoryArea area = MemoryArea.getMemoryArea(aeh);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.aeh=aeh;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.aeh=aeh;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.aeh=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(aeh);
			}
		}

		/**
		 * Resolves the handler the same way as the other single-argument interactions before
		 * making the call.
		 */
		public void runInteraction() {
			AsyncEventHandler localaeh = aeh;
			if(localaeh==null) { //aeh is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				localaeh = (AsyncEventHandler) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			localaeh.doWentNonFireableWorkImpl();
		}		

	}
	
	/**
	 * Two-argument form for an internal timer base. Placement and retrieval mirror the handler
	 * version field for field.
	 */
	private class SetAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteractionClass extends Interaction {
		private J9InternalTimerBase j9itb=null;
		private long j9itbMemorySpaceRef = 0;
		private int j9itbObjectRef = 0;
		private ReleaseParameters parms=null;
		private long parmsMemorySpaceRef = 0;
		private int parmsObjectRef = 0;
		public void setParms(J9InternalTimerBase j9itb, ReleaseParameters parms) {
			MemoryArea j9itbArea = MemoryArea.getMemoryArea(j9itb);
			MemoryArea parmsArea = MemoryArea.getMemoryArea(parms);

			if(j9itbArea.memorySpaceRef==fromRef || j9itbArea==ImmortalMemory.instance()) {
				this.j9itb=j9itb;
				j9itbMemorySpaceRef = 0;
				j9itbObjectRef = 0;
			} 
			else if(ScopedMemory.getDepth(j9itbArea.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.j9itb=j9itb;
				j9itbMemorySpaceRef = 0;
				j9itbObjectRef = 0;
			}
			else {
				this.j9itb=null;
				j9itbMemorySpaceRef = ((ScopedMemory)j9itbArea).memorySpaceRef;
				j9itbObjectRef = ((ScopedMemory)j9itbArea).addObjectToReferenceList(j9itb);
			}
			if(parmsArea.memorySpaceRef==fromRef || parmsArea==ImmortalMemory.instance()) {
				this.parms=parms;
				parmsMemorySpaceRef = 0;
				parmsObjectRef = 0;
			} 
			else if(ScopedMemory.getDepth(parmsArea.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.parms=parms;
				parmsMemorySpaceRef = 0;
				parmsObjectRef = 0;
			}
			else {
				this.parms=null;
				parmsMemorySpaceRef = ((ScopedMemory)parmsArea).memorySpaceRef;
				parmsObjectRef = ((ScopedMemory)parmsArea).addObjectToReferenceList(parms);
			}
		}

		/**
		 * Resolves the timer base and then the parameters, each from its own pair when parked.
		 */
		public void runInteraction() {
			J9InternalTimerBase localj9itb =j9itb;
			ReleaseParameters localparms = parms;
			if(localj9itb==null) { //item is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(j9itbMemorySpaceRef);
				localj9itb = (J9InternalTimerBase) area.getObjectFromReferenceListAndRemove(j9itbObjectRef);
			}
			if(localparms==null) { //item is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(parmsMemorySpaceRef);
				localparms = (ReleaseParameters) area.getObjectFromReferenceListAndRemove(parmsObjectRef);
			}
			localj9itb.setAssociatedDeadlineMissHandlerImpl(localparms);
		}		
	}

	/**
	 * Two-argument form for a realtime thread, with the thread and the parameters placed
	 * independently.
	 */
	private class SetAssociatedDeadlineMissHandlerRealtimeThreadInteractionClass extends Interaction {
		private RealtimeThread rt=null;
		private long rtMemorySpaceRef = 0;
		private int rtObjectRef = 0;
		private ReleaseParameters parms=null;
		private long parmsMemorySpaceRef = 0;
		private int parmsObjectRef = 0;
		public void setParms(RealtimeThread rt, ReleaseParameters parms) {
			MemoryArea rtArea = MemoryArea.getMemoryArea(rt);
			MemoryArea parmsArea = MemoryArea.getMemoryArea(parms);

			if(rtArea.memorySpaceRef==fromRef || rtArea==ImmortalMemory.instance()) {
				this.rt=rt;
				rtMemorySpaceRef = 0;
				rtObjectRef = 0;
			} 
			else if(ScopedMemory.getDepth(rtArea.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.rt=rt;
				rtMemorySpaceRef = 0;
				rtObjectRef = 0;
			}
			else {
				this.rt=null;
				rtMemorySpaceRef = ((ScopedMemory)rtArea).memorySpaceRef;
				rtObjectRef = ((ScopedMemory)rtArea).addObjectToReferenceList(rt);
			}
			if(parmsArea.memorySpaceRef==fromRef || parmsArea==ImmortalMemory.instance()) {
				this.parms=parms;
				parmsMemorySpaceRef = 0;
				parmsObjectRef = 0;
			} 
			else if(ScopedMemory.getDepth(parmsArea.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.parms=parms;
				parmsMemorySpaceRef = 0;
				parmsObjectRef = 0;
			}
			else {
				this.parms=null;
				parmsMemorySpaceRef = ((ScopedMemory)parmsArea).memorySpaceRef;
				parmsObjectRef = ((ScopedMemory)parmsArea).addObjectToReferenceList(parms);
			}
		}

		/**
		 * Resolves the thread and the parameters separately, then calls the thread's own
		 * setAssociatedDeadlineMissHandlerImpl.
		 */
		public void runInteraction() {
			RealtimeThread localrt =rt;
			ReleaseParameters localparms = parms;
			if(localrt==null) { //item is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(rtMemorySpaceRef);
				localrt = (RealtimeThread) area.getObjectFromReferenceListAndRemove(rtObjectRef);
			}
			if(localparms==null) { //item is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(parmsMemorySpaceRef);
				localparms = (ReleaseParameters) area.getObjectFromReferenceListAndRemove(parmsObjectRef);
			}
			localrt.setAssociatedDeadlineMissHandlerImpl(localparms);
		}		
	}

	/**
	 * Single-argument form for a realtime thread, ending in
	 * clearAssociatedDeadlineMissHandlerImpl.
	 */
	private class ClearAssociatedDeadlineMissHandlerRealtimeThreadInteractionClass extends Interaction {
		private RealtimeThread rt=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		public void setParms(RealtimeThread rt) {
			MemoryArea area = MemoryArea.getMemoryArea(rt);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.rt=rt;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.rt=rt;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.rt=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(rt);
			}
		}

		public void runInteraction() {
			RealtimeThread localrt = rt;
			if(localrt==null) { //rt is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				localrt = (RealtimeThread) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			localrt.clearAssociatedDeadlineMissHandlerImpl();
		}		

	}
	
	/**
	 * Used to get the priority of an AEH
	 * 
	 *
	 */
	private class GetPriorityInteractionClass extends Interaction {
		private AsyncEventHandler aeh=null;
		private long memorySpaceRef = 0;
		private int objectRef = 0;
		/**
		 * Output slot written by runInteraction and read by getPriority after execute. It keeps
		 * the previous result until the next run overwrites it.
		 */
		private int priority;
		public void setParms(AsyncEventHandler aeh) {
			MemoryArea area = MemoryArea.getMemoryArea(aeh);
			if(area.memorySpaceRef==fromRef || area==ImmortalMemory.instance()) {
				this.aeh=aeh;
				memorySpaceRef = 0;
				objectRef = 0;
			} 
			else if(ScopedMemory.getDepth(area.memorySpaceRef) < ScopedMemory.getDepth(fromRef)) {
				this.aeh=aeh;
				memorySpaceRef = 0;
				objectRef = 0;
			}
			else {
				this.aeh=null;
				memorySpaceRef = ((ScopedMemory)area).memorySpaceRef;
				objectRef = ((ScopedMemory)area).addObjectToReferenceList(aeh);
			}
		}

		public void runInteraction() {
			AsyncEventHandler localaeh = aeh;
			if(localaeh==null) { //aeh is in scoped memory
				ScopedMemory area = (ScopedMemory)MemoryArea.getMemoryAreaFromRef(memorySpaceRef);
				localaeh = (AsyncEventHandler) area.getObjectFromReferenceListAndRemove(objectRef);
			}
			// Requires the scheduling parameters to be PriorityParameters. A ClassCastException
			// raised here is a RuntimeException, which getPriority rethrows when getThrowable
			// returns it.
			priority = ((PriorityParameters)localaeh.getSchedulingParameters()).getPriority();
		}		
	}

	void fireHandlers(J9HandlerList list, Timer timer) {
		// Holds this helper's monitor across setParms, execute and the throwable check, so another
		// synchronized wrapper cannot reconfigure the shared interaction or heapHelperAEH in
		// between.
		synchronized (this) {
			fireHandlersJ9HandlerListInteraction.setParms(list, timer);
			heapHelperAEH.setInteraction(fireHandlersJ9HandlerListInteraction);
			heapHelperAEH.execute();
			// Only RuntimeException and Error are rethrown. A null result or any other Throwable
			// lets the call return normally.
			Throwable t = heapHelperAEH.getThrowable();
			if(t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			else if(t instanceof Error) {
				throw (Error)t;
			}
		}
	}
	
	void removeAllHandlers(J9HandlerList list){
		// Synchronized like fireHandlers, for the same reason: the interaction and heapHelperAEH
		// are shared state.
		synchronized (this) {
			removeAllHandlersJ9HandlerListInteraction.setParms(list);
			heapHelperAEH.setInteraction(removeAllHandlersJ9HandlerListInteraction);
			heapHelperAEH.execute();
			Throwable t = heapHelperAEH.getThrowable();
			if(t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			else if(t instanceof Error) {
				throw (Error)t;
			}
		}
	}
	
	/**
	 * Follows the same set, execute and rethrow sequence as fireHandlers but does not take the
	 * helper's monitor.
	 */
	void setContributionToFireability(J9HandlerList list, boolean contribute) {
		setContributionToFireabilityJ9HandlerListInteraction.setParms(list, contribute);
		heapHelperAEH.setInteraction(setContributionToFireabilityJ9HandlerListInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}

	void clean_1(J9HandlerList list) {
		synchronized (this) {
			// Selects cleanImpl_1 on the shared clean interaction before it is handed over,
			// because clean_2 may have left the value at 2.
			cleanJ9HandlerListInteraction.runCleanImpl = 1;
			cleanJ9HandlerListInteraction.setParms(list);
			heapHelperAEH.setInteraction(cleanJ9HandlerListInteraction);
			heapHelperAEH.execute();
			Throwable t = heapHelperAEH.getThrowable();
			if(t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			else if(t instanceof Error) {
				throw (Error)t;
			}
		}
	}
	
	boolean clean_2(J9HandlerList list) {
		synchronized (this) {
			// Selects cleanImpl_2. The outcome is read later in the same synchronized block, so it
			// belongs to this call's run.
			cleanJ9HandlerListInteraction.runCleanImpl = 2;
			cleanJ9HandlerListInteraction.setParms(list);
			heapHelperAEH.setInteraction(cleanJ9HandlerListInteraction);
			heapHelperAEH.execute();
			Throwable t = heapHelperAEH.getThrowable();
			if(t instanceof RuntimeException) {
				throw (RuntimeException)t;
			}
			else if(t instanceof Error) {
				throw (Error)t;
			}
			// Reached only if the run reported no RuntimeException or Error, so the value comes
			// from a completed cleanImpl_2.
			return cleanJ9HandlerListInteraction.wentNonFireable;
		}
	
	}

	/**
	 * Handler overload. The other two overloads take an internal timer base or a realtime thread,
	 * and all three follow the same unsynchronized sequence.
	 */
	void setAssociatedDeadlineMissHandler(AsyncEventHandler aeh, ReleaseParameters parms){
		setAssociatedDeadlineMissHandlerAsyncEventHandlerInteraction.setParms(aeh, parms);
		heapHelperAEH.setInteraction(setAssociatedDeadlineMissHandlerAsyncEventHandlerInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}
	
	/**
	 * Uses the same single-argument sequence as removeAllHandlers, without the monitor.
	 */
	void incFireableCommon(AsyncEventHandler aeh) {
		incFireableCommonAsyncEventHandlerInteraction.setParms(aeh);
		heapHelperAEH.setInteraction(incFireableCommonAsyncEventHandlerInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}
	
	/**
	 * Uses the same sequence with the doWentNonFireableWork interaction.
	 */
	void doWentNonFireableWork(AsyncEventHandler aeh) {
		doWentNonFireableWorkAsyncEventHandlerInteraction.setParms(aeh);
		heapHelperAEH.setInteraction(doWentNonFireableWorkAsyncEventHandlerInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}
	
	/**
	 * Timer-base overload. Java overload resolution on the first argument's static type picks this
	 * one over the handler and thread versions.
	 */
	void setAssociatedDeadlineMissHandler(J9InternalTimerBase j9itb, ReleaseParameters parms){
		setAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteraction.setParms(j9itb, parms);
		heapHelperAEH.setInteraction(setAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}

	/**
	 * Realtime-thread overload, routed through its own interaction instance.
	 */
	void setAssociatedDeadlineMissHandler(RealtimeThread rt, ReleaseParameters parms){
		setAssociatedDeadlineMissHandlerRealtimeThreadInteraction.setParms(rt, parms);
		heapHelperAEH.setInteraction(setAssociatedDeadlineMissHandlerRealtimeThreadInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}
	
	/**
	 * Clears the thread's association through the single-argument thread interaction.
	 */
	void clearAssociatedDeadlineMissHandler(RealtimeThread rt){
		clearAssociatedDeadlineMissHandlerRealtimeThreadInteraction.setParms(rt);
		heapHelperAEH.setInteraction(clearAssociatedDeadlineMissHandlerRealtimeThreadInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
	}

	/**
	 * Returns the priority field filled by the run just executed. A thrown exception from the run
	 * is rethrown before the field is read.
	 */
	int getPriority(AsyncEventHandler aeh){
		getPriorityInteraction.setParms(aeh);
		heapHelperAEH.setInteraction(getPriorityInteraction);
		heapHelperAEH.execute();
		Throwable t = heapHelperAEH.getThrowable();
		if(t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		else if(t instanceof Error) {
			throw (Error)t;
		}
		return getPriorityInteraction.priority;
	}

	/**
	 * Creates the remaining interactions. Because the Interaction constructor reads the current
	 * memory area, the area current during this constructor becomes fromRef for all of them.
	 */
	J9NHRTHeapHelper() {
		fireHandlersJ9HandlerListInteraction = new FireHandlersJ9HandlerListInteractionClass();
		setContributionToFireabilityJ9HandlerListInteraction = new SetContributionToFireabilityJ9HandlerListInteractionClass();
		cleanJ9HandlerListInteraction = new CleanJ9HandlerListInteractionClass();
		setAssociatedDeadlineMissHandlerAsyncEventHandlerInteraction = new SetAssociatedDeadlineMissHandlerAsyncEventHandlerInteractionClass();
		incFireableCommonAsyncEventHandlerInteraction = new IncFireableCommonAsyncEventHandlerInteractionClass();
		doWentNonFireableWorkAsyncEventHandlerInteraction = new DoWentNonFireableWorkAsyncEventHandlerInteractionClass();
		setAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteraction = new SetAssociatedDeadlineMissHandlerJ9InternalTimerBaseInteractionClass();
		setAssociatedDeadlineMissHandlerRealtimeThreadInteraction = new SetAssociatedDeadlineMissHandlerRealtimeThreadInteractionClass();
		clearAssociatedDeadlineMissHandlerRealtimeThreadInteraction = new ClearAssociatedDeadlineMissHandlerRealtimeThreadInteractionClass();
		getPriorityInteraction = new GetPriorityInteractionClass();
	}
	
}
