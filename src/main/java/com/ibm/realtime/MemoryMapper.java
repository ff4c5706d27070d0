package com.ibm.realtime;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides the facility to map files into memory and
 * access them through a DirectMemoryAccess interface.
 * 
 * This class may be used to map multiple addresses to the same file. 
 */
public class MemoryMapper {
	
	/**
	 * Created eagerly. It holds no fields, so one shared instance serves every caller.
	 */
	private static MemoryMapper singleton = new MemoryMapper();
	
	/**
	 * isPrivate is the only argument on which map and mapPrivate differ.
	 */
	private native static DirectMemoryAccess jni_mmap (String file, boolean readOnly, long offset, long length, boolean isPrivate) throws FileNotFoundException;
	private native static void jni_munmap (DirectMemoryAccess memory);
	private native static void jni_msync (DirectMemoryAccess memory, long length, boolean async);
	
	public static MemoryMapper instance() {
		return singleton;
	}
	
	/**
	 * Map a file to a buffer. 
	 * 
	 * @param file the filename
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess map(String file) throws FileNotFoundException, IOException
	{
		return map(file, false);
	}
	
	/**
	 * Map a file to a buffer. 
	 * 
	 * @param file the filename
	 * @param readOnly map the file in read-only mode
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess map(String file, boolean readOnly) throws FileNotFoundException, IOException
	{
		// The whole-file forms pass offset 0 and length -1 to the native mapping.
		return map(file, readOnly, 0L, -1L);
	}

	/**
	 * Map a section of a file to a buffer. 
	 * 
	 * @param file the filename
	 * @param off the offset of the starting point
	 * @param len the length of the section to map
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess map(String file, long off, long len) throws FileNotFoundException, IOException, IllegalArgumentException
	{
		return map(file, false, off, len);
	}

	/**
	 * Map a section of a file to a buffer. 
	 * 
	 * @param fn the filename
	 * @param readOnly map the file in read-only mode
	 * @param off the offset of the starting point
	 * @param len the length of the section to map
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess map(String fn, boolean readOnly, long off, long len) throws FileNotFoundException, IOException, IllegalArgumentException
	{
		// Each call returns a new mapping, so mapping the same file twice gives two separate
		// DirectMemoryAccess objects.
		return jni_mmap(fn, readOnly, off, len, false);
	}
	
	/**
	 * Map a file to a private buffer. 
	 * 
	 * @param file the filename
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess mapPrivate(String file) throws FileNotFoundException, IOException
	{
		return mapPrivate(file, false);
	}
	
	/**
	 * Map a file to a private buffer. 
	 * 
	 * @param file the filename
	 * @param readOnly map the file in read-only mode
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess mapPrivate(String file, boolean readOnly) throws FileNotFoundException, IOException
	{
		return mapPrivate(file, readOnly, 0L, -1L);
	}

	/**
	 * Map a section of a file to a private buffer. 
	 * 
	 * @param file the filename
	 * @param off the offset of the starting point
	 * @param len the length of the section to map
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess mapPrivate(String file, long off, long len) throws FileNotFoundException, IOException, IllegalArgumentException
	{
		return mapPrivate(file, false, off, len);
	}

	/**
	 * Map a section of a file to a private buffer. 
	 * 
	 * @param fn the filename
	 * @param readOnly map the file in read-only mode
	 * @param off the offset of the starting point
	 * @param len the length of the section to map
	 * @return a new memory mapping for this file
	 * @throws IOException a serious I/O issue
	 */
	public DirectMemoryAccess mapPrivate(String fn, boolean readOnly, long off, long len) throws FileNotFoundException, IOException, IllegalArgumentException
	{
		// Same native call as map, but with isPrivate set to true.
		return jni_mmap(fn, readOnly, off, len, true);
	}
	
	/**
	 * Unmap the memory-mapped buffer.
	 * 
	 * @param m the memory to unmap
	 * @throws IllegalArgumentException an illegal mapping
	 */
	public void unmap(DirectMemoryAccess m) throws IllegalArgumentException
	{
		// The mapping goes straight to native code; nothing about it is checked in Java first.
		jni_munmap(m);
	}
	
	/**
	 * Flush all or part of a mapped memory.
	 * 
	 * @param m the mapped memory. 
	 * @param len the length to flush. 
	 * @param async whether the flush is done asynchronously.
	 * @throws IllegalArgumentException 
	 */
	public void flush(DirectMemoryAccess m, long len, boolean async) throws IllegalArgumentException
	{
		// len and async are passed to native code unchanged.
		jni_msync(m, len, async);
	}
	
}
