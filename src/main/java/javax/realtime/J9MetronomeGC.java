/*
 * Garbage collector singleton that reports the largest representable relative time as its
 * preemption latency.
 */
package javax.realtime;

class J9MetronomeGC extends GarbageCollector {
	static J9MetronomeGC instance = new J9MetronomeGC();

	public J9MetronomeGC()
	{
	}

	public RelativeTime getPreemptionLatency() {
		// 292271023 years
		return new RelativeTime(Long.MAX_VALUE, 0); /* for now! */
	}
}
