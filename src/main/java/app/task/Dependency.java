package app.task;

/**
 * Something a task can wait for.
 */
public interface Dependency
{
	boolean isFinished();
}
