/*
 * Runs scheduled jobs: each job gets an AsyncTask that repeatedly posts a ticker to the main
 * thread, where the native adapter performs one background tick and reports remaining work. Tasks
 * are kept in runningTasks keyed by JobParameters, so onStopJob can cancel them and
 * removeAndFinish can drop them before jobFinished. The loop stops on a result of zero or less, on
 * cancellation, or when the application is paused.
 */
package org.lorvetro;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class mesBackgroundService
		extends JobService
{
	public static final Companion Companion = new Companion(null);
	/**
	 * Every read and write of this map happens inside synchronized(runningTasks).
	 */
	private final SimpleArrayMap<JobParameters, BackgroundJobTask> runningTasks = new SimpleArrayMap<>();
	private static final String TAG = "mesBackgroundService";

	public static final class Companion
	{
		private Companion()
		{
		}

		public Companion(final DefaultConstructorMarker marker)
		{
			this();
		}
	}

	private static final class BackgroundJobTask
			extends AsyncTask<Void, Void, Integer>
	{
		private final mesBackgroundService service;
		private final JobParameters jobParams;
		private final Handler handler;

		public BackgroundJobTask(final mesBackgroundService jobService, final JobParameters jobParameters)
		{
			super();
			this.service = jobService;
			this.jobParams = jobParameters;
			// Uses the main looper, so the native tick runs on the main thread rather than the
			// AsyncTask worker.
			this.handler = new Handler(Looper.getMainLooper());
		}

		@Override
		protected Integer doInBackground(final Void... params)
		{
			Log.d("MES", "Start background job");
			var ticker = new ProgressTicker();
			// Ticks the native side on the main thread until it reports no more work.
			for (var progress = 1; progress > 0 && !this.isCancelled() && !mRayApplication.Companion.isPaused(); )
			{
				this.handler.post(ticker);
				// The posted run may not have executed yet, so this can be the previous tick's
				// value; the first iteration reads the initial 1 and always continues.
				progress = ticker.getProgress();
				try
				{
					Thread.sleep(100L);
				}
				catch (final InterruptedException e)
				{
					// do nothing
				}
			}
			// Drops any tick still queued so none runs after the loop has ended.
			this.handler.removeCallbacksAndMessages(null);
			Log.d("MES", "background job finished");
			return 0;
		}

		@Override
		protected void onPostExecute(final Integer result)
		{
			// Not reached for cancelled tasks, which onStopJob has already removed; false means no
			// reschedule is requested.
			mesBackgroundService.finishJob(this.service, this.jobParams, false);
		}
	}

	private static final class ProgressTicker
			implements Runnable
	{
		private int progress;
		private boolean firstRun;

		public ProgressTicker()
		{
			this.progress = 1;
			this.firstRun = true;
		}

		public final int getProgress()
		{
			return this.progress;
		}

		@Override
		public void run()
		{
			mesNativeAdapter nativeAdapter = mRayApplication.Companion.getNativeAdapter();
			Integer tick = null;
			if (nativeAdapter != null)
				tick = nativeAdapter.onNativeBackgroundTick(this.firstRun);

			// Without an adapter there is nothing to tick, so the loop ends.
			this.progress = tick == null ? 0 : tick.intValue();
			// Only the first tick passes true to the native side.
			this.firstRun = false;
		}
	}


	public static final void finishJob(final mesBackgroundService service, final JobParameters parameters, final boolean needed)
	{
		service.removeAndFinish(parameters, needed);
	}

	private final void removeAndFinish(final JobParameters jobParams, final boolean needed)
	{
		synchronized (this.runningTasks)
		{
			Log.d("MES", "background job: remove task");
			this.runningTasks.remove(jobParams);
		}

		this.jobFinished(jobParams, needed);
	}

	// JobService overrides:
	@Override
	public boolean onStartJob(final JobParameters job)
	{
		var task = new BackgroundJobTask(this, job);
		synchronized (this.runningTasks)
		{
			// A job arriving while one is registered is logged, and stored like the first so that
			// onStopJob can cancel it.
			if (this.runningTasks.isEmpty())
				Log.d("MES", "Should start new job");
			else
				Log.d("MES", "background job already running");
			this.runningTasks.put(job, task);
		}
		task.execute();
		// true means the work continues asynchronously until jobFinished is called.
		return true;
	}


	@Override
	public boolean onStopJob(final JobParameters job)
	{

		synchronized (this.runningTasks)
		{
			var task = this.runningTasks.remove(job);
			if (task == null)
			{
				// No task is registered for this job, so no reschedule is requested.
				return false;
			}
			// cancel(false) lets the current iteration finish; the loop then sees isCancelled and
			// exits, and returning true asks the system to reschedule.
			task.cancel(false);
		}
		return true;
	}
}
