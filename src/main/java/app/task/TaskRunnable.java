package app.task;

import java.util.concurrent.FutureTask;

/**
 * A runnable handed to an executor together with the task it runs for.
 */
public abstract class TaskRunnable<Result> extends FutureTask<Result>
{
	public TaskRunnable(Runnable runnable, Result result)
	{
		super(runnable, result);
	}

	public abstract <T extends DependencyContainer<Dependency> & Resolvable & Dependency> T getTask();
}
