package javax.realtime;

/**
 * A hook queued on one of a scope's two shutdown lists, chosen by its precedence. Hooks run while
 * the scope is finalized, precedence 1 first.
 */
abstract class J9ScopeShutdownWrapper {
	J9ScopeShutdownWrapper next;

	/**
	 * Hooks run at precedence 1 unless a subclass says otherwise.
	 */
	int getPrecedence() {
		return 1;
	}

	/**
	 * @return true if there is more to finalize, so the scope's finalization runs another pass.
	 */
	protected abstract boolean shutdown();
}
