/*
 * A task that can wait on other dependencies and can also be one. It forwards dependency
 * bookkeeping, readiness, completion, cancellation, error and priority state to a private Delegate
 * built from this task. Dependencies can be added only while the status is still PENDING.
 * executeOn runs the task through an executor wrapper so every submitted runnable carries a
 * reference back to this task.
 */
package app.task;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class DependentTask<Params, Progress, Result> extends TaskBase<Params, Progress, Result>
		implements DependencyContainer, Resolvable, Dependency
{
	private final Delegate delegate = new Delegate(this);

	public void addDependency(Dependency dependency)
	{
		// Once execution starts, the status is no longer PENDING, so any later add throws
		// IllegalStateException.
		if (getStatus()!=Status.PENDING) throw new IllegalStateException(
				"Must not add Dependency after task is running");
		getDelegate().addDependencyItem(dependency);
	}

	@Override
	public void onError(Throwable error)
	{
		getDelegate().onError(error);
	}

	public final void executeOn(ExecutorService executor, Params... args)
	{
		// The real executor is wrapped before the base execute gets it, so each runnable the base
		// class submits goes through WrappingExecutor.execute.
		super.execute(new WrappingExecutor<Result>(executor, this),args);
	}

	@Override
	public Priority getState()
	{
		return ((Resolvable) getDelegate()).getState();
	}

	@Override
	public void setCancelled(boolean cancelled)
	{
		getDelegate().setCancelled(cancelled);
	}

	@Override
	public Collection<Dependency> getDependencies()
	{
		return getDelegate().getDependencies();
	}

	@Override
	public void addDependencyItem(Object item)
	{
		// Items that are not Dependency objects throw ClassCastException, and the PENDING check in
		// addDependency still applies.
		addDependency((Dependency) item);
	}

	@Override
	public int compareTo(Object another)
	{
		// Ordering is left to Priority.compare with this task and the other object.
		return Priority.compare(this, another);
	}

	@Override
	public boolean isFinished()
	{
		return getDelegate().isFinished();
	}

	@Override
	public boolean isReady()
	{
		return getDelegate().isReady();
	}

	/**
	 * The cast is unchecked, so the T chosen by a caller is not checked here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DependencyContainer<Dependency> & Resolvable & Dependency>
	T getDelegate()
	{
		return (T) delegate;
	}

	// wraps every runnable handed to the executor so that
	// it is tied to the owning task
	static private class WrappingExecutor<Result> implements Executor
	{
		private final Executor executor;
		private final DependentTask task;

		public WrappingExecutor(Executor executor, DependentTask task)
		{
			this.executor = executor;
			this.task = task;
		}

		@Override
		public void execute(Runnable command)
		{
			// Each command becomes a TaskRunnable with a null second argument, whose getTask
			// returns the owning task. This lets code holding only the runnable reach that task.
			executor.execute(new TaskRunnable<Result>(command, null)
			{
				@SuppressWarnings("unchecked")
				@Override
				public <T extends DependencyContainer<Dependency> & Resolvable & Dependency>
				T getTask()
				{
					return (T) task;
				}
			});
		}
	}
}
