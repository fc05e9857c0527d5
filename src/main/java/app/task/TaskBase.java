package app.task;

import java.util.concurrent.Executor;

/**
 * An AsyncTask-like base without Android: execute hands the work to the caller's executor,
 * doInBackground runs there and its result is delivered to onPostExecute on the same thread.
 * A Throwable from either goes to onError instead.
 */
public abstract class TaskBase<Params, Progress, Result>
{
	public enum Status
	{
		PENDING, RUNNING, FINISHED
	}

	private volatile Status status = Status.PENDING;

	public final Status getStatus()
	{
		return status;
	}

	@SafeVarargs
	public final void execute(Executor executor, final Params... params)
	{
		if (status != Status.PENDING) throw new IllegalStateException(
				"Cannot execute task: the task has already been executed");
		status = Status.RUNNING;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					onPostExecute(doInBackground(params));
				}
				catch (Throwable error)
				{
					onError(error);
				}
				finally
				{
					status = Status.FINISHED;
				}
			}
		});
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result)
	{
	}

	public abstract void onError(Throwable error);
}
