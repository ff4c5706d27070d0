package javax.realtime;

/**
 * A cleanup queued on a scope's final-cleanup list. It runs once, when the scope is finally
 * cleaned up, after the scope's shutdown hooks.
 */
abstract class J9ScopeFinalCleanupWrapper {
	J9ScopeFinalCleanupWrapper next;

	protected abstract void cleanup();
}
