package javax.realtime;

/**
 * The logic run by AsynchronouslyInterruptedException.doInterruptible. An
 * AsynchronouslyInterruptedException ends run, and interruptAction is then called.
 */
public interface Interruptible {

	public void run(AsynchronouslyInterruptedException exception) throws AsynchronouslyInterruptedException;

	public void interruptAction(AsynchronouslyInterruptedException exception);
}
