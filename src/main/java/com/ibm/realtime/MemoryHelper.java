/*
 * Enter methods return a long; exitLastMemoryArea takes a long point.
 */
package com.ibm.realtime;

public interface MemoryHelper {
	public long enterObjectsMemoryArea(Object obj);
	public long enterSafeMemoryArea();
	public long enterHeapMemoryArea();
	public void exitLastMemoryArea(long point);	
}
