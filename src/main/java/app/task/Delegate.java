/*
 * Tracks whether one TaskBase may run and whether tasks waiting on it may count it as done.
 * getState turns that into the Priority by which compareTo orders delegates.
 */
package app.task;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a task's dependencies, cancellation and error. The task is ready once every dependency
 * has finished, and finished once it has run without being cancelled or failing.
 */
public class Delegate implements DependencyContainer<Dependency>, Resolvable, Dependency
{
	private final TaskBase<?, ?, ?> task;
	/**
	 * Copy-on-write list, so isReady can iterate while other threads add dependencies without a
	 * ConcurrentModificationException.
	 */
	private final Collection<Dependency> dependencies = new CopyOnWriteArrayList<Dependency>();
	private volatile boolean cancelled;
	private volatile Throwable error;

	public Delegate(TaskBase<?, ?, ?> task)
	{
		this.task = task;
	}

	@Override
	public void addDependencyItem(Dependency item)
	{
		dependencies.add(item);
	}

	@Override
	public Collection<Dependency> getDependencies()
	{
		return Collections.unmodifiableCollection(dependencies);
	}

	@Override
	public boolean isReady()
	{
		if (cancelled || error!=null) return false;
		for (Dependency dependency : dependencies)
			if (!dependency.isFinished()) return false;
		return true;
	}

	@Override
	public boolean isFinished()
	{
		// FINISHED status alone is not enough: a cancelled or failed task never satisfies its
		// dependents, which then stay not ready.
		return !cancelled && error==null && task.getStatus()==TaskBase.Status.FINISHED;
	}

	@Override
	public Priority getState()
	{
		if (cancelled || error!=null) return Priority.LOW;
		// Example: with one unfinished dependency the state is NORMAL. Once that dependency
		// finishes it becomes HIGH and sorts ahead of NORMAL delegates.
		return isReady() ? Priority.HIGH : Priority.NORMAL;
	}

	@Override
	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	@Override
	public void onError(Throwable error)
	{
		this.error = error;
	}

	@Override
	public int compareTo(Object another)
	{
		return Priority.compare(this, another);
	}
}
