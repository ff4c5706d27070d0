package javax.realtime;

class J9MemoryTotals {
	private long allocatedImmortal; /* If an old* value is -1, the corresponding limit is not in use */
	private long oldImmortal;
	private long allocatedInitial;
	private long oldInitial;
	private boolean usingInitial;
	private long remainingHeap; /* These two are only valid if oldRate != -1 */
	private long oldHeapTime;
	private long oldRate = -1;  /* Initially -1 : rate not in use */
	private static final long period = J9Utils.getLong("com.ibm.realtime.HeapRatePeriod", 2000);

	private static native long setImmortalAllocationLimit0(long remaining);
	private static native long setCurrentAllocationLimit0(long remaining);
	private static native long setHeapAllocationLimit0(long oldRemaining, long rate, long time, long period);

	public void setupMemParms(MemoryParameters mp, boolean usingInitial)
	{
		updateTotals();
		setLimits(mp, usingInitial);
	}

	public void updateTotals()
	{
		// Usage under the last limit is its start value minus the value returned, e.g. limit 1000
		// with 400 returned adds 600.
		allocatedImmortal += oldImmortal - setImmortalAllocationLimit0(-1);
		oldImmortal = -1;
		long temp = oldInitial - setCurrentAllocationLimit0(-1);
		// Initial-area usage accumulates only while usingInitial is set.
		if (usingInitial) allocatedInitial += temp;
		oldInitial = -1;
		/* Restart the heap-rate period now */
		oldHeapTime = System.currentTimeMillis();
		remainingHeap = setHeapAllocationLimit0(-1, -1, oldHeapTime, period);
	}

	/* Casts from long to double behave differently based on
	 * range.  We need a correct cast of an unsigned long
	 * to a double, and then the reverse.  We first subtract
	 * (which with 2's complement can never underflow if we
	 * start with a zero-based value!) and then use the
	 * normal case.  We also can't do range checks in Java
	 * so use NaN as the best indicator of a FP error.
	 */
	private static double ulongToDouble(long x) {
		// Adding Long.MIN_VALUE moves the unsigned value into signed range before the cast.
		// Subtracting -2^63 restores it, so -1 (unsigned 2^64-1) becomes about 2^64.
		return (double)(x + Long.MIN_VALUE) - (double)(Long.MIN_VALUE);
	}

	private static long doubleToUlong(double x) {
		// NaN maps to 0.
		return Double.isNaN(x) ? 0 : (long)(x + (double)(Long.MIN_VALUE)) - Long.MIN_VALUE;
	}

	public void setLimits(MemoryParameters mp, boolean usingInitial)
	{
		this.usingInitial = usingInitial;
		if (mp == null) return;
		oldImmortal = mp.getMaxImmortal();
		if (oldImmortal != -1) {
			// Budget left is the maximum minus what is already allocated, floored at 0. A max of
			// 1000 with 1200 allocated gives 0.
			oldImmortal -= allocatedImmortal;
			oldImmortal = Math.max(oldImmortal, 0);
			setImmortalAllocationLimit0(oldImmortal);
		}
		if (usingInitial) {
			oldInitial = mp.getMaxMemoryArea();
			if (oldInitial != -1) {
				oldInitial -= allocatedInitial;
				oldInitial = Math.max(oldInitial, 0);
				setCurrentAllocationLimit0(oldInitial);
			}
		}
		long heapRate = mp.getAllocationRate();
		if (heapRate != -1) {
			if (oldRate == -1) {
				remainingHeap = heapRate;
			}
			else if (heapRate < oldRate) {
				// A lower rate scales the remaining allowance by new/old, e.g. 800 left and rate
				// 1000 to 500 gives 400. Doubles keep the product from overflowing. A higher rate
				// leaves the allowance unchanged.
				double newRemain = ulongToDouble(remainingHeap);
				newRemain *= heapRate;
				newRemain /= oldRate;
				remainingHeap = doubleToUlong(newRemain);
			}

			oldRate = heapRate;
			long limitPeriod = (heapRate != 0 ? Math.min(period,9223372036854775L/heapRate) : period);
			setHeapAllocationLimit0(remainingHeap, heapRate, oldHeapTime, limitPeriod);
		}
	}

	public boolean isFeasible(long maxImmortal, long maxScope) {
		// A value of -1 means no limit and is always feasible.
		return (maxImmortal == -1 || maxImmortal >= allocatedImmortal) &&
				(maxScope == -1 || maxScope >= allocatedInitial);
	}
}
