package javax.realtime;

/**
 * The priority inheritance monitor control policy, the default and only policy.
 */
public class PriorityInheritance extends MonitorControl {

	/**
	 * The single instance is created by MonitorControl's class initializer.
	 */
	PriorityInheritance() {
		super();
	}

	public static PriorityInheritance instance() {
		return piSingleton;
	}
}
