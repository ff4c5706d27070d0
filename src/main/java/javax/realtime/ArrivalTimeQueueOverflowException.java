package javax.realtime;

/**
 * An unchecked exception thrown on arrival when the queue is full and the behavior is EXCEPT.
 */
public class ArrivalTimeQueueOverflowException extends RuntimeException {

    /**
     * Creates an ArrivalTimeQueueOverflowException
     * with no particulars.
     */
    public ArrivalTimeQueueOverflowException() {

    }

    /**
     * Create an ArrivalTimeQueueOverflowException
     * with the given description.
     *
     * @param description  A description of the exception occurrence.
     */
    public ArrivalTimeQueueOverflowException(String description) {
        super(description);
    }
}
