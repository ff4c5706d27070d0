/*
 * A one-shot timer allocated in the memory area of a given object. It reschedules from a
 * nanosecond count by reusing its own AbsoluteTime, and on stop it exits any scoped area it
 * entered and withdraws its handlers' fireability contribution.
 */
package javax.realtime;

class J9InternalOneShotTimer extends Timer {
	AbsoluteTime time = AbsoluteTime.allocate(this);

	static J9InternalOneShotTimer allocate(Object inThisArea) {
    		try {
        		return (J9InternalOneShotTimer)MemoryArea.getMemoryArea(inThisArea).newInstance(J9InternalOneShotTimer.class);
    		} catch (InstantiationException instantiationException) {
        		throw (RuntimeException)new RuntimeException().initCause(instantiationException);
    		} catch (IllegalAccessException illegalAccessException) {
        		throw (RuntimeException)new RuntimeException().initCause(illegalAccessException);
    		}
	}

	public void reschedule(long nanos) {
		// Splits nanos into milliseconds and leftover nanoseconds, so 2,500,000 becomes 2 ms and
		// 500,000 ns.
		time._J9_set((nanos / 1000000), (int)(nanos % 1000000), null);
		super.reschedule(time);
	}
	
	public boolean stop() {
		boolean result = super.stop();
		if (hasEnteredMemoryAreas) {
			MemoryArea area = MemoryArea.getMemoryArea(this);
			if (area instanceof ScopedMemory) {
				((ScopedMemory)area).exitAllAreas();
			}
			hasEnteredMemoryAreas = false;
		}
		handlerList.setContributionToFireability(false);
		return result;		
	}	
}
