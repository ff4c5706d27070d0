/*
 * An event that fires a list of handlers and can be bound to named happenings. The constructor
 * records the memory area current at creation and creates a handler list in this object's area.
 * Adding, removing, setting and firing handlers all delegate to that list. Binding keeps one bit
 * per happening in boundHappeningMap, guarded by this object's monitor. The first binding of a
 * happening from a scoped area enters the recorded areas, and unbinding exits them.
 */
package javax.realtime;

import com.ibm.realtime.trace.GlobalTracePoints;
import com.ibm.realtime.trace.RealtimeTrace;

public class AsyncEvent {
    /**
     * Taken from the current memory area at construction; bindTo uses them to enter that scope.
     */
    final boolean fromScope;
    final long fromRef;

    J9HandlerList handlerList;
    /**
     * Holds the most recent handler passed to addHandler; removeHandler and setHandler do not
     * update it.
     */
    AsyncEventHandler thisHandler;
    /**
     * Bit i is set while the happening at validHappenings[i] is bound.
     */
    private int boundHappeningMap;
    private static final int numValidHappenings = 2;
    private static String[] validHappenings = {"51", "52"};

    public AsyncEvent() {
        MemoryArea current = RealtimeThread.getCurrentMemoryArea();
        fromScope = current instanceof ScopedMemory;
        fromRef = current.memorySpaceRef;

        // Each trace call is guarded by enabled(), so its arguments are only computed when that
        // trace point is on.
        if (GlobalTracePoints.AsyncEvent13.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent13, fromScope ? 1L : 0L, fromRef, System.identityHashCode(this));
        }

        // The list must exist before setContributionToFireability, which delegates to it.
        handlerList = J9HandlerList.allocate(this);
        setContributionToFireability(true);

        J9Utils.initializeClasses();

            if (GlobalTracePoints.AsyncEvent14.enabled()) {
                RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent14);
            }

    }


    public void addHandler(AsyncEventHandler handler) {
        // A null handler is rejected here, while removeHandler passes null straight on to the
        // list.
        if (handler == null)
        {
            throw new IllegalArgumentException("handler is null");
        }
        if (GlobalTracePoints.AsyncEvent15.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent15, System.identityHashCode(handler), System.identityHashCode(this));
        }
        thisHandler = handler;
        handlerList.addHandler(handler);
        if (GlobalTracePoints.AsyncEvent16.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent16);
        }
    }

   

    public void removeHandler(AsyncEventHandler handler) {
        if (GlobalTracePoints.AsyncEvent17.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent17, handler != null ? System.identityHashCode(handler) : 0L, System.identityHashCode(this));
        }
        handlerList.removeHandler(handler);
        if (GlobalTracePoints.AsyncEvent18.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent18);
        }
    }

    public boolean handledBy(AsyncEventHandler handler) {
        return handlerList.handledBy(handler);
    }

    public void setHandler(AsyncEventHandler handler) {
        if (GlobalTracePoints.AsyncEvent19.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent19, handler != null ? System.identityHashCode(handler) : 0L, System.identityHashCode(this));
        }
        handlerList.setHandler(handler);
        if (GlobalTracePoints.AsyncEvent20.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent20);
        }
    }


    public ReleaseParameters createReleaseParameters() {
        return new AperiodicParameters();
    }


    public void bindTo(String happening) {
        int hIndex, map;

        if (happening == null) {
            throw new IllegalArgumentException("happening is null");
        }
        if (GlobalTracePoints.AsyncEvent21.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent21, happening, System.identityHashCode(this));
         }
        // A linear search by equals; when no entry matches, hIndex ends at numValidHappenings and
        // the happening is rejected.
        for (hIndex = 0; hIndex < numValidHappenings; hIndex++) {
            if (happening.equals(validHappenings[hIndex])) {
                break;
            }
        }

        if (hIndex >= numValidHappenings) { //happening not found
            throw new UnknownHappeningException("happening is not supported by this implementation");
        }


        // Each happening gets its own bit, so the second entry (index 1) maps to 2.
        map = 1 << hIndex;

        synchronized(this) {
            // Binding an already bound happening changes nothing, so the scope is entered only on
            // the first binding.
            if ((boundHappeningMap & map) == 0) {
                boundHappeningMap |= map;

                if (fromScope) {
                    ScopedMemory.enterAllAreas(fromRef);
                }
            }
     
        }
        if (GlobalTracePoints.AsyncEvent22.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent22);
        }
    }

    public void unbindTo(String happening) {
        int hIndex, map;

        if (happening == null) {
            throw new IllegalArgumentException("happening is null");
        }
 
        if (GlobalTracePoints.AsyncEvent23.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent23, happening, System.identityHashCode(this));
        }

        for (hIndex = 0; hIndex < numValidHappenings; hIndex++) {
            if (happening.equals(validHappenings[hIndex])) {
                break;
            }
        }

        if (hIndex >= numValidHappenings) { //happening not found
            throw new UnknownHappeningException("happening is not supported by this implementation");
        }


        map = 1 << hIndex;
        
        synchronized(this) {

            // Here the scope test uses the memory area holding this object; a happening that is
            // not bound is an error.
            if ((boundHappeningMap & map) != 0) {
                //bound: clear the bit for this happening
                boundHappeningMap &= ~map;


                MemoryArea thisArea = MemoryArea.getMemoryArea(this);
                if (thisArea instanceof ScopedMemory)
                    ((ScopedMemory)thisArea).exitAllAreas();

            }
            else {
                //not bound
                throw new UnknownHappeningException("happening is not bound to this event");
            }
        }
        if (GlobalTracePoints.AsyncEvent24.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent24);
        }
    }

    public void fire() {
        if (GlobalTracePoints.AsyncEvent25.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent25, System.identityHashCode(this));
        }
        // Delegates firing to the handler list, passing null as its argument.
        handlerList.fireHandlers(null);

        if (GlobalTracePoints.AsyncEvent26.enabled()) {
            RealtimeTrace.aeLogger.trace(GlobalTracePoints.AsyncEvent26);
        }
    }


    int getNumberOfHandlers() {
        return handlerList.getNumberOfHandlers();
    }
  
    /**
     * Delegates to the handler list; the constructor passes true.
     */
    void setContributionToFireability(boolean contribute) {
        handlerList.setContributionToFireability(contribute);
    }
}
