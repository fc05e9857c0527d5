/*
 * Tests DependentTask through Echo, a task that returns its input from doInBackground, throws for
 * null input and stores the result in onPostExecute. A task with an unfinished dependency is not
 * ready and has state NORMAL; once the dependency finishes it becomes ready with state HIGH, and
 * cancelling makes it not ready again. executeOn runs the task on the given executor wrapped in a
 * TaskRunnable and delivers the result. A dependency whose doInBackground throws leaves its
 * dependent not ready.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DependentTaskTest
{
	static class Echo extends DependentTask<String, Void, String>
	{
		/**
		 * Written on the worker thread and read by the test thread after the executor has ended.
		 */
		volatile String result;
		volatile Thread worker;

		@Override
		protected String doInBackground(String... params)
		{
			worker = Thread.currentThread();
			if (params[0] == null) throw new IllegalArgumentException("no input");
			return params[0];
		}

		@Override
		protected void onPostExecute(String result)
		{
			this.result = result;
		}
	}

	private static void run(Echo task, String param) throws InterruptedException
	{
		// The executor is shut down and awaited, so the task has run before any assertions.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		task.executeOn(executor, param);
		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	public void readyOnlyOnceDependencyHasFinished() throws Exception
	{
		Echo first = new Echo(), second = new Echo();
		second.addDependency(first);
		assertFalse(second.isReady());
		assertEquals(Priority.NORMAL, second.getState());
		// A task still waiting on a dependency compares above the task it waits for.
		assertTrue(second.compareTo(first) > 0);

		run(first, "a");
		assertTrue(first.isFinished());
		assertTrue(second.isReady());
		assertEquals(Priority.HIGH, second.getState());

		second.setCancelled(true);
		assertFalse(second.isReady());
	}

	@Test
	public void executeOnRunsOnTheGivenExecutorAndDeliversResult() throws Exception
	{
		final Object[] submitted = new Object[2];
		ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>())
		{
			@Override
			protected void beforeExecute(Thread thread, Runnable runnable)
			{
				submitted[0] = thread;
				// beforeExecute sees the TaskRunnable wrapper, so its task and thread can be
				// checked against what Echo recorded.
				submitted[1] = ((TaskRunnable<?>) runnable).getTask();
			}
		};
		Echo task = new Echo();
		task.executeOn(executor, "hello");
		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

		assertEquals("hello", task.result);
		assertSame(submitted[0], task.worker);
		assertSame(task, submitted[1]);
		assertEquals(TaskBase.Status.FINISHED, task.getStatus());
	}

	@Test(expected = IllegalStateException.class)
	public void dependencyAfterStartIsRefused() throws Exception
	{
		Echo task = new Echo();
		run(task, "a");
		// The task has already run, so adding a dependency throws IllegalStateException.
		task.addDependency(new Echo());
	}

	@Test
	public void errorReachesTheDelegate() throws Exception
	{
		Echo failing = new Echo(), dependent = new Echo();
		dependent.addDependency(failing);
		run(failing, null);

		// A task whose doInBackground threw still reaches FINISHED status, but isFinished is false
		// and its state is LOW, so the task that depends on it never becomes ready.
		assertEquals(TaskBase.Status.FINISHED, failing.getStatus());
		assertFalse(failing.isFinished());
		assertEquals(Priority.LOW, failing.getState());
		assertFalse(dependent.isReady());
	}
}
