package javax.realtime;

/**
 * A queue made of a {@link WaitFreeReadQueue} and a
 * {@link WaitFreeWriteQueue}. The read queue offers a non-blocking read and
 * a blocking write; the write queue offers a non-blocking write, a blocking
 * read and a forced write.
 *
 * @see WaitFreeReadQueue
 * @see WaitFreeWriteQueue
 *
 */
public class WaitFreeDequeue
{

  /**
   * Two independent queues. An object written through one pair of methods can only be read through
   * the matching pair.
   */
  private WaitFreeReadQueue readQueue;
  private WaitFreeWriteQueue writeQueue;

  /**
   * Create a <code>WaitFreeDequeue</code> with the specified maximum queue size
   * in <code>MemoryArea</code> <code>memory</code>.
   *
   * @param producer the writer of the queues
   * @param consumer the reader of the queues
   * @param maximumSize the maximum number of elements in each queue
   * @param memory   the memory area in which the queues are allocated
   */
  public WaitFreeDequeue(Runnable producer, Runnable consumer, int maximumSize,
                         MemoryArea memory) {
    // Both queues share the same producer, consumer, capacity and memory area.
    readQueue = new WaitFreeReadQueue(producer, consumer, maximumSize, memory);
    writeQueue = new WaitFreeWriteQueue(producer, consumer, maximumSize,
                                        memory);
  }

  /**
   * Read an <code>Object</code> from the read queue without blocking.
   *
   * @return the <code>Object</code> read from the read queue
   */
  public Object nonBlockingRead() {
    // Pairs with blockingWrite(); both use the read queue.
    return readQueue.read();
  }

  /**
   * Write <code>instance</code> to the read queue, blocking until space
   * is available to do so.
   *
   * @param instance the instance to be added to the queue
   * @throws         InterruptedException if this thread is interrupted
   *                 while it is blocked.
   */
  public void blockingWrite(Object instance) throws InterruptedException {
    // Blocks while the read queue is full.
    readQueue.write(instance);
  }

  /**
   * Add the specified <code>instance</code> to the write queue without
   * blocking.
   *
   * @param instance the object to be added to the queue
   * @return    true if the specified <code>instance</code> has been added to
   *            the queue
   */
  public boolean nonBlockingWrite(Object instance) {
    // Pairs with blockingRead(); both use the write queue.
    return writeQueue.write(instance);
  }

  /**
   * Read an <code>Object</code> from the write queue, blocking until one
   * becomes available.
   *
   * @return the <code>Object</code> read from the write queue
   * @throws         InterruptedException if this thread is interrupted
   *                 while it is blocked.
   */
  public Object blockingRead() throws InterruptedException {
    return writeQueue.read();
  }

  /**
   * Force <code>instance</code> into the write queue.
   *
   * @param instance the instance to be added to the queue
   * @return    the result of {@link WaitFreeWriteQueue#force(Object)}
   */
  public boolean force(Object instance) {
    // Acts on the write queue only. The read queue is unaffected.
    return writeQueue.force(instance);
  }
}
