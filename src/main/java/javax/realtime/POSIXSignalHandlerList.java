/*
 * Holds the handlers registered for one signal number. allocate builds each list reflectively in
 * immortal memory, which needs the public no-argument constructor, and then records the signal.
 */
package javax.realtime;

class POSIXSignalHandlerList extends J9HandlerList {

	public POSIXSignalHandlerList() {
		super();
		setContributionToFireability(true);
	}

	public int signal;
	static POSIXSignalHandlerList allocate(int signal) {
		POSIXSignalHandlerList list = null;
		try {
			list = (POSIXSignalHandlerList) ImmortalMemory.instance().newInstance(POSIXSignalHandlerList.class);
		} catch (InstantiationException e) {
			throw new Error("Invalid instantiation");
		} catch (IllegalAccessException e) {
			throw new Error("Constructor inacessible");
		}
		list.signal = signal;
		return list;
	 }
}
