package app.task;

/**
 * The state of a Resolvable as a priority: ready tasks (HIGH) come before waiting ones (NORMAL),
 * and cancelled or failed ones (LOW) come last.
 */
public enum Priority
{
	HIGH, NORMAL, LOW;

	/**
	 * Orders two Resolvables by getState(); a negative result puts first before second.
	 */
	public static int compare(Object first, Object second)
	{
		return ((Resolvable) first).getState().compareTo(((Resolvable) second).getState());
	}
}
