package app.task;

/**
 * A task whose readiness depends on others; it is ordered by its state, see Priority.compare.
 */
public interface Resolvable extends Comparable
{
	boolean isReady();

	Priority getState();

	void setCancelled(boolean cancelled);

	void onError(Throwable error);
}
