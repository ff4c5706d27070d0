package com.ibm.realtime;

/**
 * 
 * Implementation of a physical memory filter which uses the rmem device driver
 * to simply map a range of physical memory into the address space.
 *
 */
public class RMEMPhysicalMemory extends DirectMemoryAccessFilter {
    public RMEMPhysicalMemory(long base, long size) {
        MemoryMapper mm = MemoryMapper.instance();
        DirectMemoryAccess dma;
        // Any failure while mapping the device, errors included, is rethrown as SecurityException
        // with the cause attached.
        try {
            dma = mm.map("/dev/rmem", base, size);
        }
        catch (Throwable e) {
            throw new SecurityException(e);
        }
        init(dma, base);
    }
}
